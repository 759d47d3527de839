// Stand-in for the LiteHttp HTTP client library, which no registry serves: a request whose answer is read as text.
package com.litesuits.http.request;

import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.param.HttpMethods;

import java.util.Map;

/** A request to one URL: headers, form fields or a multipart body, and the method (POST by default). */
public class StringRequest {
    private final String url;
    private Map<String, String> headers;
    private Map<String, String> paramMap;
    private MultipartBody httpBody;
    private HttpMethods method = HttpMethods.Post;

    public StringRequest(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /** Form fields, sent url-encoded in UTF-8 when no multipart body is set. */
    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public void setMethod(HttpMethods method) {
        this.method = method;
    }

    public void setHttpBody(MultipartBody httpBody) {
        this.httpBody = httpBody;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public MultipartBody getHttpBody() {
        return httpBody;
    }

    public HttpMethods getMethod() {
        return method;
    }
}
