/*
 * Builds the About screen, which shows the app name with the installed version string and a list
 * of rows that open further pages. Most rows go through loadUrl, which picks a URL from a numeric
 * type and starts WebViewActivity with "url" and "title" extras. The Weibo row builds the same
 * kind of intent inline. The rate row opens the official website string with ACTION_VIEW, and the
 * WeChat row shows a QR code dialog. The holderId read in onCreate is used only by the type 2
 * server URL.
 */
package com.brasavel.capsule.ui.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.widget.MessageDialog;

public class AboutCapsuleActivity extends BaseActivity {

	/**
	 * These match the literal "url" and "title" keys that the intents below put into their extras.
	 */
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	@ViewInject(R.id.version_name)
	private TextView tvVersion;
	/**
	 * Falls back to 0 when no current holder is stored, and that value then appears as-is in the
	 * type 2 query string.
	 */
	private long holderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about_capsule, R.string.about, true);
		ViewUtils.inject(this);

		HolderBean currentHolder = DBAdapter
				.getCurrentHolder(AboutCapsuleActivity.this);
		if (null != currentHolder) {
			holderId = DBAdapter.getCurrentHolder(AboutCapsuleActivity.this)
					.getHolderId();
		} else {
			holderId = 0;
		}

		PackageManager pm = this.getPackageManager();
		PackageInfo packInfo = null;
		try {
			// Flags 0 request only basic package info. If the lookup fails, packInfo stays null
			// and the version view keeps its layout text.
			packInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packInfo != null) {
			tvVersion.setText(this.getString(R.string.app_name) + " v"
					+ packInfo.versionName);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@OnClick({ R.id.stvRate, R.id.stvWebsite, R.id.stvWeibo, R.id.stvWechat,
			R.id.stvFacebook, R.id.stvFaq, R.id.stvLicense })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stvRate:
			Uri uri = Uri.parse(getString(R.string.Official_website));
			Intent intentm = new Intent(Intent.ACTION_VIEW, uri);
			// Launched as a new task so the viewing app opens outside this activity's back stack.
			intentm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentm);
			break;
		case R.id.stvWebsite:
			loadUrl(getString(R.string.about_gfwz), 1);
			break;
		case R.id.stvWeibo: {
			Intent intent = new Intent();
			intent.setClass(AboutCapsuleActivity.this, WebViewActivity.class);
			intent.putExtra("url", getString(R.string.about_gfwb_html));
			intent.putExtra("title", getString(R.string.about_gfwb));
			startActivity(intent);
			break;
		}
		case R.id.stvWechat:
			weixinShow();
			break;
		case R.id.stvFacebook:
			// Uses the app name as the page title and type 2, which builds a server URL instead of
			// a fixed resource string.
			loadUrl(getString(R.string.app_name), 2);
			break;
		case R.id.stvFaq:
			loadUrl(getString(R.string.about_cjwt), 3);
			break;
		case R.id.stvLicense:
			loadUrl(getString(R.string.set_user_install_xieyi), 4);
			break;
		default:
			break;
		}
	}

	private void weixinShow() {
		View dailog_view = LayoutInflater.from(AboutCapsuleActivity.this)
				.inflate(R.layout.dialog_weixin_qrcode, null);
		Button btn_cancel = (Button) dailog_view.findViewById(R.id.btn_cancel);
		// Declared final so the cancel listener below can capture it and close the dialog.
		final MessageDialog dialog = new MessageDialog(
				AboutCapsuleActivity.this, R.style.dw_dialog, dailog_view);

		dialog.show();

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 
	 * @param type
	 *            1.official website 2.facebook 3.faq 4.license
	 */
	private void loadUrl(String title, int type) {
		Intent intent = new Intent();
		intent.setClass(AboutCapsuleActivity.this, WebViewActivity.class);
		String url = null;
		// Type numbers follow the javadoc mapping, and each caller in onClick passes one fixed
		// value.
		switch (type) {
		case 1:
			url = getString(R.string.about_gfwz_html);
			break;
		case 2:
			// For example, with no current holder this gives REAL_API_HOST +
			// "about/gotoPage?holderId=0&lang=" + the current language + "&type=2".
			url = App.REAL_API_HOST + "about/gotoPage?holderId=" + holderId
					+ "&lang=" + App.getLang() + "&type=" + type;
			break;
		case 3:
			url = "file:///android_asset/FAQ.html";
			break;
		case 4:
			url = "file:///android_asset/Licenseagreement.html";
			break;
		// An unlisted type leaves url null, and it is still put into the intent.
		default:
			break;
		}
		intent.putExtra("url", url);

		intent.putExtra("title", title);
		startActivity(intent);
	}
}
