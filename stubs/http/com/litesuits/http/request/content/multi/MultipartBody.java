// Stand-in for the LiteHttp HTTP client library, which no registry serves: a multipart/form-data body with a random boundary.
package com.litesuits.http.request.content.multi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartBody {
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<Part> parts = new ArrayList<Part>();

    public void addPart(Part part) {
        parts.add(part);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (Part part : parts) {
            Part.writeText(out, "--" + boundary + "\r\n");
            part.writeTo(out);
            Part.writeText(out, "\r\n");
        }
        Part.writeText(out, "--" + boundary + "--\r\n");
    }
}
