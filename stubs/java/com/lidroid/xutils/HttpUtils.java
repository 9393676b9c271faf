/* Stand-in for xUtils 2's HttpUtils (not served by Maven Central), written from the callers. */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Starts requests on background threads; see HttpHandler for how each one is sent.
 */
public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private int timeout = 15 * 1000;

    /**
     * Connect and read timeout, in ms.
     */
    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * No HTTP cache is kept, so every request reaches the server whatever the expiry.
     */
    public void configCurrentHttpCacheExpiry(long expiry) {
    }

    public void configDefaultHttpCacheExpiry(long expiry) {
    }

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        HttpHandler<T> handler = new HttpHandler<T>(method, url, params, timeout, null, false, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }

    /**
     * GETs url into the file target. With autoResume a partial file is continued where the server
     * honours the Range header.
     */
    public HttpHandler<File> download(String url, String target, RequestParams params, boolean autoResume,
                                      RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<File>(HttpMethod.GET, url, params, timeout,
                new File(target), autoResume, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }
}
