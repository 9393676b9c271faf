/*
 * Wraps one shared xUtils HttpUtils client to send the requests described by ApiEnum entries and
 * hand results back through Callback. doRequest builds RequestParams carrying the app_id header
 * and, except for OAUTH2_LOGIN, client, version, Authorization, lang and timezone headers. It
 * places the parameters in the query string for GET or in the body for POST, then sends.
 * StringCallback turns the response body into the entry's TypeToken type via JsonUtil unless that
 * type is String. SampleCallback reduces the outcome to one onApiResult call. init should run
 * before any request so that app_id is set.
 */
package com.brasavel.capsule.http;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.utils.JsonUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

public class BaseApi {
    /**
     * Set only by init to the package name; while it is null or empty, createRequestParams adds no
     * app_id header.
     */
    private static String appId;

    public static void init(Context ctx) {
        appId = ctx.getPackageName();
    }

    /**
     * Connection timeout in milliseconds: 20 * 1000 = 20000, applied once when the shared client
     * is built.
     */
    private static final int TIMEOUT = 20 * 1000;
    private static HttpUtils httpUtils;

    public static final String HASREGITER = "20001";
    public static final String NOHASMEMBER = "20002";

    public static final String HAS_INVITATION = "30002";


    public static final int NORMAL_API = 0;
    public static final int FILE_API = 1;
    public static final int OTHER_API = -1;

    /**
     * Builds the client on the first call and returns the same instance afterwards, so the timeout
     * and zero cache expiries are configured only once; zero expiry keeps GET responses from being
     * answered out of the xUtils cache.
     */
    protected static HttpUtils getHttp() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configTimeout(TIMEOUT);
            httpUtils.configCurrentHttpCacheExpiry(0);
            httpUtils.configDefaultHttpCacheExpiry(0);
        }
        return httpUtils;
    }

    protected static RequestParams createRequestParams() {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(appId)) {
            params.addHeader("app_id", appId);
        }
        return params;
    }


    /**
     * The tag is never read here; it is carried unchanged into StringCallback and handed to every
     * callback method as the last argument.
     */
    protected static HttpHandler doRequest(ApiEnum apiInt, Map<String, Object> params, Callback callback, Object tag) {
        String url = apiInt.getUrl();
        RequestParams param = createRequestParams();
        // Only the OAuth login request goes out without the client, version, bearer token,
        // language and timezone headers.
        if (apiInt != ApiEnum.OAUTH2_LOGIN) {
            param.addHeader("client_id", "YOUR_CLIENT_ID");
            param.addHeader("version", App.getVersion());
            param.addHeader("Authorization", "Bearer " + App.getAuthorization());
            param.addHeader("lang", App.getLang());
            param.addHeader("timezone", App.getTimezone());
        }
        // With a null or empty map the entry's URL is sent as is, and the method check below is
        // skipped, so any method is allowed then.
        if (params != null && params.size() > 0) {
            if (apiInt.getMethod() == HttpRequest.HttpMethod.GET) {
                StringBuilder builder = new StringBuilder(apiInt.getUrl());
                boolean first = !apiInt.getUrl().endsWith("?");
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (first) {
                        // Keys and values are URL-encoded; each value must be non-null because
                        // toString is called on it.
                        builder.append(String.format("?%s=%s", encode(entry.getKey()), encode(entry.getValue().toString())));
                        first = false;
                    } else {
                        builder.append(String.format("&%s=%s", encode(entry.getKey()), encode(entry.getValue().toString())));
                    }
                }
                url = builder.toString();
            } else if (apiInt.getMethod() == HttpRequest.HttpMethod.POST) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // File values become multipart file parts, while everything else is sent as
                    // its toString text.
                    if (entry.getValue() instanceof File) {
                        param.addBodyParameter(entry.getKey(), (File) entry.getValue());
                    } else {
                        param.addBodyParameter(entry.getKey(), entry.getValue().toString());
                    }
                }
            } else {
                // Any method other than GET or POST that carries parameters throws here, before
                // anything is sent.
                throw new UnsupportedOperationException("Unsupport method:" + apiInt.getMethod().name() + " for API:" + apiInt.name());
            }
        }
        return getHttp().send(apiInt.getMethod(), url, param, new StringCallback(callback, apiInt, tag));
    }

    /**
     * Form-encodes the text as UTF-8, so a space becomes "+" and "&" becomes "%26"; if the charset
     * is reported unsupported, the input comes back unchanged.
     */
    private static String encode(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return url;
    }

    private static String generateTag(int offset) {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        if (offset >= 0 && offset < traces.length) {
            StackTraceElement trace = traces[offset];
            String tag = "%s.%s(L:%d)";

            String callerClazzName = trace.getClassName();
            callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
            tag = String.format(tag, callerClazzName, trace.getMethodName(), trace.getLineNumber());
            return tag;
        }
        return "BaseApi";
    }


    /**
     * t is the tag given to doRequest, returned so the caller can tell concurrent requests apart.
     */
    public interface Callback {
        public void onSuccess(Object result, ApiEnum apiInt, Object t);

        public void onFailure(HttpException he, ApiEnum apiInt, Object t);
    }

    /**
     * StringCallback forwards start and progress events only to callbacks implementing this
     * interface.
     */
    public interface AdvancedCallback extends Callback {
        public void onLoading(long total, long current, ApiEnum apiInt, Object t);

        public void onStart(ApiEnum apiInt, Object t);
    }

    /**
     * Gives empty start and progress handlers and folds success and failure into one onApiResult
     * with a flag, message and bean.
     */
    public static abstract class SampleCallback implements AdvancedCallback {

        public abstract void onApiResult(boolean success, String message, ApiEnum apiInt, ReturnBean<?> bean, Object t);

        @Override
        public void onLoading(long total, long current, ApiEnum apiInt, Object t) {

        }

        @Override
        public void onStart(ApiEnum apiInt, Object t) {

        }

        @Override
        public void onFailure(HttpException he, ApiEnum apiInt, Object t) {
            // Transport failures report the exception message and a null bean.
            this.onApiResult(false, he.getMessage(), apiInt, null, t);
        }

        @Override
        public void onSuccess(Object result, ApiEnum apiInt, Object t) {
            // Code "1" means success, any other ReturnBean fails with the server message, and null
            // fails with "Json Error"; a non-null result that is not a ReturnBean fails the cast,
            // so this suits only entries typed to ReturnBean.
            if (BaseApi.isSuccessResult(result)) {
                ReturnBean<?> returnBean = (ReturnBean<?>) result;
                this.onApiResult(true, returnBean.getMessage(), apiInt, returnBean, t);
            } else if (result != null) {
                ReturnBean<?> returnBean = (ReturnBean<?>) result;
                this.onApiResult(false, returnBean.getMessage(), apiInt, returnBean, t);
            } else {
                this.onApiResult(false, "Json Error", apiInt, (ReturnBean<?>) result, t);
            }
        }

    }

    /**
     * Adapts the xUtils string callback to Callback, attaching the ApiEnum entry and tag to every
     * event.
     */
    public static class StringCallback extends RequestCallBack<String> {
        private ApiEnum apiInt;
        private Callback callback;

        private Object tag;

        /**
         * With this constructor the tag stays null.
         */
        public StringCallback(Callback callback, ApiEnum apiInt) {
            this.callback = callback;
            this.apiInt = apiInt;
        }

        public StringCallback(Callback callback, ApiEnum apiInt, Object tag) {
            this(callback, apiInt);
            this.tag = tag;
        }

        @Override
        public void onFailure(HttpException he, String msg) {
            callback.onFailure(he, apiInt, tag);
        }

        @Override
        public void onSuccess(ResponseInfo<String> info) {
            // Types are compared by their toString form, so a null type or a String token passes
            // the raw body through, and any other type is parsed from JSON.
            Type t = apiInt.getTypeToken().getType();
            if (t != null && !t.toString().equals("class java.lang.String")) {
                callback.onSuccess(JsonUtil.toBean(info.result, t), apiInt, tag);
            } else {
                callback.onSuccess(info.result, apiInt, tag);
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            if (callback instanceof AdvancedCallback) {
                ((AdvancedCallback) callback).onLoading(total, current, apiInt, tag);
            }
        }

        @Override
        public void onStart() {
            if (callback instanceof AdvancedCallback) {
                ((AdvancedCallback) callback).onStart(apiInt, tag);
            }
        }

    }


    /**
     * True only for a ReturnBean whose code is "1"; null, other types and other codes give false.
     */
    public static boolean isSuccessResult(Object obj) {
        return obj != null && obj instanceof ReturnBean ? "1".equals(((ReturnBean<?>) obj).getCode()) : false;
    }
}
