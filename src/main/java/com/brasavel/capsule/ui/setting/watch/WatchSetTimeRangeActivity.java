/*
 * Edits one of two per-holder watch schedules, chosen by the type extra, and sends it back through
 * SWHttpApi. onCreate requires a logged-in user and a current_holder extra. It shows a default
 * TimeRangeSetting at once and then requests the stored one, and both fill the screen through
 * setViewContent. The edits live in amSec, pmSec and sbRepeatExpression, which the two
 * TimeRangeDialogs and seven weekday boxes change. mSetting supplies only the frequency and the
 * clock conversions. Both the load and the save answer arrive in onApiResult, which branches on
 * the ApiEnum of the answer.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TimeRangeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 上课请勿打扰（type 0）/ 特别关心时间（type 1）：开关、上午和下午时段、重复的星期。
 * The setting is read and written as a TimeRangeSetting. Its pmSec travels in 12-hour form
 * ("01:30-05:30") and is shown here in 24-hour form. A successful save returns RESULT_OK with the
 * switch state under WatchSettingActivity.EXTRA_BOOLEAN.
 */
public class WatchSetTimeRangeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Any type other than 1, including a missing extra, is treated as the class setting.
     */
    private static final int TYPE_CLASS = 0;
    private static final int TYPE_CARE = 1;

    /** 上午时段，每半小时 */
    private static final String[] AM_TIMES = new String[]{"00:00", "00:30", "01:00", "01:30", "02:00",
            "02:30", "03:00", "03:30", "04:00", "04:30", "05:00", "05:30", "06:00", "06:30", "07:00",
            "07:30", "08:00", "08:30", "09:00", "09:30", "10:00", "10:30", "11:00", "11:30", "12:00"};
    /** 下午时段，每半小时，24小时制 */
    private static final String[] PM_TIMES = new String[]{"12:00", "12:30", "13:00", "13:30", "14:00",
            "14:30", "15:00", "15:30", "16:00", "16:30", "17:00", "17:30", "18:00", "18:30", "19:00",
            "19:30", "20:00", "20:30", "21:00", "21:30", "22:00", "22:30", "23:00", "23:30", "24:00"};

    @ViewInject(R.id.watch_set_range_chk_status)
    private CheckBox statusChk;
    @ViewInject(R.id.watch_set_range_tv_am)
    private TextView amTv;
    @ViewInject(R.id.watch_set_range_tv_pm)
    private TextView pmTv;

    private int type;
    private HolderBean mHolderBean;
    private User currentUser;
    private TimeRangeSetting mSetting;
    /** 上午时段 "HH:mm-HH:mm" */
    private String amSec;
    /** 下午时段，24小时制 */
    private String pmSec;
    /**
     * Seven characters, one per weekday, with '1' meaning on. The box listeners edit it in place,
     * and saveSetting sends it as it is.
     */
    private StringBuffer sbRepeatExpression;
    private List<CheckBox> mWeekChkList;
    private TimeRangeDialog mAmDialog;
    private TimeRangeDialog mPmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", TYPE_CLASS);
        // The same string serves as the screen title and as the switch label.
        int titleRes = type == TYPE_CARE ? R.string.focus_time : R.string.disbale_when_in_class;
        setContentViewWithRightText(R.layout.act_watch_set_time_range, titleRes, R.string.save, this, true);
        ViewUtils.inject(this);

        // memberId 取登录用户（SettingFrag 以外的调用方不传 current_user）
        currentUser = App.getUser(this);
        mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
        // No user sends the screen to login, and no holder just closes it. Either return leaves
        // the dialogs and boxes unset, so nothing below may run.
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        if (mHolderBean == null) {
            finish();
            return;
        }
        statusChk.setText(titleRes);
        mAmDialog = new TimeRangeDialog(this, R.string.beforenoon, AM_TIMES);
        mPmDialog = new TimeRangeDialog(this, R.string.afternoon, PM_TIMES);
        initWeekChkList();
        // 服务器返回前先显示默认值
        setViewContent(new TimeRangeSetting());
        loadSetting();
    }

    private void initWeekChkList() {
        mWeekChkList = new ArrayList<CheckBox>();
        String[] weekDays = getResources().getStringArray(R.array.week_days);
        for (int i = 0; i < 7; i++) {
            final int finalI = i;
            // watch_set_rang_chk0 ~ watch_set_rang_chk6，与 repeatExpression 的位置一一对应（0 为周日）
            CheckBox chk = (CheckBox) findViewById(getResources().getIdentifier(String.format("watch_set_rang_chk%d", i), "id", getPackageName()));
            chk.setText(weekDays[i]);
            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Replaces the digit at this box's index; for example, checking box 2 turns
                    // "0000000" into "0010000".
                    sbRepeatExpression.deleteCharAt(finalI);
                    sbRepeatExpression.insert(finalI, isChecked ? "1" : "0");
                    setWeekDrawable(buttonView, isChecked);
                }
            });
            mWeekChkList.add(chk);
        }
    }

    private void setWeekDrawable(CompoundButton chk, boolean checked) {
        // A checked box shows the chosen mark on its right, and an unchecked one clears it.
        Drawable right = checked ? getResources().getDrawable(R.drawable.icon_chosed) : null;
        chk.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    private void setViewContent(TimeRangeSetting setting) {
        mSetting = setting;
        amSec = setting.getAmSec();
        // Converted to 24-hour form so that pmSec matches the PM_TIMES values the afternoon dialog
        // is built with.
        pmSec = setting.convertTo24HourClock(setting.getPmSec());
        statusChk.setChecked(setting.getStatus());
        amTv.setText(amSec);
        pmTv.setText(pmSec);
        String repeatExpression = setting.getRepeatExpression();
        // Created before the loop because setChecked below fires the box listeners, which edit
        // this buffer. Each listener writes back the same digit it was set from, so the buffer
        // ends up equal to repeatExpression.
        sbRepeatExpression = new StringBuffer(repeatExpression);
        for (int i = 0; i < 7; i++) {
            // repeatExpression needs at least seven characters, and index 0 maps to the first box.
            boolean checked = '1' == repeatExpression.charAt(i);
            mWeekChkList.get(i).setChecked(checked);
            setWeekDrawable(mWeekChkList.get(i), checked);
        }
    }

    private void loadSetting() {
        // The progress shown here is closed in onApiResult on both success and failure.
        ProgressHUD.showProgress(this, R.string.loading);
        if (type == TYPE_CARE) {
            SWHttpApi.getHodlerCareTimeRange(this, currentUser.getId(), mHolderBean.getHolderId());
        } else {
            SWHttpApi.getHodlerDisableInClass(this, currentUser.getId(), mHolderBean.getHolderId());
        }
    }

    /**
     * Sends the edited fields after converting pmSec back to 12-hour form. Only the care request
     * carries mSetting's frequency, which this screen never edits.
     */
    private void saveSetting() {
        boolean status = statusChk.isChecked();
        String pm = mSetting.convertTo12HourClock(pmSec);
        ProgressHUD.showProgress(this, R.string.submit);
        if (type == TYPE_CARE) {
            SWHttpApi.setHolderCareTimeRange(this, currentUser.getId(), mHolderBean.getHolderId(), amSec, pm,
                    sbRepeatExpression.toString(), mSetting.getFrequency(), status);
        } else {
            SWHttpApi.setHolderDisbaleInClass(this, currentUser.getId(), mHolderBean.getHolderId(), amSec, pm,
                    sbRepeatExpression.toString(), status);
        }
    }

    @Override
    @OnClick({R.id.watch_set_range_layout_am, R.id.watch_set_range_layout_pm})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                saveSetting();
                break;
            case R.id.watch_set_range_layout_am:
                // The dialog opens at the current range, and a choice changes only local state
                // until save.
                mAmDialog.show(amSec, new TimeRangeDialog.OnTimeRangeChooseListener() {
                    @Override
                    public void onTimeRangeChoose(int sIndex, String sTime, int eIndex, String eTime) {
                        amSec = sTime + "-" + eTime;
                        amTv.setText(amSec);
                    }
                });
                break;
            case R.id.watch_set_range_layout_pm:
                mPmDialog.show(pmSec, new TimeRangeDialog.OnTimeRangeChooseListener() {
                    @Override
                    public void onTimeRangeChoose(int sIndex, String sTime, int eIndex, String eTime) {
                        pmSec = sTime + "-" + eTime;
                        pmTv.setText(pmSec);
                    }
                });
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (!success) {
            // 读取失败时保留默认值，保存失败时停留在本界面
            ProgressHUD.dismissProgress(this, false, msg);
            return;
        }
        switch (apiInt) {
            case GET_DISABLE_IN_CLASS:
            case GET_CARE_TIME_RANGE:
                ProgressHUD.dismissProgress(this);
                TimeRangeSetting setting = (TimeRangeSetting) result.getObject();
                // A successful read with no object falls back to defaults, so setViewContent never
                // receives null.
                setViewContent(setting != null ? setting : new TimeRangeSetting());
                break;
            case SET_DISABLE_IN_CLASS:
            case SET_CARE_TIME_RANGE:
                // tag 为发送的开关状态
                setResult(RESULT_OK, new Intent().putExtra(WatchSettingActivity.EXTRA_BOOLEAN, ((Boolean) tag).booleanValue()));
                // setResult comes first, so the result is already in place when the dismiss
                // listener calls finish.
                ProgressHUD.dismissProgress(this, true, R.string.sos_set_succeed,
                        new ProgressHUD.OnProgressDismissListener() {
                            @Override
                            public void onProgressDismiss(ProgressHUD dialog) {
                                finish();
                            }
                        });
                break;
            default:
                break;
        }
    }
}
