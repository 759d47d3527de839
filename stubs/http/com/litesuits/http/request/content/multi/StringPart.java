// Stand-in for the LiteHttp HTTP client library, which no registry serves: a text field of a multipart body (UTF-8).
package com.litesuits.http.request.content.multi;

import java.io.IOException;
import java.io.OutputStream;

public class StringPart extends Part {
    private final String value;

    public StringPart(String key, String value) {
        super(key);
        this.value = value;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        writeText(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + value);
    }
}
