/*
 * Second-step screen of adding a device. It offers an add button that opens the code scanner. When
 * started with canGoBack false, it instead polls the server every 10 seconds for the user's holder
 * list and jumps to the main screen once a non-empty processed list comes back. The poll starts in
 * onResume. run() requests the list and reschedules itself on mAddBtn's queue. onPause clears
 * isRusume and removes the callback, which ends the chain.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;

import java.util.List;

public class AddCapsuleActivity extends BaseActivity implements Runnable {
	/**
	 * Intent extra key read in onCreate with a default of true; false turns on polling and makes
	 * Back go to login.
	 */
	public static String EXTRA_CAN_GO_BACK = "canGoBack" ;
	@ViewInject(R.id.ActCapsule_AddBtn)
	private View mAddBtn;
	private User mUser;
	
	private boolean canGoBack;
	
	/**
	 * True only between onResume and onPause; it gates both rescheduling in run() and handling in
	 * onApiResult, so a reply arriving after pause does not open the main screen.
	 */
	private boolean isRusume ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		canGoBack = getIntent().getBooleanExtra(EXTRA_CAN_GO_BACK, true) ;
		setContentView(R.layout.act_add_capsule, R.string.add_monitor,canGoBack);
		ViewUtils.inject(this);
		// If this is null, run() does nothing and no polling happens.
		mUser = App.getUser(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRusume = true ;
		if (!canGoBack) {
			// In blocking mode the first request goes out as soon as the screen resumes, without
			// waiting 10 seconds.
			run();
		}
	}

	@OnClick({ R.id.ActCapsule_AddBtn })
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ActCapsule_AddBtn:
			intent.setClass(this, CodeScanActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (canGoBack) {
			super.onBackPressed();
		}else {
			// Without a way back, Back leaves to login rather than to a previous screen.
			App.exitToLogin(this);
		}
	}
	
	@Override
	public void run() {
		if (mUser != null && isRusume) {
			SWHttpApi.getHolderList(this, mUser.getId()) ;
			// Reposting this Runnable gives one request about every 10000 ms while resumed;
			// removeCallbacks in onPause and onDestroy breaks the loop.
			mAddBtn.postDelayed(this, 10000) ;
		}
	}
	
	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if (success && isRusume) {
			// The result is treated as a holder list because getHolderList is the only request
			// this screen issues.
			List<HolderBean> list = (List<HolderBean>) result.getObject() ;
			list = App.processHolderList(this, list) ;
			// processHolderList may return null, so both null and empty keep the user here waiting
			// for the next poll.
			if (list != null && list.size() > 0) {
				App.startMain(this, true) ;
				finish() ;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		mAddBtn.removeCallbacks(this) ;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		isRusume = false ;
		mAddBtn.removeCallbacks(this) ;
		super.onPause();
	}
}
