/*
 * Edits two settings stored through AppSetDB: a do-not-disturb switch with its time range, and a
 * ring switch. onCreate restores both switches and reads the stored "start-end" range. It then
 * chooses one of two label format pairs, depending on whether PushReceiver's comparison of the two
 * times holds. Row and checkbox clicks write changes straight back to AppSetDB. The time row opens
 * TimeRangeDialog, and onTimeRangeChoose stores the picked range and rewrites both labels using
 * the same pair of formats.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.push.PushReceiver;
import com.brasavel.widget.TimeRangeDialog;

public class AlarmRemindSetActivity extends BaseActivity implements
		TimeRangeDialog.OnTimeRangeChooseListener {

	@ViewInject(R.id.rl_mdr)
	private RelativeLayout rl_mdr;
	@ViewInject(R.id.ck_open_switch)
	private CheckBox ck_open_switch;
	@ViewInject(R.id.tv_mdrtime)
	private TextView tv_mdrtime;
	@ViewInject(R.id.iv_line)
	private ImageView iv_line;
	@ViewInject(R.id.ll_dtime)
	private LinearLayout ll_dtime;
	@ViewInject(R.id.tv_dtime)
	private TextView tv_dtime;
	@ViewInject(R.id.rl_sos)
	private RelativeLayout rl_sos;
	@ViewInject(R.id.ck_voice_switch)
	private CheckBox ck_voice_switch;
	private TimeRangeDialog mTimeRangeDialog;
	/**
	 * Twenty-four whole-hour labels, 00:00 through 23:00, offered as the choices in the time range
	 * dialog.
	 */
	String[] countries = new String[] { "00:00", "01:00", "02:00", "03:00",
			"04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00",
			"11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
			"18:00", "19:00", "20:00", "21:00", "22:00", "23:00" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_alarmremindset, R.string.set_sos_reminding,
				true);
		ViewUtils.inject(this);
		mTimeRangeDialog = new TimeRangeDialog(this, R.string.set_disturb_dtime,
				countries);
		// The range row and its divider are only visible while do-not-disturb is on, and the click
		// handlers keep the same rule.
		if (AppSetDB.isAppDisturb(AlarmRemindSetActivity.this)) {
			ck_open_switch.setChecked(true);
			ll_dtime.setVisibility(View.VISIBLE);
			iv_line.setVisibility(View.VISIBLE);
		} else {
			ck_open_switch.setChecked(false);
			ll_dtime.setVisibility(View.GONE);
			iv_line.setVisibility(View.GONE);
		}
		if (AppSetDB.isForeRing(AlarmRemindSetActivity.this)) {
			ck_voice_switch.setChecked(true);
		} else {
			ck_voice_switch.setChecked(false);
		}
		// The stored value must contain a "-" with text on both sides, or index [1] throws. For
		// example, "22:00-07:00" splits into sTime "22:00" and eTime "07:00".
		String setTime = AppSetDB.getDisturbTime(AlarmRemindSetActivity.this);
		String sTime = setTime.split("-")[0];
		String eTime = setTime.split("-")[1];
		int[] timeArray1 = PushReceiver.createTimeArray(sTime);
		int[] timeArray2 = PushReceiver.createTimeArray(eTime);
		// A true result selects the same formats that onTimeRangeChoose uses when start is not
		// less than end. A false result selects the "_today" formats.
		if (PushReceiver.compareTimeArray(timeArray1, timeArray2)) {
			String time = String.format(
					getString(R.string.set_disturb_time), sTime, eTime);
			String time1 = String.format(
					getString(R.string.set_disturb_time1), sTime, eTime);
			tv_mdrtime.setText(time);
			tv_dtime.setText(time1);
		} else {
			String time = String.format(
					getString(R.string.set_disturb_time_today), sTime, eTime);
			String time1 = String.format(
					getString(R.string.set_disturb_time1_today), sTime, eTime);
			tv_mdrtime.setText(time);
			tv_dtime.setText(time1);
		}
	}

	@OnClick({ R.id.rl_mdr, R.id.ck_open_switch, R.id.ll_dtime, R.id.rl_sos,
			R.id.ck_voice_switch })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_mdr:
			// Tapping the row flips the checkbox in code, which does not trigger the checkbox's
			// own click, so the new state is persisted here.
			ck_open_switch.setChecked(!ck_open_switch.isChecked());
			if (ck_open_switch.isChecked()) {
				AppSetDB.setAppDisturb(AlarmRemindSetActivity.this, true);
				iv_line.setVisibility(View.VISIBLE);
				ll_dtime.setVisibility(View.VISIBLE);
			} else {
				AppSetDB.setAppDisturb(AlarmRemindSetActivity.this, false);
				iv_line.setVisibility(View.GONE);
				ll_dtime.setVisibility(View.GONE);
			}
			break;
		case R.id.ck_open_switch:
			// A direct tap has already toggled the checkbox before onClick runs, so this reads the
			// new state without flipping it.
			if (ck_open_switch.isChecked()) {
				AppSetDB.setAppDisturb(AlarmRemindSetActivity.this, true);
				iv_line.setVisibility(View.VISIBLE);
				ll_dtime.setVisibility(View.VISIBLE);
			} else {
				AppSetDB.setAppDisturb(AlarmRemindSetActivity.this, false);
				iv_line.setVisibility(View.GONE);
				ll_dtime.setVisibility(View.GONE);
			}
			break;
		case R.id.ll_dtime:
			// The dialog opens on the currently stored range and reports the user's choice back
			// through onTimeRangeChoose.
			mTimeRangeDialog.show(
					AppSetDB.getDisturbTime(AlarmRemindSetActivity.this),
					AlarmRemindSetActivity.this);
			break;
		case R.id.rl_sos:
			// This flips the checkbox, so a checked box becomes unchecked and the reverse.
			ck_voice_switch.setChecked(ck_voice_switch.isChecked() ? false
					: true);
			AppSetDB.setForeRing(AlarmRemindSetActivity.this,
					ck_voice_switch.isChecked());
			break;
		case R.id.ck_voice_switch:
			AppSetDB.setForeRing(AlarmRemindSetActivity.this,
					ck_voice_switch.isChecked());
			break;
		default:
			break;
		}
	}

	@Override
	public void onTimeRangeChoose(int start, String sTime, int end,
			String eTime) {
		// Saved in the same "sTime-eTime" form that onCreate later splits on "-".
		AppSetDB.setDisturbTime(AlarmRemindSetActivity.this, sTime + "-"
				+ eTime);
		// For example, start 8 and end 18 take the "_today" formats, while start 22 and end 7, or
		// two equal values, take the other pair.
		if (start < end) {
			String time = String.format(
					getString(R.string.set_disturb_time_today), sTime, eTime);
			String time1 = String.format(
					getString(R.string.set_disturb_time1_today), sTime, eTime);
			tv_mdrtime.setText(time);
			tv_dtime.setText(time1);
		} else {
			String time = String.format(
					getString(R.string.set_disturb_time), sTime, eTime);
			String time1 = String.format(
					getString(R.string.set_disturb_time1), sTime, eTime);
			tv_mdrtime.setText(time);
			tv_dtime.setText(time1);
		}
	}

}
