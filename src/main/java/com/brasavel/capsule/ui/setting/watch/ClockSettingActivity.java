/*
 * Lets the user edit an alarm's hour, minute, label and weekly repeat days, then hands the edited
 * alarm back to the screen that opened it. onCreate takes the alarm from the "holder_alarm" extra,
 * or builds a default one. initData fills currentHour and currentMinite, which initWheelView then
 * uses as the wheels' starting items. When a wheel stops scrolling, it writes its item back to one
 * of those fields, and each weekday checkbox rewrites one character of sbRepeatExpression. Save
 * copies these fields into the alarm and returns it under the same extra key.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelScrollListener;
import com.brasavel.widget.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ClockSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @ViewInject(R.id.clock_set_wheel_hour)
    private WheelView mHourWheel;
    @ViewInject(R.id.clock_set_wheel_minute)
    private WheelView mMinuteWheel;
    @ViewInject(R.id.clock_set_edt_tag)
    private EditText mClockTagEdt;

    private List<CheckBox> mWeekChkList;
    private AlarmInfoBean alarmInfoBean;

    /**
     * These hold the chosen hour (0–23) and minute (0–59). They equal the wheel item indexes
     * because each wheel lists its numbers in order starting at zero.
     */
    private int currentHour;
    private int currentMinite;
    /**
     * Holds one character per weekday, '1' for repeat and '0' for not. Index i matches checkbox
     * watch_set_rang_chk i and entry i of the week_days array.
     */
    private StringBuffer sbRepeatExpression;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_clock_setting, R.string.clock_edit, R.string.save, this, true);
        ViewUtils.inject(this);
        alarmInfoBean = (AlarmInfoBean) getIntent().getSerializableExtra("holder_alarm");
        // With no extra this is a new alarm: it starts at the current time, with the default label
        // and no repeat days.
        if (alarmInfoBean == null) {
            alarmInfoBean = new AlarmInfoBean();
            alarmInfoBean.setAlarmName(getResources().getString(R.string.clock_setting));
            alarmInfoBean.setAlarmTime(System.currentTimeMillis());
            alarmInfoBean.setRepeatExpression("0000000");
            alarmInfoBean.setRepeatFlag(0);
        }
        // The order matters: initData sets the hour and minute fields that initWheelView reads.
        // initWeekChkList must build mWeekChkList before onResume walks it.
        initData();
        initWeekChkList();
        initWheelView();
    }

    /**
     * Keeps today's date and replaces the time of day with the chosen hour and minute, zeroing
     * seconds and milliseconds. For example, hour 7 and minute 5 give today at 07:05:00.000, even
     * if that time has already passed.
     */
    public long getAlarmTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, currentHour);
        calendar.set(Calendar.MINUTE, currentMinite);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        LogUtils.e("设置后的闹钟时间：" + CommonUtils.time2Date(calendar.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));
        return calendar.getTimeInMillis();
    }

    public void initWheelView() {
        // Labels are padded to two digits, so index 7 shows "07" and index 15 shows "15".
        String[] hourArr = new String[24];
        int i = 0;
        for (i = 0; i < hourArr.length; i++) {
            if (i < 10) {
                hourArr[i] = "0" + i;
            } else {
                hourArr[i] = "" + i;
            }
        }

        String[] minArr = new String[60];
        for (i = 0; i < minArr.length; i++) {
            if (i < 10) {
                minArr[i] = "0" + i;
            } else {
                minArr[i] = "" + i;
            }
        }
        int big = ScreenUtils.dpToPxInt(this, 25);
        int normall = ScreenUtils.dpToPxInt(this, 20);

        ArrayWheelAdapter<String> arrayAdapter = new ArrayWheelAdapter<String>(hourArr);
        mHourWheel.setAdapter(arrayAdapter);
        mHourWheel.setTextSize(big, normall);
        mHourWheel.setCyclic(true);
        mHourWheel.setVisibleItems(5);
        mHourWheel.setCurrentItem(currentHour, false);
        mHourWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            // The field changes only when scrolling finishes, so saving reads the last settled
            // item.
            @Override
            public void onScrollingFinished(WheelView wheel) {
                currentHour = wheel.getCurrentItem();
            }
        });

        ArrayWheelAdapter<String> arrayAdapter1 = new ArrayWheelAdapter<String>(minArr);
        mMinuteWheel.setAdapter(arrayAdapter1);
        mMinuteWheel.setTextSize(big, normall);
        mMinuteWheel.setCyclic(true);
        mMinuteWheel.setVisibleItems(5);
        mMinuteWheel.setCurrentItem(currentMinite, false);
        mMinuteWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                currentMinite = wheel.getCurrentItem();
            }
        });
    }

    public void initData() {
        // Hour and minute are recovered by formatting the stored millis as "HH" and "mm" in the
        // default time zone. For example, 07:05 gives currentHour 7 and currentMinite 5.
        Date mData = new Date(alarmInfoBean.getAlarmTime());
        final SimpleDateFormat sf_hour = new SimpleDateFormat("HH");
        final SimpleDateFormat sf_minite = new SimpleDateFormat("mm");
        String hourStr = sf_hour.format(mData);
        String miniteStr = sf_minite.format(mData);
        currentHour = Integer.parseInt(hourStr);
        currentMinite = Integer.parseInt(miniteStr);
        mClockTagEdt.setText(alarmInfoBean.getAlarmName());
        // Puts the cursor after the existing label.
        mClockTagEdt.setSelection(mClockTagEdt.getText().length());
    }

    public void initWeekChkList() {
        mWeekChkList = new ArrayList<CheckBox>();
        // Index i reads character i for i from 0 to 6, so the stored expression needs at least
        // seven characters.
        char[] repeatExpressionArr = alarmInfoBean.getRepeatExpression().toCharArray();
        sbRepeatExpression = new StringBuffer(alarmInfoBean.getRepeatExpression());

        final int listSize = 7;
        for (int i = 0; i < listSize; i++) {
            // Checkbox ids are found by name, from watch_set_rang_chk0 to watch_set_rang_chk6.
            CheckBox chk = (CheckBox) findViewById(getResources().getIdentifier(String.format("watch_set_rang_chk%d", i), "id", getPackageName()));
            if ('1' == repeatExpressionArr[i]) {
                chk.setChecked(true);
                // The tick drawable is set here by hand because setChecked runs before the
                // listener is attached.
                Drawable right = getResources().getDrawable(R.drawable.icon_chosed);
                chk.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
            }
            final int finalI = i;
            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Drawable right = null;

                    if (isChecked) {
                        right = getResources().getDrawable(R.drawable.icon_chosed);
                        // Deleting and then inserting replaces one character and keeps the length
                        // at seven. For example, checking box 2 turns "0000000" into "0010000".
                        sbRepeatExpression.deleteCharAt(finalI);
                        sbRepeatExpression.insert(finalI, "1");
                    } else {
                        sbRepeatExpression.deleteCharAt(finalI);
                        sbRepeatExpression.insert(finalI, "0");
                    }
                    // When unchecked, right is still null, so the tick drawable is removed.
                    buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
                }
            });
            mWeekChkList.add(chk);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Day names are applied in index order, so week_days needs at least seven entries.
        String[] array = getResources().getStringArray(R.array.week_days);
        for (int i = 0; i < mWeekChkList.size(); i++) {
            mWeekChkList.get(i).setText(array[i]);
        }
        // Caps the label at 32 characters.
        EditTextUtils.limitInput(mClockTagEdt, 32);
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
        // 返回按钮
        case R.id.act_abs_btn_left:
            finish();
            break;

        // 保存
        case R.id.act_abs_btn_right:

            // An empty label blocks saving: the alarm is left unchanged and the screen stays open.
            if (TextUtils.isEmpty(mClockTagEdt.getText().toString())) {
                ToastUtil.show(ClockSettingActivity.this, R.string.please_input_clock_tag);
                return;
            }

            // The time is stored first, and the "HH:mm" text is then derived from the stored
            // value, so the two always agree.
            alarmInfoBean.setAlarmTime(getAlarmTime());
            alarmInfoBean.setAlarmTimeStr(CommonUtils.time2Date(alarmInfoBean.getAlarmTime(), "HH:mm"));
            alarmInfoBean.setAlarmName(mClockTagEdt.getText().toString());
            alarmInfoBean.setRepeatExpression(sbRepeatExpression.toString());

            request_intent.putExtra("holder_alarm", alarmInfoBean);
            // Returns the alarm with ClockListActivity.RESULT_CODE under the same "holder_alarm"
            // key it was read from.
            setResult(ClockListActivity.RESULT_CODE, request_intent);
            finish();

            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
