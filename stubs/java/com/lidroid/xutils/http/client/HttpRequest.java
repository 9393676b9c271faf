/* Stand-in for xUtils 2's HttpRequest (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
