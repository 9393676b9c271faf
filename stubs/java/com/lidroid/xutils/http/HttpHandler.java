/* Stand-in for xUtils 2's HttpHandler (not served by Maven Central), written from the callers. */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One request, run by HttpUtils on a background thread over HttpURLConnection. Body params go
 * into the query string for GET, and into a form body for POST (multipart/form-data when a value
 * is a File). With a target file the reply is saved there; otherwise it is read as UTF-8 text.
 * The callback runs on the main thread.
 */
public class HttpHandler<T> implements Runnable {
    private final Handler main = new Handler(Looper.getMainLooper());

    private final HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final int timeout;
    private final File target;
    private final boolean autoResume;
    private final RequestCallBack<T> callBack;

    public HttpHandler(HttpMethod method, String url, RequestParams params, int timeout,
                       File target, boolean autoResume, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params != null ? params : new RequestParams();
        this.timeout = timeout;
        this.target = target;
        this.autoResume = autoResume;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            boolean multipart = false;
            StringBuilder form = new StringBuilder();
            for (Object[] p : params.bodyParams) {
                if (p[1] instanceof File) {
                    multipart = true;
                } else {
                    form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode((String) p[0], "UTF-8"))
                            .append('=').append(URLEncoder.encode((String) p[1], "UTF-8"));
                }
            }
            String u = url;
            byte[] body = null;
            String contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            if (method == HttpMethod.GET) {
                if (form.length() > 0) {
                    u += (u.contains("?") ? "&" : "?") + form;
                }
            } else if (multipart) {
                String boundary = "----xutils" + System.currentTimeMillis();
                contentType = "multipart/form-data; boundary=" + boundary;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for (Object[] p : params.bodyParams) {
                    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
                    if (p[1] instanceof File) {
                        head += "; filename=\"" + ((File) p[1]).getName() + "\"\r\nContent-Type: application/octet-stream";
                    }
                    bos.write((head + "\r\n\r\n").getBytes("UTF-8"));
                    if (p[1] instanceof File) {
                        InputStream in = new FileInputStream((File) p[1]);
                        copy(in, bos, -1, 0, false);
                        in.close();
                    } else {
                        bos.write(((String) p[1]).getBytes("UTF-8"));
                    }
                    bos.write("\r\n".getBytes("UTF-8"));
                }
                bos.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                body = bos.toByteArray();
            } else {
                body = form.toString().getBytes("UTF-8");
            }

            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method.name());
            for (String[] h : params.headers) {
                conn.addRequestProperty(h[0], h[1]);
            }
            long have = target != null && autoResume ? target.length() : 0;
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                progress(body.length, body.length, true);
            }

            int code = conn.getResponseCode();
            Object result;
            if (have > 0 && code == 416) {
                // The range starts at the end of the file: it is already complete.
                result = target;
            } else if (code >= 300) {
                throw new HttpException(code, conn.getResponseMessage());
            } else if (target != null) {
                // 206 continues the partial file; any other success rewrites it.
                boolean append = code == 206;
                File dir = target.getAbsoluteFile().getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long length = conn.getContentLengthLong();
                OutputStream out = new FileOutputStream(target, append);
                InputStream in = conn.getInputStream();
                copy(in, out, length < 0 ? -1 : length + (append ? have : 0), append ? have : 0, true);
                in.close();
                out.close();
                result = target;
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                copy(in, bos, -1, 0, false);
                in.close();
                result = bos.toString("UTF-8");
            }
            success(result);
        } catch (Exception e) {
            final HttpException he = e instanceof HttpException ? (HttpException) e : new HttpException(e);
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(he, he.getMessage());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void copy(InputStream in, OutputStream out, long total, long done, boolean report) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            done += n;
            if (report) {
                // Progress is posted after every 8 KB chunk in this stub; xUtils 2 throttles
                // onLoading to the callback's rate, about once per second by default.
                progress(total, done, false);
            }
        }
    }

    private void progress(final long total, final long current, final boolean uploading) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, uploading);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void success(final Object result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(new ResponseInfo<T>((T) result));
            }
        });
    }
}
