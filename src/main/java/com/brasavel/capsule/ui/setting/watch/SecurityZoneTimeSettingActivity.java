/*
 * Lets the user pick an hour range and a set of weekdays, then returns them to the caller.
 * getIntentData reads startHours, endHours and a seven-character weekTime mask, and
 * initWeekChkList builds one checkbox per day from that mask. Checkbox toggles edit sb, a mutable
 * copy of the mask, and the time dialog replaces the start and end strings. Save sends all three
 * back with result code 106.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.widget.TimeRangeDialog;

import java.util.ArrayList;
import java.util.List;

public class SecurityZoneTimeSettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	@ViewInject(R.id.security_set_time)
	private TextView tv_set_time;
	@ViewInject(R.id.zone_set_time_layout)
	private LinearLayout ll_set_time;
	private String start_endHours;
	private String startHours;
	private String endHours;
	private String weekTime;
	/**
	 * Copy of weekTime, kept at length seven and changed in place by the checkbox listeners. It is
	 * read back only on save.
	 */
	private StringBuffer sb;
	private Intent intent;
	private List<CheckBox> mWeekChkList;
	private TimeRangeDialog mTimeRangeDialog;
	/**
	 * 25 hour labels from "00:00" through "24:00", offered as the choices of the range dialog.
	 */
	String[] countries = new String[] { "00:00", "01:00", "02:00", "03:00",
			"04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00",
			"11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
			"18:00", "19:00", "20:00", "21:00", "22:00", "23:00", "24:00" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_security_zone_setting_time_range,0,R.string.save, this, true);
		ViewUtils.inject(this);
		mTimeRangeDialog = new TimeRangeDialog(this,R.string.security_zone_time, countries);
		// Must run before initWeekChkList, which reads weekTime.
		getIntentData();
		initWeekChkList();
		ll_set_time.setOnClickListener(new MyClickListener());
	}

	public void getIntentData() {
		// 从上一个页面获取时间
		intent = getIntent();
		weekTime = intent.getStringExtra("weekTime");
		startHours = intent.getStringExtra("startHours");
		endHours = intent.getStringExtra("endHours");
		start_endHours = startHours + "-" + endHours;
		tv_set_time.setText(start_endHours);
	}

	public void initWeekChkList() {
		mWeekChkList = new ArrayList<CheckBox>();
		// weekTime must have at least seven characters. A shorter string throws when indexed, and
		// a null one throws here.
		char[] weekTimeArr = weekTime.toCharArray();
		sb = new StringBuffer(weekTime);
		for (int i = 0; i < 7; ++i) {
			final int finalI = i;
			// The checkbox ids are looked up by name, from security_set_rang_chk0 to
			// security_set_rang_chk6, so box i matches character i.
			CheckBox chk = (CheckBox) findViewById(getResources().getIdentifier(String.format("security_set_rang_chk%d", i), "id", getPackageName()));
			if ('1' == weekTimeArr[i]) {
				// Checked before the listener is attached, so this does not touch sb, which
				// already holds '1' here.
				chk.setChecked(true);
				Drawable right = getResources().getDrawable(R.drawable.icon_chosed);
				chk.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
			} 
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Drawable checkedDrawable = null;
					if (isChecked) {
						checkedDrawable = getResources().getDrawable(R.drawable.icon_chosed);
						// Delete then insert replaces one character and keeps the length at seven.
						// For example, "1111111" with box 2 cleared becomes "1101111".
						sb.deleteCharAt(finalI);
						sb.insert(finalI, "1");
					} else {
						sb.deleteCharAt(finalI);
						sb.insert(finalI, "0");
					}
					// A null drawable on uncheck removes the check mark.
					buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkedDrawable, null);
				}
			});
			mWeekChkList.add(chk);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The labels come from week_days, with index i naming box i.
		String[] array = getResources().getStringArray(R.array.week_days);
		for (int i = 0; i < 7; ++i) {
			mWeekChkList.get(i).setText(array[i]);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent request_intent = new Intent();
		switch (v.getId()) {
		// Closes without setting a result, so the caller keeps its old values.
		case R.id.act_abs_btn_left:
			finish();
			break;

		case R.id.act_abs_btn_right:
			// Takes the mask as edited by the checkboxes.
			weekTime = sb.toString();
			request_intent.putExtra("startHours", startHours);
			request_intent.putExtra("endHours", endHours);
			request_intent.putExtra("weekTime", weekTime);
			// 106 is the code the caller's onActivityResult handles.
			setResult(106, request_intent);
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}
	
	/**
	 * Opens the time range dialog and shows the chosen range.
	 */
	public class MyClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// The dialog opens on the current "start-end" text. A choice such as "09:00" and
			// "17:00" sets both fields and shows "09:00-17:00".
			mTimeRangeDialog.show(start_endHours,
					new TimeRangeDialog.OnTimeRangeChooseListener() {
						@Override
						public void onTimeRangeChoose(int start, String startStr, int end,
								String endStr) {
							startHours = startStr;
							endHours = endStr;
							start_endHours = startStr + "-" + endStr;
							tv_set_time.setText(start_endHours);
						}
					});
		}
	}
}
