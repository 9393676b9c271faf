/*
 * Entry form for adding a device, working in two states: IMEI first, then the device's SIM phone
 * number. In the IMEI state a 16-character code is bound directly through bindBabyW2, and any
 * other accepted code goes to hasAdmin. Server replies in onApiResult drive the next step. If the
 * device has an admin, a follow request is sent. If not, the form switches to the phone state.
 * Submitting a phone requests a registration code, then the device URL, then texts the config to
 * the device and opens AddCapsuleVerifyActivity. The fields mState, imei, randomCode and
 * deviceType carry state between these callbacks.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.CandyBindBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.UrlBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

public class AddNextActivity extends BaseActivity {
	public static final String EXTRA_IMEI = "imei";
	public static final String EXTRA_CHANNEL_SMS = "channelSms";
	public static final String EXTRA_PHONE = "phone";
	/**
	 * AddCapsuleVerifyActivity reads these extras back under the same string values.
	 */
	public static final String EXTRA_DEVICE_TYPE = "deviceType";
	/** 设备IMEI号状态 */
	public static final int STATE_IMEI = 0;
	/** 设备手机号状态 */
	public static final int STATE_PHONE = 1;
	@ViewInject(R.id.AddNext_Input)
	private EditText mEditText;
	@ViewInject(R.id.AddNext_Hint)
	private TextView hintTV;
	/**
	 * Kept so onDestroy can hide the keyboard shown at start.
	 */
	private InputMethodManager mInputManager;
	/**
	 * Set from the bind reply or parsed from the URL bean, then forwarded to the next screen.
	 */
	private int deviceType;
	/**
	 * STATE_IMEI or STATE_PHONE; it decides what the field holds, what Next does and what Back
	 * does.
	 */
	private int mState;
	/**
	 * Last code passed to checkHasAdmin; HAS_ADMIN, getRegistCode, getUrl and the SMS all use it,
	 * not the field text.
	 */
	private String imei;
	/**
	 * Filled from the GET_REGIST_CODE reply and placed first in the config SMS.
	 */
	private String randomCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_next, R.string.add_monitor, true);
		ViewUtils.inject(this);
		setViewState(STATE_IMEI);
		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Posted with a 300 ms delay so the keyboard request runs after onCreate has returned.
		mEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputManager.showSoftInput(mEditText, 0);
			}
		}, 300);
		// Present when CodeScanActivity passes a scanned code; for manual entry it is null and the
		// form waits for input.
		imei = getIntent().getStringExtra(AddNextActivity.EXTRA_IMEI);
		if (!TextUtils.isEmpty(imei)) {
			mEditText.setText(imei);
			// A 15-character IMEI goes through checkHasAdmin, while a 16-character code binds
			// straight to the member.
			if (imei.length() == 16) {
				long memberId = App.getUser(this).getId();
				SWHttpApi.bindBabyW2(this, memberId, imei);
			} else if (!TextUtils.isEmpty(imei)) {
				checkHasAdmin(imei);
			}
		}
	}

	private void setViewState(final int state) {
		// Every switch clears the field, so moving to the phone state drops the typed IMEI text,
		// though the imei field keeps it.
		mState = state;
		if (mState == STATE_IMEI) {
			mEditText.setHint(R.string.input_imei);
			hintTV.setText(R.string.imei_location);
			// IMEI input is capped at 16 characters and phone input at 20.
			setMaxTextLength(16);
		} else {
			mEditText.setHint(R.string.input_device_sim_number);
			hintTV.setText(R.string.device_sim_to_internet);
			setMaxTextLength(20);
		}
		mEditText.setText("");
	}

	private void setMaxTextLength(int maxLength) {
		// Replaces any existing filters on the field with this single length filter.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(maxLength);
		mEditText.setFilters(filters);
	}

	@OnClick({ R.id.AddNext_NextBtn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.AddNext_NextBtn:
			if (mState == STATE_IMEI) {// 第一次输入IMEI
				String imei = mEditText.getText().toString();
				// Format is checked first, then the code is compared against locally stored
				// holders, all before any network call.
				if (!StringUtil.isIMEIOrBindCode(imei)) {
					ToastUtil.show(this, R.string.input_imei);
					return;
				}
				if (isContainImei(imei)) {
					ToastUtil.show(this, R.string.has_apply);
					return;
				}

				// The 16-character path leaves this.imei unchanged; later steps rely on the value
				// set by checkHasAdmin.
				if (imei.length() == 16) {
					long memberId = App.getUser(this).getId();
					SWHttpApi.bindBabyW2(this, memberId, mEditText.getText()
							.toString());
				} else {
					checkHasAdmin(imei);
				}

			} else {// 第二次输入手机号
				getCode();
			}
			break;

		}
	}

	private boolean isContainImei(String imei) {
		// Exact, case-sensitive match against each stored holder's imei; holders with a null imei
		// are skipped.
		List<HolderBean> list = DBAdapter.getHolders(this);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getImei() != null && list.get(i).getImei().equals(imei)) {
				return true;
			}
		}
		return false;
	}

	private void checkHasAdmin(String imei) {
		ProgressHUD.showProgress(this, R.string.getting_infomation);
		SWHttpApi.hasAdmin(this, imei);
		// Stored here so the HAS_ADMIN reply can pass the same code to applyFollow.
		this.imei = imei;
	}

	/** 申请关注设备 */
	private void applyFollow(String imei) {
		ProgressHUD.showProgress(this, R.string.submit);
		String memberId = App.getUser(this).getId() + "";
		// The member id is sent as a string and the imei is trimmed.
		SWHttpApi.applyFollow(this, memberId, imei.trim());
	}

	/** 获取设备的APN http//网址和端口号 */
	private void getUrl() {
		String edit = mEditText.getText().toString();
		// Only the phone field is checked; the request itself uses the stored imei.
		if (!StringUtil.isEmpty(edit)) {
			ProgressHUD.showProgress(this, R.string.submit);
			SWHttpApi.getUrl(this, imei);
		} else {
			ToastUtil.show(this,
					getResources().getString(R.string.add_new_device_no_phone_number));
		}
	}

	/** 获取设备注册码 */
	private void getCode() {
		String edit = mEditText.getText().toString();
		if (!StringUtil.isEmpty(edit)) {
			ProgressHUD.showProgress(this, R.string.get_random_code);
			// With no stored imei the progress dialog is shown but no request is sent.
			if (imei != null) {
				SWHttpApi.getRegistCode(this, imei);
			}
		} else {
			ToastUtil.show(this,
					getResources().getString(R.string.add_new_device_no_phone_number));
		}
	}

	/**
	 * Texts the device config to the number in the field; it returns false when bean is null, the
	 * number is empty, or CommonUtils.sendSMS reports failure.
	 */
	public boolean sendSMS(UrlBean bean) {
		boolean flag = false;
		if (bean == null) {
			return flag;
		}
		String phoneNumber = mEditText.getText().toString();
		String channelSms = bean.getChannel_sms();
		if (!StringUtil.isEmpty(phoneNumber)) {
			String text;
			if (bean.getDevicetype() != null
					&& !bean.getDevicetype().equals("")) {
				// With randomCode r, imei i, ip h, port p, channel c and device type 2, the text
				// is "r,u_sms_ip,i,h,p,c,apn,2".
				text = randomCode + ",u_sms_ip," + imei.trim() + ","
						+ bean.getIp() + "," + bean.getPort() + ","
						+ bean.getChannel() + "," + "apn" + ","
						+ bean.getDevicetype();
			} else {
				// A null or empty device type ends the text with "1" instead.
				text = randomCode + ",u_sms_ip," + imei.trim() + ","
						+ bean.getIp() + "," + bean.getPort() + ","
						+ bean.getChannel() + "," + "apn" + ",1";
			}

			flag = CommonUtils.sendSMS(phoneNumber, text, channelSms, "验证码");
			try {
				// A null or non-numeric type makes parseInt throw, so deviceType keeps its earlier
				// value.
				deviceType = Integer.parseInt(bean.getDevicetype());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen only from the IMEI state; from the phone state it returns to IMEI
		// entry.
		if (mState == STATE_IMEI) {
			super.onBackPressed();
		} else {
			setViewState(STATE_IMEI);
		}
	}

	@Override
	public void onStart(ApiEnum apiInt, Object tag) {
		// Opens the progress dialog at the start of every request made here.
		ProgressHUD.showProgress(this, R.string.submit);
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Stays null when there is no result, so the APPLY_FOLLOW checks fall through to the
		// generic failure.
		String code = null;
		if (result != null) {
			code = result.getCode();
		}
		switch (apiInt) {
		case HAS_ADMIN:
			// "1" leads to a follow request, "0" asks for the SIM number, and anything else shows
			// msg.
			if (result != null && "1".equals(code)) {
				applyFollow(imei);
			} else if (result != null && "0".equals(code)) {
				setViewState(STATE_PHONE);
				ProgressHUD.dismissProgress(this);
			} else {
				ProgressHUD.dismissProgress(this, false, msg);
			}
			break;
		case APPLY_FOLLOW:
			if ("1".equals(code)) {
				ProgressHUD.dismissProgress(this, true,
						R.string.apply_succeed,
						new ProgressHUD.OnProgressDismissListener() {

							@Override
							public void onProgressDismiss(ProgressHUD dialog) {
								App.startMain(AddNextActivity.this, true);
								finish();
							}
						});
			} else if ("30002".equals(code)) {
				ProgressHUD.dismissProgress(this);
				ToastUtil.show(this, result.getMessage());
			} else if ("40002".equals(code)) {// 表示是定制版本
				ProgressHUD.dismissProgress(this);
				ToastUtil.show(this, "您的设备属于定制版，请使用移动号码申请关注");
			} else {
				ProgressHUD.dismissProgress(this);
				ToastUtil.show(this,
						getResources().getString(R.string.apply_failure));
			}
			break;
		case GET_REGIST_CODE:
			if (success) {
				// The registration code feeds straight into the URL request; both steps use the
				// stored imei.
				randomCode = result.getObject().toString();
				getUrl();
			} else {
				ToastUtil.show(this,
						getResources().getString(R.string.get_failure));
			}
			ProgressHUD.dismissProgress(this);
			break;
		case GET_URL:
			ProgressHUD.dismissProgress(this);
			if (success) {
				UrlBean bean = (UrlBean) result.getObject();
				// Only a sent SMS advances the flow; this screen is not finished, so Back returns
				// to it.
				if (sendSMS(bean)) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_IMEI, imei);
					intent.putExtra(EXTRA_PHONE, mEditText.getText().toString());
					intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
					intent.putExtra(EXTRA_CHANNEL_SMS,
							bean.getChannel_sms());
					intent.setClass(this, AddCapsuleVerifyActivity.class);
					startActivity(intent);
				} else {
					ToastUtil.show(this, this.getString(R.string.bund_send_msg_fauile));
				}
			}
			break;
		case BIND_BABYWEI2:
			LogUtils.e("result:" + result);
			if (success) {
				CandyBindBean bean = (CandyBindBean) result.getObject();
				// Used for the set-info screen when the user is already admin.
				deviceType = bean.getDeviceType();

				// 如果已经是管理员直接进去到设置头像
				if (bean.isAdmin()) {
					// Admin case: broadcasts a device-list refresh, then goes to
					// SetCapsuleInfoActivity with the bean id; otherwise it shows success and
					// opens main.
					sendBroadcast(new Intent(
							"com.brasavel.capsule.REFRESH_DEVICE_LIST")
							.addCategory("com.brasavel.Watch-U"));
					Intent intent = new Intent();
					intent.putExtra(AddCapsuleVerifyActivity.EXTRA_HOLDER_ID,
							bean.getId());
					intent.putExtra(AddCapsuleVerifyActivity.EXTRA_DEVICE_TYPE,
							deviceType);
					intent.setClass(this, SetCapsuleInfoActivity.class);
					startActivity(intent);
					finish();
				} else {
					ProgressHUD.dismissProgress(this, true,
							R.string.message_operation_success,
							new ProgressHUD.OnProgressDismissListener() {

								@Override
								public void onProgressDismiss(ProgressHUD dialog) {
									App.startMain(AddNextActivity.this, true);
									finish();
								}
							});
				}

			} else if (null != result) {
				ProgressHUD.dismissProgress(this, false, msg);
			} else {
				ProgressHUD.dismissProgress(this, false,
						R.string.unknown_network_error);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Hides the keyboard before the window goes away.
		mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		super.onDestroy();
	}

}
