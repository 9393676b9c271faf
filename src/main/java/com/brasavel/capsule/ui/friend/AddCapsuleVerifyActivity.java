/*
 * Last step of binding a device. It reads the device phone, imei, device type and SMS channel
 * passed by AddNextActivity, takes a verification code from the user and posts a bind request. On
 * a successful reply it sends an SMS with the code and the user's mobile to the device number,
 * then opens SetCapsuleInfoActivity with the returned holder id and device type. Failures are
 * reported by dismissing the progress HUD with a message chosen from the result code.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.ProgressHUD;

public class AddCapsuleVerifyActivity extends BaseActivity{
	
	/**
	 * Keys used to hand the new holder's id and device type to SetCapsuleInfoActivity;
	 * AddNextActivity reuses them too.
	 */
	public static final String EXTRA_HOLDER_ID = "holderId" ;
	public static final String EXTRA_DEVICE_TYPE = "deviceType" ;
	
	public static final String CUSTOMER_PHONE_NUMBER = "4000000000" ;//客户电话
	
	@ViewInject(R.id.ActVerify_CustomerPhone)
	private TextView cusPhoneTV;
	@ViewInject(R.id.et_verify_code)
	private EditText etVerifyCode;
	@ViewInject(R.id.iv_image_type)
	private ImageView iv_image_type;
	
	private String capsulePhone;
	private String imei;
	private String randomCode;
	/**
	 * The initial 1 is replaced in onCreate; Bundle.getInt yields 0 when the extra is missing.
	 */
	private int deviceType=1;
	private String channelSms = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_capsule_verify, R.string.verifing,true);
		ViewUtils.inject(this);
		
		// The resource text is parsed as HTML, so markup inside it renders styled.
		cusPhoneTV.setText(Html.fromHtml(getString(R.string.customer_service_phone)));
		
		// These key strings match AddNextActivity's EXTRA_PHONE, EXTRA_IMEI, EXTRA_DEVICE_TYPE and
		// EXTRA_CHANNEL_SMS values.
		capsulePhone = getIntent().getExtras().getString("phone");
		imei = getIntent().getExtras().getString("imei");
		deviceType = getIntent().getExtras().getInt("deviceType");
		channelSms = getIntent().getExtras().getString("channelSms");
		// Only type 2 gets confirm_code_icon; every other value, including 0, gets the other
		// image.
		if (deviceType==2) {
			iv_image_type.setImageResource(R.drawable.confirm_code_icon);
		}else {
			iv_image_type.setImageResource(R.drawable.confirm_code_jn_icon);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@OnClick({ R.id.ActVerify_CommitBtn, R.id.ActVerify_CustomerPhone })
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ActVerify_CommitBtn:
				boundDevice();
				break;
			case R.id.ActVerify_CustomerPhone:
				// The boolean result of makeCall is not acted on.
				if (Utility.makeCall(this, CUSTOMER_PHONE_NUMBER)) {
				}
				break;

		}
	}
	
	/** 发短信 */
	private void sendMsg() {
		// Body is trimmed code, a literal marker, then the user's mobile, comma separated; code
		// "1234" and mobile "555" give "1234,u_sms_verifi,555".
		StringBuffer sb = new StringBuffer();
		String verifyCode = etVerifyCode.getText().toString().trim();
		sb.append(verifyCode).append(",u_sms_verifi,")
				.append(App.getUser(this).getMobile());
		String text = sb.toString();
		String phoneNumber = capsulePhone;
		CommonUtils.sendSMS(phoneNumber, text, channelSms, "绑定");
	}
	
	/** 绑定设备 */
	private void boundDevice() {
		
		String verifyCode = etVerifyCode.getText().toString();
		
		// Checks run in order: code, device phone, logged-in user, imei; each failure returns
		// before any request or progress dialog.
		if (StringUtil.isEmpty(verifyCode)) {
			ToastUtil.show(this,
					getResources().getString(R.string.forgot_password_second_step_title));
			return;
		} else if (StringUtil.isEmpty(capsulePhone)) {
			ToastUtil.show(this,
					getResources().getString(R.string.add_new_device_no_phone_number));
			return;
		}else {
			// A new random code is made on every submit and sent with the bind request.
			randomCode = CommonUtils.getRandomCode();
		}
		
		User user = App.getUser(this);
		
		// An id of 0 is treated the same as no user and sends the user back to login.
		if (user == null || user.getId() == 0) {
			App.exitToLogin(this);
			return;
		}
		
		long accountId = user.getId();
		
		// A missing imei returns with no message and no request.
		if(imei ==null){
			return;
		}
		
		// The account id is sent as a decimal string, and the code is read again from the field
		// here.
		SWHttpApi.boundDevice(
				this, 
				accountId+"", 
				imei,
				etVerifyCode.getText().toString(),
				randomCode,
				capsulePhone);
		// Shown after the request is queued; every branch of onApiResult dismisses it.
		ProgressHUD.showProgress(this, R.string.verifing);
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if (success) {
			ProgressHUD.dismissProgress(this);
			// The device SMS goes out only after the server confirms the binding.
			sendMsg() ;
			Intent intent = new Intent(this, SetCapsuleInfoActivity.class);
			// The result object is converted to a long with 0L passed as the default.
			intent.putExtra(EXTRA_HOLDER_ID, StringUtil.toLong(result.getObject(), 0L));
			intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
			startActivity(intent);
			finish() ;
		}else {
			if(result!=null){
				// Codes 40001 and 40005 show the same customised-version tip; any other code shows
				// the server's own message.
				if("40001".equals(result.getCode())){//表示是定制版本
					ProgressHUD.dismissProgress(this, false, R.string.mobile_customised_version_tips);
				}else if("40005".equals(result.getCode())){//表示是定制版本
					ProgressHUD.dismissProgress(this, false, R.string.mobile_customised_version_tips);
				}else{
					ProgressHUD.dismissProgress(this, false, result.getMessage());
				}
			}else{
				// A null result shows the generic bound-failure text.
				ProgressHUD.dismissProgress(this, false, R.string.bound_failure);
			}
			
		}
	}

}
