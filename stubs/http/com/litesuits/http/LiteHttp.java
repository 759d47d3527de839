// Stand-in for the LiteHttp HTTP client library, which no registry serves: a small working replacement over HttpURLConnection.
package com.litesuits.http;

import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.multi.MultipartBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Runs one request at a time on the calling thread. */
public class LiteHttp {
    /**
     * Connect and read timeouts are fixed at 15 seconds in this stub, unlike LiteHttp, whose
     * configuration lets the connect and socket timeouts be set.
     */
    private static final int TIMEOUT = 15000;

    /** Sends the request and returns the response body as UTF-8 text, or null on a connection error or a non-2xx answer. */
    public String perform(StringRequest request) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setRequestMethod(request.getMethod().name().toUpperCase());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> h : request.getHeaders().entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            }
            byte[] body = null;
            MultipartBody multipart = request.getHttpBody();
            if (multipart != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                multipart.writeTo(bytes);
                body = bytes.toByteArray();
                c.setRequestProperty("Content-Type", multipart.getContentType());
            } else if (request.getParamMap() != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> p : request.getParamMap().entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
                }
                body = form.toString().getBytes("UTF-8");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }
            if (body != null || "POST".equals(c.getRequestMethod())) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body == null ? 0 : body.length);
                OutputStream out = c.getOutputStream();
                if (body != null) out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            if (code < 200 || code > 299) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) res.write(buf, 0, n);
            in.close();
            return res.toString("UTF-8");
        } catch (Exception e) {
            System.err.println("LiteHttp: " + request.getUrl() + ": " + e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
