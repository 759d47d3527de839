// Stand-in for the LiteHttp HTTP client library, which no registry serves: a file of a multipart body, sent with its name and type.
package com.litesuits.http.request.content.multi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FilePart extends Part {
    private final File file;
    private final String mimeType;

    public FilePart(String name, File file, String mimeType) {
        super(name);
        this.file = file;
        this.mimeType = mimeType;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        writeText(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: " + mimeType + "\r\n\r\n");
        Files.copy(file.toPath(), out);
    }
}
