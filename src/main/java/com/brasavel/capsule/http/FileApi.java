/*
 * Uploads a local file and downloads a URL to a local path using the shared client from BaseApi.
 * An upload posts a token field and the file as multipart parts to the UPLOAD_FILE entry; its raw
 * response text goes to the callback without JSON parsing. Downloads run with resume enabled and
 * report the saved file's absolute path. Both private adapters log failures and pass the ApiEnum
 * entry and tag on to Callback, ignoring start and progress events.
 */
package com.brasavel.capsule.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

/**
 * File upload and download APIs for the app
 */
public class FileApi extends BaseApi {

	/**
	 * Upload File
	 */
	public final static void uploadFileAsync(Callback callback, String filePath, Object t) {
		// Only the app_id header is added; none of the auth or locale headers set by doRequest are
		// sent with an upload.
		RequestParams params = createRequestParams();
		params.addBodyParameter("token", "YOUR_UPLOAD_TOKEN");
		params.addBodyParameter("file", new File(filePath));
		getHttp().send(ApiEnum.UPLOAD_FILE.getMethod(), ApiEnum.UPLOAD_FILE.getUrl(), params, new UploadCallback(callback, ApiEnum.UPLOAD_FILE, t));
	}

	/**
	 * This overload uses the URL itself as the tag passed back to the callback.
	 */
	public final static HttpHandler<File> downloadFile(Callback callback, String url, String savePath){
		LogUtils.e("Url:"+url);
		// The true argument asks xUtils to resume a partly downloaded file at savePath rather than
		// starting over.
		return getHttp().download(url, savePath, createRequestParams(), true, new DownCallback(callback, ApiEnum.DOWNLOAD_FILE, url));
	}

	public final static HttpHandler<File> downloadFile(Callback callback, String url, String savePath, Object t){
		LogUtils.e("Url:"+url);
		return getHttp().download(url, savePath, createRequestParams(), true, new DownCallback(callback, ApiEnum.DOWNLOAD_FILE, t));
	}
	
	private static class UploadCallback extends RequestCallBack<String> {
		private ApiEnum apiInt;
		private Callback callback;
		private Object tag;

		public UploadCallback(Callback callback, ApiEnum apiInt, Object t) {
			this.callback = callback;
			this.apiInt = apiInt;
			this.tag = t;
		}

		@Override
		public void onSuccess(ResponseInfo<String> info) {
			callback.onSuccess(info.result, apiInt, tag);
		}

		@Override
		public void onFailure(HttpException he, String msg) {
			LogUtils.e("onFailure:"+he.getExceptionCode()+",msg:"+msg);
			callback.onFailure(he, apiInt, tag);
		}

	}

	
	private static class DownCallback extends RequestCallBack<File> {
		private ApiEnum apiInt;
		private Callback callback;
		private Object tag;

		public DownCallback(Callback callback, ApiEnum apiInt, Object t) {
			this.callback = callback;
			this.apiInt = apiInt;
			this.tag = t;
		}

		@Override
		public void onSuccess(ResponseInfo<File> info) {
			// The callback gets the saved file's absolute path as a String, not the File object.
			callback.onSuccess(info.result.getAbsolutePath(), apiInt, tag);
		}

		@Override
		public void onFailure(HttpException he, String msg) {
			LogUtils.e("onFailure:"+he.getExceptionCode()+",msg:"+msg);
			callback.onFailure(he, apiInt, tag);
		}

	}
	
	/**
	 * Same "Class.method(L:n)" format as in BaseApi, falling back to "FileApi" when the offset is
	 * out of range.
	 */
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
		return "FileApi";
	}
}
