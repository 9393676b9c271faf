/*
 * Displays the web page given by the "url" extra, titled by the "title" extra, with a progress bar
 * that follows loading. Links open inside the WebView. Any page whose URL contains .apk is also
 * handed to the system through ACTION_VIEW.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

	private String url = "";
	private String apkTag=".apk";
	
	@ViewInject(R.id.webview)
	private WebView mWebview;
	@ViewInject(R.id.progressbar)
	private ProgressBar mPb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webview, R.string.app_name,true);
		ViewUtils.inject(this);
		// getExtras() is dereferenced directly, so the launching intent must carry extras. A
		// missing url key yields null.
		url = getIntent().getExtras().getString("url");
		initView();
	}

	
	private void initView() {
		WebSettings set = mWebview.getSettings();
		// JavaScript, zoom and plugins are enabled for every loaded page.
		set.setJavaScriptEnabled(true);
		set.setSupportZoom(true);
		set.setPluginState(WebSettings.PluginState.ON);
		// 字体大小设置
		set.setTextSize(WebSettings.TextSize.NORMAL);
		set.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mPb.setVisibility(View.VISIBLE);
		mPb.setMax(100);
		mWebview.loadUrl(url);
		mWebview.setWebViewClient(new myWebViewClient());
		mWebview.setWebChromeClient(new myWebChromeClient());
		setTitle(getIntent().getExtras().getString("title"));
	}

	private class myWebViewClient extends WebViewClient {
		

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mPb.getVisibility() == View.VISIBLE)
				mPb.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// This is a substring match, so .apk anywhere in the URL, including the query,
			// triggers it. The WebView's own load continues.
			if(url.contains(apkTag)){
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Shows the bar again for each link followed in the page. Returning super lets the
			// WebView load the URL itself.
			mPb.setVisibility(View.VISIBLE);
			mPb.setMax(100);
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	private class myWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mPb.setProgress(newProgress);
			// Hidden once loading reaches 100, and shown for any lower value.
			mPb.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			mPb.postInvalidate();
			super.onProgressChanged(view, newProgress);
		}
	}
}
