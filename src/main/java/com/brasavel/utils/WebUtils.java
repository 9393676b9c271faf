/*
 * Performs one blocking POST without a request body and reads the whole response as UTF-8 text.
 * Any failure returns null, including an error status or a call made on the main thread.
 */
package com.brasavel.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的同步 HTTP 请求
 */
public class WebUtils {

    /**
     * POST 到 url，返回应答正文；失败返回 null
     *
     * @param timeoutSeconds 连接和读取的超时(秒)
     */
    public static String httpPost(String url, int timeoutSeconds) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Converts seconds to milliseconds, so 10 becomes 10000; 0 means no timeout for
            // HttpURLConnection.
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
