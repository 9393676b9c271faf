/*
 * Shows and edits a watch holder's settings, with rows shown, hidden and re-spaced by device type.
 * onCreate reads the user and holder from the intent, loads the cached time zone list, and
 * requests the device parameters (Gen2 devices only) and a fresh time zone list. onResume and the
 * GET_DEVICE_PARAMS result both run initViewContent to lay out and fill the rows. Each checkbox
 * row sends one setting through SWHttpApi and carries its prior state in the request tag, so
 * onApiResult can revert the box on failure or store the new value on success. A time zone picked
 * in the dialog goes through SET_TIME_ZONE to the label, the holder and the database, and the two
 * time-range rows open another screen whose result updates their labels.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.textview.SuperTextView;

import java.util.List;

public class WatchSettingActivity extends BaseActivity {

    /**
     * Key of the boolean that the time-range screen returns in its result intent; onActivityResult
     * reads it as the new on or off state.
     */
    public static final String EXTRA_BOOLEAN = "bool";

    /**
     * Request codes that tell onActivityResult which time-range row to update: class time or
     * special concern time.
     */
    public static final int REQUEST_CLASS = 1;
    public static final int REQUEST_SPECIAL = 2;

    @ViewInject(R.id.stvLocationMode)
    private SuperTextView stvLocationMode;

    @ViewInject(R.id.stvMotionReminder)
    private SuperTextView stvMotionReminder;

    @ViewInject(R.id.stvSceneMode)
    private SuperTextView stvSceneMode;

    @ViewInject(R.id.stvAutomaticAnswer)
    private SuperTextView stvAutomaticAnswer;

    @ViewInject(R.id.stvReportCallLocation)
    private SuperTextView stvReportCallLocation;

    @ViewInject(R.id.stvSavePower4Emergency)
    private SuperTextView stvSavePower4Emergency;

    @ViewInject(R.id.stvShutdownReportLocation)
    private SuperTextView stvShutdownReportLocation;

    @ViewInject(R.id.stvRefuseUnkown)
    private SuperTextView stvRefuseUnkown;

    @ViewInject(R.id.stvFallOffReminder)
    private SuperTextView stvFallOffReminder;

    @ViewInject(R.id.stvDisableInClass)
    private SuperTextView stvDisableInClass;

    @ViewInject(R.id.stvSpecialTime)
    private SuperTextView stvSpecialTime;

    @ViewInject(R.id.stvTimezone)
    private SuperTextView stvTimezone;

    @ViewInject(R.id.gen1Layout)
    private View gen1Layout;

    @ViewInject(R.id.gen2Layout)
    private View gen2Layout;
    /**
     * mHolderBean is reloaded from the database on every resume while mHolderId is above zero;
     * mHolderId stays 0 if the activity finishes early in onCreate.
     */
    private HolderBean mHolderBean;
    private long mHolderId;
    private User currentUser;

    private ChooseDialog mTimeZoneDialog;
    private List<TimeZone> mTimeZoneList;
    /**
     * Server-side parameters, null until a GET_DEVICE_PARAMS call succeeds; while null, the rows
     * fall back to holder-bean values or keep their current state.
     */
    private HolderSetting mHolderSetting;
    /**
     * Time zone string currently shown; the dialog sets it before sending SET_TIME_ZONE, and the
     * success branch then applies it to the label, the holder and the setting.
     */
    private String mTimeZone;

    /**
     * Single listener shared by all checkbox rows; setCheckState re-attaches it each time a row's
     * state is set.
     */
    private SuperTextViewCheckboxClickListener onSuperTextViewClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_watch_setting, R.string.watch_setting, true);
        ViewUtils.inject(this);

        // A missing user sends the app to login and a missing holder finishes the screen; in both
        // cases nothing else is set up, and initViewContent later finds no holder and draws
        // nothing.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(this);
        } else {
            mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
            if (null == mHolderBean) {
                finish();
            } else {
                mHolderId = mHolderBean.getHolderId();
                mTimeZoneDialog = new TimeZoneDialog(WatchSettingActivity.this);
                // The cached list lets the time zone dialog open before the GET_TIMEZONE_LIST
                // reply arrives; it is null on the first run.
                mTimeZoneList = readTimeZone();
                onSuperTextViewClickListener = new SuperTextViewCheckboxClickListener();

                if (App.isGen2(mHolderBean.getDevicetype())) {
                    SWHttpApi.getHolderParams(this, currentUser.getId(), mHolderId);
                }

                SWHttpApi.getTimeZoneList(this, currentUser.getId(), mHolderId);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        initViewContent();
    }

    /**
     * Called from onResume and again once device parameters arrive, so every branch sets
     * visibility and state from scratch instead of relying on earlier calls.
     */
    private void initViewContent() {
        if (mHolderId > 0) {
            // Reloading by id picks up holder fields stored in the database since the last time
            // the rows were drawn.
            mHolderBean = DBAdapter.getHolderById(this, mHolderId);
        }
        if (mHolderBean != null) {
            // 时区
            if (mHolderSetting != null) {
                mTimeZone = mHolderSetting.getTimeZone();
                stvTimezone.setRightString(splitTimeZone(mHolderSetting.getTimeZone()));
            } else {
                mTimeZone = mHolderBean.getTimeZone();
                stvTimezone.setRightString(splitTimeZone(mHolderBean.getTimeZone()));
            }
            stvTimezone.setVisibility(App.isAndroidDevice(mHolderBean.getDevicetype()) ? View.GONE : View.VISIBLE);

            // Branches are tested in order and only the first match runs, so the exact CANDY types
            // are checked before the broader Gen1, BabyK8 and Gen2 tests.
            if (DeviceType.DEVICE_TYPE_CANDY1.equals(mHolderBean.getDevicetype())) {
                stvAutomaticAnswer.setVisibility(View.GONE);
                gen2Layout.setVisibility(View.GONE);

                stvSceneMode.setVisibility(View.GONE);
                stvLocationMode.setRightString(getLocationModeStr(mHolderBean));
                stvLocationMode.setVisibility(View.GONE);

                stvMotionReminder.setBothLineMargin(0);
            } else if (DeviceType.DEVICE_TYPE_CANDY2.equals(mHolderBean.getDevicetype()) || DeviceType.DEVICE_TYPE_CANDY2C.equals(mHolderBean.getDevicetype())) {
                gen2Layout.setVisibility(View.GONE);
                gen1Layout.setVisibility(View.GONE);

                stvLocationMode.setRightString(getLocationModeStr(mHolderBean));

                stvAutomaticAnswer.setBothLineMargin(0);

                // Server values take priority over the stored holder value whenever the parameters
                // have been fetched.
                if (mHolderSetting != null) {
                    setCheckState(stvAutomaticAnswer, mHolderSetting.isAnswer());
                } else {
                    setCheckState(stvAutomaticAnswer, mHolderBean.isAutoAnswer());
                }
            } else if (App.isGen1(mHolderBean.getDevicetype())) { // Gen1
                stvAutomaticAnswer.setVisibility(View.GONE);
                gen2Layout.setVisibility(View.GONE);

                stvLocationMode.setRightString(getLocationModeStr(mHolderBean));
                stvLocationMode.setVisibility(View.GONE);

                // The stored audio type is 1-based, so "1" selects the first scene_mode entry; a
                // value that does not parse falls back to 1, which is also index 0.
                stvSceneMode.setRightString(getSceneItems()[StringUtil.toInt(mHolderBean.getAduiotype(), 1) - 1]);

                stvMotionReminder.setTopLineMargin(0);
                stvMotionReminder.setBothLineMargin(10);
            } else if (App.isBabyK8(mHolderBean.getDevicetype())) { // BabyK8
                gen1Layout.setVisibility(View.GONE);
                stvAutomaticAnswer.setVisibility(View.GONE);

                stvReportCallLocation.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                stvReportCallLocation.setTopLineMargin(0);
                stvReportCallLocation.setBothLineMargin(10);

                stvSavePower4Emergency.setBottomLineMargin(10);

                stvShutdownReportLocation.setMargin(0, 0, 0, 0);
                stvShutdownReportLocation.setTopLineMargin(10);
                stvShutdownReportLocation.setBothLineMargin(0);

                stvRefuseUnkown.setVisibility(View.GONE);
                stvFallOffReminder.setVisibility(View.GONE);
                stvSpecialTime.setVisibility(View.GONE);

                // When no parameters have been fetched, these three boxes keep whatever state they
                // already have.
                if (mHolderSetting != null) {
                    setCheckState(stvReportCallLocation, mHolderSetting.isCallLocation());
                    setCheckState(stvSavePower4Emergency, mHolderSetting.isElectricProtect());
                    setCheckState(stvShutdownReportLocation, mHolderSetting.isPowerOffLocation());
                }
            } else if (App.isGen2(mHolderBean.getDevicetype())) { // Gen2
                gen1Layout.setVisibility(View.GONE);
                // 按可见的行移位，据此决定哪一行去掉分割线边距
                int lineFlag = 1;

                // Each optional row shifts lineFlag by its own distance (1, 2, 4 or 8), so the
                // result is 2 raised to the sum of the visible rows' shifts and is unique per
                // combination; for example, a non-Q50 BabyK5 without the special-time row ends at
                // 1 << 1 << 4 = 0x20.
                if (DeviceType.DEVICE_TYPE_Q50.equals(mHolderBean.getDevicetype())) {
                    stvShutdownReportLocation.setVisibility(View.GONE);
                    stvRefuseUnkown.setVisibility(View.GONE);
                } else {
                    stvShutdownReportLocation.setVisibility(View.VISIBLE);
                    stvRefuseUnkown.setVisibility(View.VISIBLE);
                    lineFlag <<= 1;
                }

                if (App.isBabyK7(mHolderBean.getDevicetype())) { // BabyK7, 开启跌落提醒
                    stvFallOffReminder.setVisibility(View.VISIBLE);
                    lineFlag <<= 2;
                } else {
                    stvFallOffReminder.setVisibility(View.GONE);
                }

                if (App.isBabyK5(mHolderBean.getDevicetype())) { // BabyK5
                    lineFlag <<= 4;
                    stvDisableInClass.setVisibility(View.VISIBLE);
                } else {
                    stvDisableInClass.setVisibility(View.GONE);
                }

                if (App.hasConcernTime(mHolderBean.getDevicetype()) && !App.isBabyK7(mHolderBean.getDevicetype()) && !DeviceType.DEVICE_TYPE_STUDENTCARD.equals(mHolderBean.getDevicetype()) && !DeviceType.DEVICE_TYPE_K1_WIFI.equals(mHolderBean.getDevicetype())) { // 特别关心时间设置(不包含BabyK7)
                    lineFlag <<= 8;
                    stvSpecialTime.setVisibility(View.VISIBLE);
                } else {
                    stvSpecialTime.setVisibility(View.GONE);
                }

                // The switch styles the last visible optional row. A value holding only that row's
                // shift (0x4, 0x10, 0x100) means it is the only one shown, so it gets a 15dp top
                // margin and no divider insets; any higher value in its range means rows above it
                // are visible too, so only its bottom inset is cleared. 0x1 means none of these
                // rows is visible.
                switch (lineFlag) {
                    case 0x0001:
                        break;
                    case 0x0002:
                        stvRefuseUnkown.setBottomLineMargin(0);
                        break;
                    case 0x0004:
                        stvFallOffReminder.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                        stvFallOffReminder.setBothLineMargin(0);
                        break;
                    case 0x0008:
                        stvFallOffReminder.setBottomLineMargin(0);
                        break;
                    case 0x0010:
                        stvDisableInClass.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                        stvDisableInClass.setBothLineMargin(0);
                        break;
                    case 0x0020:
                    case 0x0040:
                    case 0x0080:
                        stvDisableInClass.setBottomLineMargin(0);
                        break;
                    case 0x0100:
                        stvSpecialTime.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                        stvSpecialTime.setBothLineMargin(0);
                        break;
                    case 0x0200:
                    case 0x0400:
                    case 0x0800:
                    case 0x1000:
                    case 0x2000:
                    case 0x4000:
                    case 0x8000:
                        stvSpecialTime.setBottomLineMargin(0);
                        break;
                }

                // Without parameters (not yet received, or the request failed), only the
                // auto-answer box is filled, from the holder bean.
                if (mHolderSetting != null) {
                    setCheckState(stvAutomaticAnswer, mHolderSetting.isAnswer());
                    setCheckState(stvReportCallLocation, mHolderSetting.isCallLocation());
                    setCheckState(stvSavePower4Emergency, mHolderSetting.isElectricProtect());
                    setCheckState(stvShutdownReportLocation, mHolderSetting.isPowerOffLocation());
                    setCheckState(stvRefuseUnkown, mHolderSetting.isRefusePhone());
                    setCheckState(stvFallOffReminder, mHolderSetting.isDeviceOffAlarm());
                    stvDisableInClass.setRightString(mHolderSetting.isClassTimeProtect() ? getString(R.string.opened) : getString(R.string.cloased));
                    stvSpecialTime.setRightString(mHolderSetting.isConcernTimeProtect() ? getString(R.string.opened) : getString(R.string.cloased));
                } else {
                    setCheckState(stvAutomaticAnswer, mHolderBean.isAutoAnswer());
                }
            }
        }
    }

    /**
     * The click listener is detached while the box is set and attached again afterwards, so a
     * state set from code is not handled as a user click that would send a new request.
     */
    private void setCheckState(SuperTextView stv, boolean state) {
        stv.setRightCheckboxIsClickable(false);
        stv.setOnSuperTextViewClickListener(null);
        stv.setRightCheckboxIsClickable(true);
        stv.setCbChecked(state);
        stv.setOnSuperTextViewClickListener(onSuperTextViewClickListener);
    }

    /**
     * Maps the holder's frequency code 0 to 4 to a location mode label; any other code shows the
     * normal mode label.
     */
    private String getLocationModeStr(HolderBean holder) {
        String str;
        switch (holder.getFrequency()) {
            case 0:
                str = getString(R.string.freq_model_save);
                break;
            case 1:
                str = getString(R.string.freq_model_normal);
                break;
            case 2:
                str = getString(R.string.freq_model_high);
                break;
            case 3:
                str = getString(R.string.freq_model_track);
                break;
            case 4:// 省电
                str = getString(R.string.freq_model_jsave);
                break;
            default:
                str = getString(R.string.freq_model_normal);
                break;
        }
        return str;
    }

    private String[] getSceneItems() {
        return getResources().getStringArray(R.array.scene_mode);
    }

    /**
     * Returns the text between the first "(" and the last character, so "Zone (X)" gives "X"; with
     * no "(" the index becomes 0 and only the last character is cut off. An empty value gives "".
     */
    private String splitTimeZone(String zomeTone) {
        return StringUtil.isEmpty(zomeTone) ? "" : zomeTone.substring(zomeTone.indexOf("(") + 1, zomeTone.length() - 1);
    }


    /**
     * Stores the list as JSON under "timeZoneList", where readTimeZone finds it on the next
     * launch; commit writes synchronously.
     */
    private void saveTimeZone(List<TimeZone> timeZoneList) {
        String tzl = JsonUtil.toJson(timeZoneList);
        App.getSharedPrefs(this).edit().putString("timeZoneList", tzl).commit();
    }

    /**
     * Returns null when nothing is cached yet; otherwise it parses the JSON saved by saveTimeZone
     * back into a list.
     */
    private List<TimeZone> readTimeZone() {
        String tzl = App.getSharedPrefs(this).getString("timeZoneList", null);
        return !TextUtils.isEmpty(tzl) ? (List<TimeZone>) JsonUtil.toBean(tzl, new TypeToken<List<TimeZone>>() {
        }.getType()) : null;
    }


    /**
     * Handles results from the time-range screen; a cancelled result leaves both label and setting
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing extra counts as off.
            boolean state = data.getBooleanExtra(EXTRA_BOOLEAN, false);

            if (requestCode == REQUEST_CLASS) { // 上课请勿打扰时间
                // The label is updated even when no parameters have been fetched, so the row
                // matches what the other screen saved.
                if (mHolderSetting != null) {
                    mHolderSetting.setClassTimeProtect(state);
                }
                stvDisableInClass.setRightString(state ? getString(R.string.opened) : getString(R.string.cloased));
            } else if (requestCode == REQUEST_SPECIAL) { // 特别关心时间
                if (mHolderSetting != null) {
                    mHolderSetting.setConcernTimeProtect(state);
                }
                stvSpecialTime.setRightString(state ? getString(R.string.opened) : getString(R.string.cloased));
            }
        }
    }

    /**
     * The two time-range rows start the same screen with type 0 or 1 and a request code, so their
     * results come back to onActivityResult; the other rows open screens whose changes show up
     * through the database reload in onResume.
     */
    @OnClick({
            R.id.stvDisableInClass,
            R.id.stvSpecialTime,
            R.id.stvLocationMode,
            R.id.stvMotionReminder,
            R.id.stvSceneMode,
            R.id.stvTimezone
    })
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.stvDisableInClass:

                Intent disableClass = new Intent(this, WatchSetTimeRangeActivity.class);
                disableClass.putExtra("type", 0); // 0:上课请勿打扰, 1:特别关心时间
                disableClass.putExtra("current_holder", mHolderBean);
                startActivityForResult(disableClass, REQUEST_CLASS);
                break;
            case R.id.stvSpecialTime:

                Intent special = new Intent(this, WatchSetTimeRangeActivity.class);
                special.putExtra("type", 1); // 0:上课请勿打扰, 1:特别关心时间
                special.putExtra("current_holder", mHolderBean);
                startActivityForResult(special, REQUEST_SPECIAL);

                break;
            case R.id.stvLocationMode:
                Intent locMode = new Intent(view.getContext(), LocationModeActivity.class);
                locMode.putExtra("current_holder", mHolderBean);
                locMode.putExtra("current_user", currentUser);
                startActivity(locMode);
                break;
            case R.id.stvMotionReminder:
                Intent motion = new Intent(view.getContext(), SportRemindActivity.class);
                motion.putExtra("current_holder", mHolderBean);
                startActivity(motion);
                break;
            case R.id.stvSceneMode:
                Intent scene = new Intent(view.getContext(), SceneModeActivity.class);
                scene.putExtra("current_holder", mHolderBean);
                startActivity(scene);
                break;
            case R.id.stvTimezone:
                // The list may still be null here if no cache exists and the GET_TIMEZONE_LIST
                // reply has not yet arrived.
                mTimeZoneDialog.show(mTimeZone, mTimeZoneList);
                break;
        }
    }

    /**
     * Shows a progress dialog only for the calls that change or fetch device parameters; the time
     * zone list request and SET_TIME_ZONE run without one.
     */
    @Override
    public void onStart(ApiEnum apiInt, Object tag) {
        if (!isFinishing()) {
            switch (apiInt) {
                case SET_DEVICE_PARAM:
                case SET_AUDIO_TYPE:
                case GET_DEVICE_PARAMS:
                    ProgressHUD.showProgress(this, R.string.sos_seting);
                    break;
                case SET_TIME_ZONE:
                    break;
            }
        }
    }

    /**
     * Results are ignored once the activity is finishing, so no view or dialog is touched after
     * close.
     */
    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (!isFinishing()) {
            if (!success) {
                if (apiInt == ApiEnum.SET_DEVICE_PARAM) {
                    @SuppressWarnings("unchecked")
                    Pair<Integer, Boolean> pair = (Pair<Integer, Boolean>) tag;
                    // pair.second is the state before the click, so a failed request puts the box
                    // back where it was.
                    if (pair != null) {
                        switch (pair.first) {
                            case HolderSetting.ITEM_FLAG_ANSWER: // 自动应答
                                setCheckState(stvAutomaticAnswer, pair.second);
                                break;
                            case HolderSetting.ITEM_FLAG_CALL_LOC: // 通话时报告位置
                                setCheckState(stvReportCallLocation, pair.second);
                                break;
                            case HolderSetting.ITEM_FLAG_SAVE_POWER: // 紧急模式省电
                                setCheckState(stvSavePower4Emergency, pair.second);
                                break;
                            case HolderSetting.ITEM_FLAG_OFF_LOC: // 关机报告位置
                                setCheckState(stvShutdownReportLocation, pair.second);
                                break;
                            case HolderSetting.ITEM_FLAG_REFUSE_UNKOWN: // 拒接陌生电话
                                setCheckState(stvRefuseUnkown, pair.second);
                                break;
                            case HolderSetting.ITEM_FLAG_FALLOFF: // 跌落提醒
                                setCheckState(stvFallOffReminder, pair.second);
                                break;
                        }
                    }
                }
                // A failed time zone list fetch stays silent, since the cached list, if any, is
                // still usable; every other failure shows the operation-failed message.
                if (apiInt != ApiEnum.GET_TIMEZONE_LIST) {
                    ProgressHUD.dismissProgress(this, false, R.string.message_operation_failed);
                }
            } else {
                switch (apiInt) {
                    case SET_DEVICE_PARAM:
                    ProgressHUD.dismissProgress(this);
                    @SuppressWarnings("unchecked")
                    Pair<Integer, Boolean> pair = (Pair<Integer, Boolean>) tag;
                    // Each branch below stores the negated prior state, which is the value just
                    // sent; when no parameters were fetched, only the on-screen box keeps the new
                    // state, except auto answer, which also updates the holder row in the
                    // database.
                    if (pair != null) {
                        switch (pair.first) {
                            case HolderSetting.ITEM_FLAG_ANSWER: // 自动应答
                                if (mHolderSetting != null) {
                                    // pair.second is the old state, so its negation is the value
                                    // just sent. For the holder bean (answer 0 is auto answer), an
                                    // old true gives 1 and an old false gives 0.
                                    mHolderSetting.setAnswer(!pair.second);
                                } else {
                                    mHolderBean.setAnswer(pair.second ? 1 : 0);
                                    DBAdapter.updateHolder(this, mHolderBean);
                                }
                                break;
                            case HolderSetting.ITEM_FLAG_CALL_LOC: // 通话时报告位置
                                if (mHolderSetting != null) {
                                    mHolderSetting.setCallLocation(pair.second ? false : true);
                                }
                                break;
                            case HolderSetting.ITEM_FLAG_SAVE_POWER: // 紧急模式省电
                                if (mHolderSetting != null) {
                                    mHolderSetting.setElectricProtect(pair.second ? false : true);
                                }
                                break;
                            case HolderSetting.ITEM_FLAG_OFF_LOC: // 关机报告位置
                                if (mHolderSetting != null) {
                                    mHolderSetting.setPowerOffLocation(pair.second ? false : true);
                                }
                                break;
                            case HolderSetting.ITEM_FLAG_REFUSE_UNKOWN: // 拒接陌生电话
                                if (mHolderSetting != null) {
                                    mHolderSetting.setRefusePhone(pair.second ? false : true);
                                }
                                break;
                            case HolderSetting.ITEM_FLAG_FALLOFF: // 跌落提醒
                                if (mHolderSetting != null) {
                                    mHolderSetting.setDeviceOffAlarm(pair.second ? false : true);
                                }
                                break;
                        }
                    }
                    break;
                    case SET_AUDIO_TYPE:
                        ProgressHUD.dismissProgress(this);
                        // Refreshes the scene label from the stored holder and writes the holder
                        // back to the database.
                        stvSceneMode.setRightString(getSceneItems()[StringUtil.toInt(mHolderBean.getAduiotype(), 1) - 1]);
                        DBAdapter.updateHolder(this, mHolderBean);
                        break;
                    case GET_DEVICE_PARAMS:
                        // The fetched parameters replace any earlier ones, and the rows are then
                        // redrawn so that Gen2 items show server values.
                        mHolderSetting = (HolderSetting) result.getObject();
                        initViewContent();
                        ProgressHUD.dismissProgress(this);
                        break;
                    case SET_TIME_ZONE:
                        // mTimeZone already holds the choice made in the dialog, so the label, the
                        // holder, the setting and the database all receive that value.
                        stvTimezone.setRightString(splitTimeZone(mTimeZone));
                        mHolderBean.setTimeZone(mTimeZone);
                        if (mHolderSetting != null) {
                            mHolderSetting.setTimeZone(mTimeZone);
                        }
                        DBAdapter.updateHolder(this, mHolderBean);
                        ProgressHUD.dismissProgress(this);
                        break;
                    case GET_TIMEZONE_LIST:
                        @SuppressWarnings("unchecked")
                        List<TimeZone> timeZoneList = (List<TimeZone>) result.getObject();
                        // A null list keeps the current in-memory and cached list.
                        if (timeZoneList != null) {
                            mTimeZoneList = timeZoneList;
                            saveTimeZone(timeZoneList);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Time zone picker tied to this activity; a selection sends the change at once and leaves the
     * visible update to the SET_TIME_ZONE result.
     */
    class TimeZoneDialog extends ChooseDialog {

        public TimeZoneDialog(Context context) {
            super(context, ChooseDialog.TYPE_TIMEZONE);
        }

        @Override
        protected void onResult(int type, String value, int index) {
            // Saved before the request so the success handler knows which zone to apply.
            mTimeZone = value;
            SWHttpApi.setTimeZone(WatchSettingActivity.this, mHolderBean.getHolderId(), mHolderBean.getMonitorId(), mTimeZone);
        }

    }

    /**
     * Turns a checkbox click into a single-setting request, keyed by which row was clicked.
     */
    class SuperTextViewCheckboxClickListener extends SuperTextView.OnSuperTextViewClickListener {

        @Override
        public void onRightChoeckBoxClick(SuperTextView view) {
            boolean isChecked = view.getCbisChecked();
            // A row not listed below leaves the flag at 0, and the request is still sent with it.
            int itemFlag = 0;

            switch (view.getId()) {
                case R.id.stvAutomaticAnswer:
                    itemFlag = HolderSetting.ITEM_FLAG_ANSWER;
                    break;
                case R.id.stvReportCallLocation:
                    itemFlag = HolderSetting.ITEM_FLAG_CALL_LOC;
                    break;
                case R.id.stvSavePower4Emergency:
                    itemFlag = HolderSetting.ITEM_FLAG_SAVE_POWER;
                    break;
                case R.id.stvShutdownReportLocation:
                    itemFlag = HolderSetting.ITEM_FLAG_OFF_LOC;
                    break;
                case R.id.stvRefuseUnkown:
                    itemFlag = HolderSetting.ITEM_FLAG_REFUSE_UNKOWN;
                    break;
                case R.id.stvFallOffReminder:
                    itemFlag = HolderSetting.ITEM_FLAG_FALLOFF;
                    break;
            }

            // The new state is sent and the old one goes into the tag; turning a box on sends true
            // with tag (flag, false), so failure resets it to false and success stores !false =
            // true.
            SWHttpApi.setHolderParam(
                    WatchSettingActivity.this,
                    currentUser.getId(),
                    mHolderId,
                    itemFlag,
                    isChecked,
                    new Pair<Integer, Boolean>(itemFlag, !isChecked));
        }

    }

}
