/*
 * Portrait camera scanner built on CameraPreview and ZBar symbols. Each decoded symbol is
 * lowercased and, if it holds "code=", cut to the text after it. The first value passing
 * isIMEIOrBindCode opens AddNextActivity with that code and closes the scanner. The title's right
 * button opens manual entry instead. The preview is paused, resumed and released with the
 * activity.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CameraPreview;
import com.brasavel.widget.ProgressHUD;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CodeScanActivity extends BaseActivity 
implements CameraPreview.ScanCodeCallback,View.OnClickListener{
	
	private CameraPreview mPreview;
	
	static {
		// Runs once when the class loads, so the native iconv library is loaded before any preview
		// starts.
		System.loadLibrary("iconv") ;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Orientation is fixed before super.onCreate builds the screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_code_scan, R.string.add_scan_ewm, R.string.manual_add, this, true) ;
		ViewUtils.inject(this);
		// This activity is both the context and the scan callback for the preview.
		mPreview = new CameraPreview(this,this);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);
	}
	
	@Override
	protected void onPause() {
		mPreview.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPreview.resume();
	}
	
	@Override
	protected void onDestroy() {
		mPreview.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onScanSymbols(SymbolSet symbolSet) {
		boolean flage = false;
		for(Object o : symbolSet) {
			Symbol sym = (Symbol) o;
			String imei = sym.getData();
			  imei=getCode(imei);
			  if (StringUtil.isIMEIOrBindCode(imei)) {
				  Intent intent=new Intent(this, AddNextActivity.class);
				  intent.putExtra(AddNextActivity.EXTRA_IMEI, imei);
				  startActivity(intent);
				  finish();
				  flage = true;
				  break ;
			  }
		}
		// True only when a code was accepted and the scanner is finishing.
		return flage;
	}
	
	public String getCode(String uri) {
		uri = uri.toLowerCase();
		if (uri.contains("code=")) {
			return uri.substring(uri.indexOf("code=")+5, uri.length());
		}
		return uri;
	}

	@Override
	public void onCameraError() {
		// Shows the camera error and closes the scanner once the message is dismissed.
		ProgressHUD.dismissProgress(this, false, R.string.start_canera_error,
				new ProgressHUD.OnProgressDismissListener() {
					@Override
					public void onProgressDismiss(ProgressHUD dialog) {
						finish();
					}
				});
	}

	@Override
	@OnClick({ R.id.act_abs_btn_right,R.id.ActScan_FindBtn})
	public void onClick(View v) {
		switch (v.getId()) {
		// Manual entry closes the scanner, while the no-code help page leaves it on the back
		// stack.
		case R.id.act_abs_btn_right://如果点击了手动输入设备添加
			startActivity(new Intent(this,AddNextActivity.class));
			finish() ;
			break;
			
		case R.id.ActScan_FindBtn://如果点击了找不到二维码
			startActivity(new Intent(this,AddNoFindEwmActivity.class));
			break;

		default:
			break;
		}
	}
}
