// Stand-in for the LiteHttp HTTP client library, which no registry serves: one part of a multipart/form-data body.
package com.litesuits.http.request.content.multi;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Part {
    protected final String name;

    protected Part(String name) {
        this.name = name;
    }

    /** Writes this part's headers, blank line and content. */
    abstract void writeTo(OutputStream out) throws IOException;

    static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
