/*
 * Collects user feedback. The submit button is enabled only while the text box holds at least one
 * character, which a TextWatcher tracks. Submitting sends the user's mobile number, the current
 * holder's IMEI, a category code from the radio group, the trimmed text, the platform name, the OS
 * release and the device model through SWHttpApi.sFeedBack, with this activity receiving the
 * reply. On success onApiResult shows a thank-you toast and closes the screen. Otherwise it shows
 * the server message, or a generic network error when there is no result.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;

public class FeedBackActivity extends BaseActivity {

	@ViewInject(R.id.et_content)
	private EditText et_content;
	
	@ViewInject(R.id.radiogroup)
	private RadioGroup mRadioGroup;
	
	@ViewInject(R.id.btn_submit)
	private Button btnSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback, R.string.set_advice, true);
		ViewUtils.inject(this);
		// Sets the button state before any typing, so it matches whatever text the field starts
		// with.
		if(et_content.getText().length() > 0) {
			setSubmitAvaliable(true);
		} else {
			setSubmitAvaliable(false);
		}
		et_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            	// Length counts whitespace too, so text made only of spaces still enables the
            	// button.
            	if(s.length() > 0) {
        			setSubmitAvaliable(true);
        		}else {
        			setSubmitAvaliable(false);
        		}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
	}

	@OnClick({R.id.btn_submit})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// The text is compared untrimmed, so only a completely empty field shows the reminder.
			if (et_content.getText().toString().equals("")) {
				ToastUtil.show(this, this
						.getString(R.string.set_feedback_remind));
			} else {
				//发送反馈
				User user = App.getUser(this);
				// Without a logged-in user, nothing is sent and no message is shown.
				if (user != null) {
					HolderBean currentHolder = DBAdapter.getCurrentHolder(this);
					// The IMEI is sent as an empty string when no holder is stored.
					String s = "";
					if (currentHolder != null) {
						s = currentHolder.getImei();
					}
					String type=getFeedbackType();
					// The first argument is the callback target, so the server reply comes back to
					// this class's onApiResult.
					SWHttpApi
							.sFeedBack(
									this,
									user.getMobile(),
									s,
									type, et_content.getText().toString().trim(),
									"Android", "" + Build.VERSION.RELEASE,
									"" + Build.MODEL);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Swaps the background drawable together with the enabled flag, so the button's look matches
	 * whether it can be tapped.
	 */
	private void setSubmitAvaliable(boolean isAvaliable) {
		if (isAvaliable) {
			btnSubmit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_login));
			btnSubmit.setEnabled(true);
		} else {
			btnSubmit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_corner_verification));
			btnSubmit.setEnabled(false);
		}
	}
	
	/**
	 * 获取反馈类型
	 */
	private String getFeedbackType() {

		String s;
		int checkId = mRadioGroup.getCheckedRadioButtonId();
		// Maps each radio button to a code from "1" to "6". No selection, or an unknown id, also
		// yields "6", the same code as rb_app.
		switch (checkId) {
		case R.id.rb_bind:
			s = "1";
			break;

		case R.id.rb_location:
			s = "2";
			break;

		case R.id.rb_message:
			s = "3";
			break;

		case R.id.rb_other:
			//其他
			s = "4";
			break;

		case R.id.rb_wacth:
			s = "5";
			break;

		case R.id.rb_app:
			//APP问题
			s = "6";
			break;
		default:
			s = "6";
			break;
		}
		return s;
	}
	
	@Override
	public void onApiResult(boolean success, String message, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		
		if (success) {
			ToastUtil.show(this,this.getString(R.string.set_advice_info_hint));
			finish();
		}else {
			 // A failure with no result object means the server sent no message to show.
			 if(result != null) {
				ToastUtil.show(this, result.getMessage());
			} else {
				ToastUtil.show(this, R.string.unknown_network_error);
			}
		}
	}
}
