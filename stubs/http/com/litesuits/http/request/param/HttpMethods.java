// Stand-in for the LiteHttp HTTP client library, which no registry serves: the request methods the app uses.
package com.litesuits.http.request.param;

public enum HttpMethods {
    /**
     * Only Post exists here; the LiteHttp enum also has Get and other methods.
     */
    Post
}
