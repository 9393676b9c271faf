/*
 * Shows and edits two reminder settings of the watch holder passed in the intent as
 * "current_holder": a movement reminder switch, and a quiet-time switch with an hour range picked
 * in a wheel dialog. Each change goes to the server through SWHttpApi. The reply arrives in
 * onApiResult, which either stores the new value in the holder and the local database or flips the
 * switch back. The savingStaticTime flag is shared between the two ways of sending
 * SET_STATIC_OPEN, so the result handler can tell whether a failure must undo the switch.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.LocationFrequenyDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.WheelView;

/**
 * 运动提醒
 */
public class SportRemindActivity extends BaseActivity {

	@ViewInject(R.id.ck_sport)
	private CheckBox sportCB;

	@ViewInject(R.id.ck_static)
	private CheckBox staticCB;
	
	@ViewInject(R.id.static_time_layout)
	private View staticTimeLayout;

	@ViewInject(R.id.tv_static_time)
	private TextView staticTimeTV;

	@ViewInject(R.id.di_staic_time)
	private View staticTimeDI;
	
	/**
	 * Holder read from the intent. Its hours and switch flags are edited in place and written
	 * through DBAdapter after each successful save.
	 */
	private HolderBean mHolderBean;
	private LocationFrequenyDialog dialong;
	/** 当前的SET_STATIC_OPEN是时间段的保存(开关未动) */
	private boolean savingStaticTime;
	
	/**
	 * 时间表
	 */
	private static final String[] COUNTRIES = new String[] { "00:00", "01:00", "02:00", "03:00", "04:00",
        "05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00", 
        "12:00","13:00","14:00","15:00","16:00","17:00","18:00","19:00",
        "20:00","21:00","22:00","23:00"};
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sport_remind, R.string.set_frag_motor_pattern, true);
		ViewUtils.inject(this);
		// When the extra is missing, nothing below runs and the views keep their layout defaults.
		mHolderBean = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		if (mHolderBean != null) {
			// Non-admin holders see both switches but cannot toggle them.
			if (mHolderBean.getIsAdmin() != HolderBean.IS_ADMIN) {
				sportCB.setEnabled(false);
				staticCB.setEnabled(false);
				
			}
			// Switch flags are stored as the strings "true" or "false" (see onApiResult), so any
			// other value reads as off.
			sportCB.setChecked("true".equals(mHolderBean
					.getIsMoveRemind()));
			
			staticCB.setChecked("true".equals(mHolderBean
					.getStaticOpen()));
			initDialog();
			String  sTime =mHolderBean.getStartHours();
			String  eTime = mHolderBean.getEndHours();
			// The range is shown only when both hours are real values and differ. A missing,
			// "null", empty or equal pair falls back to the whole-day text.
			if(sTime != null && eTime != null && !"null".equals(sTime) && !"null".equals(eTime)
					&& !"".equals(sTime) && !"".equals(eTime) && !sTime.equals(eTime))
			{
				// between compares the hours as numbers. "08:00"-"22:00" gives 800 <= 2200 and
				// prints "08:00-22:00". "22:00"-"06:00" gives 2200 > 600 and uses the
				// set_disturb_time1 format for a range that runs past midnight.
				if(between(sTime,eTime))
				{
					staticTimeTV.setText(sTime + "-" + eTime);
				}
				else
				{
					staticTimeTV.setText(String.format(getString(R.string.set_disturb_time1), sTime,eTime));
				}
				
			}
			else
			{
				staticTimeTV.setText("00:00-23:59");
			}
			
		}
	}
	
	/**
	 * Returns true when endTime is at or after startTime, including equal times. Dashes,
	 * whitespace and colons are stripped and the rest is parsed as a long, so "23:59" becomes
	 * 2359. Both inputs must reduce to digits only, or Long.valueOf throws NumberFormatException.
	 */
	public boolean between(String startTime, String endTime)  
    {  
  
        long clong = Long.valueOf(startTime.replaceAll("[-\\s:]", ""));  
        long slong = Long.valueOf(endTime.replaceAll("[-\\s:]", ""));  
        if(slong >= clong) {   
        	return   true;
        }else{  
        	
        	return false;
        }        
     }

	/**
	 * Only the quiet-time switch is bound here. Since injection happens before setChecked in
	 * onCreate, the range row and its divider follow the switch there, on user taps, and on toggle
	 * after a failed save.
	 */
	@OnCompoundButtonCheckedChange({ R.id.ck_static })
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.ck_static:
			staticTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			staticTimeDI.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;
		default:
			break;
		}
	}

	@OnClick({ R.id.ck_sport,R.id.ck_static, R.id.static_time_layout })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ck_sport:
			// The CheckBox has already toggled when the click arrives, so isChecked is the new
			// value, sent as "1" or "0".
			String sportValue = sportCB.isChecked() ? "1" : "0";
			ProgressHUD.showProgress(this, R.string.submit);
			SWHttpApi.setMoveRemind(this,
					mHolderBean.getHolderId(), sportValue);
			break;
			case R.id.ck_static:

				ProgressHUD.showProgress(this, R.string.submit);
				// Marks this request as a switch change, so a failed reply toggles the CheckBox
				// back.
				savingStaticTime = false;
				staticTimeLayout.setVisibility(staticCB.isChecked() ? View.VISIBLE : View.GONE);
				// The request needs both hours, so missing ones default to the whole day,
				// 00:00-23:59. These defaults are also written into the bean.
				if(mHolderBean.getStartHours() == null || "null".equals(mHolderBean.getStartHours()) || "".equals(mHolderBean.getStartHours())){
					mHolderBean.setStartHours("00:00");
				}
				if(mHolderBean.getEndHours() == null || "null".equals(mHolderBean.getEndHours()) || "".equals(mHolderBean.getEndHours())){
					mHolderBean.setEndHours("23:59");
				}
		
				SWHttpApi.setStaticOpen(this, mHolderBean.getHolderId(),
						staticCB.isChecked() ? "1" : "0",mHolderBean.getStartHours(),mHolderBean.getEndHours());
			break;
		case R.id.static_time_layout:
			dialong.show();
			break;
		}
	}
	
	/**
	 * Builds the quiet-time dialog once, with two wheels over the 24 hour labels in COUNTRIES. Its
	 * save button sends the chosen range with the switch on.
	 */
	private void initDialog() {
		final View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_add_dtime, null);
		TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
		final WheelView start_time = (WheelView) dialogView
				.findViewById(R.id.start_time);
		final WheelView end_time = (WheelView) dialogView
				.findViewById(R.id.end_time);
		Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		Button btn_add = (Button) dialogView.findViewById(R.id.btn_add);

		dialong = new LocationFrequenyDialog(this, R.style.dw_dialog,
				dialogView);
		
		
		int defcur=ScreenUtils.getfontsize(this, 40);
		int defitem=ScreenUtils.getfontsize(this, 35);
		start_time.setTextSize(defcur, defitem);
		end_time.setTextSize(defcur, defitem);
		
		tv_title.setText(R.string.notification_static_time);
		start_time.setVisibleItems(5);
		start_time.setAdapter(new ArrayWheelAdapter<String>(COUNTRIES));
		end_time.setVisibleItems(5);
		end_time.setAdapter(new ArrayWheelAdapter<String>(COUNTRIES));

		// 获取当前设置的时间值
		String startTime = mHolderBean.getStartHours();
		String endTime = mHolderBean.getEndHours();
		// Stored hours are matched by exact text against the hour labels. A value such as "23:59"
		// matches no entry, so that wheel's position is left unchanged.
		if (startTime != null && endTime != null && !startTime.equals("")
				&& !endTime.equals("")) {
			for (int i = 0; i < COUNTRIES.length; i++) {
				if (startTime.equals(COUNTRIES[i])) {
					start_time.setCurrentItem(i);
				}
				if (endTime.equals(COUNTRIES[i])) {
					end_time.setCurrentItem(i);
				}
			}
		} else {
			start_time.setCurrentItem(0);
			end_time.setCurrentItem(0);
		}

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialong.dismiss();
			}
		});

		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialong.dismiss();
				String time;
				//如果开始时间和结束时间一样
				if (start_time.getCurrentItem() == end_time.getCurrentItem()) {
					time="00:00-23:59";
					mHolderBean.setStartHours("00:00");
					mHolderBean.setEndHours("23:59");
						
				} 
				//如果开始时间大于结束时间
				else if (start_time.getCurrentItem() > end_time.getCurrentItem()) {
					mHolderBean.setStartHours(start_time.getAdapter()
								.getItem(start_time.getCurrentItem()));
					mHolderBean.setEndHours(end_time.getAdapter()
								.getItem(end_time.getCurrentItem()));
					time= String
								.format(
										getString(R.string.set_disturb_time1),
										mHolderBean.getStartHours(),
										mHolderBean.getEndHours());
				} 
				//正常的开始时间小于结束时间
				else {
					mHolderBean.setStartHours(start_time.getAdapter()
								.getItem(start_time.getCurrentItem()));
					mHolderBean.setEndHours(end_time.getAdapter()
								.getItem(end_time.getCurrentItem()));
					time= String
								.format(
										getString(R.string.notification_static_time1),
										mHolderBean.getStartHours(),
										mHolderBean.getEndHours());
				}
				staticTimeTV.setText(time);
				// Marks the request as a time save. A failure then leaves the switch as it is, and
				// a success records the switch as on, matching the "1" sent here.
				savingStaticTime = true;
				SWHttpApi.setStaticOpen(SportRemindActivity.this, mHolderBean.getHolderId(), "1",
						mHolderBean.getStartHours(),mHolderBean.getEndHours());
			}
		});
	}

	@Override
	public void onStart(ApiEnum apiInt, Object tag) {
		// Shows the same progress text for every request that starts.
		ProgressHUD.showProgress(this, R.string.submit);
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// On failure the local switch is reverted to match the server. A failed time save keeps
		// the switch as it is.
		if (!success) {
			ProgressHUD.dismissProgress(this, false, msg);
			if(apiInt == ApiEnum.SET_MOVE_REMIND){
				sportCB.toggle();
			}else if(apiInt == ApiEnum.SET_STATIC_OPEN && !savingStaticTime){
				staticCB.toggle();
			}
		} else {
			switch (apiInt) {
			case SET_MOVE_REMIND:
				// Stored as "true" or "false", the form that onCreate reads back.
				mHolderBean.setIsMoveRemind(String.valueOf(sportCB.isChecked()));
				DBAdapter.updateHolder(this, mHolderBean);
				ProgressHUD.dismissProgress(this, true,
						R.string.sos_set_succeed);
				break;
			case SET_STATIC_OPEN:
				// After a time save the quiet time counts as on, since "1" was sent, whatever the
				// CheckBox shows.
				mHolderBean.setStaticOpen(String.valueOf(savingStaticTime || staticCB.isChecked()));
				DBAdapter.updateHolder(this, mHolderBean);
				ProgressHUD.dismissProgress(this, true,
						R.string.sos_set_succeed);
				break;
			default:
				break;
			}

		}
	}

}
