/*
 * Shows one holder's location history for a chosen day on a Google map, with a calendar popup to
 * pick the day, an optional track line and timed step-by-step playback. A reload runs
 * resetMapLocations, then initBeforeDeviceLocations, then queryLocList, which returns the day's
 * locally stored rows and starts a server request whose answer arrives in onApiResult. Both the
 * local rows and the merged server rows go through RemoveRepeatTask, which thins nearby points and
 * hands the result to the map. mHisLocList holds the current day's points and is read by playback,
 * the line checkbox and the task. It is replaced with a new list on each update rather than
 * changed in place.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.CalendarPopView;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CalendarView;
import com.brasavel.widget.ProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class HistoryLocActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        CalendarView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, MapInterface.HistoryInterface,
        PopupWindow.OnDismissListener, View.OnClickListener {
    /**
     * Milliseconds between playback steps. PlayRunnable reposts itself with this delay on
     * mPlayLocBtn.
     */
    private static final long PLAY_LOC_DELAY = 2000;
    @ViewInject(R.id.cb_line)
    private CheckBox                      mCbLine;
    @ViewInject(R.id.tv_location_mode)
    private TextView                      mTvLocation;
    @ViewInject(R.id.tv_adress)
    private TextView                      mTvAdress;
    @ViewInject(R.id.act_his_layout_content)
    private RelativeLayout                mContentLayout;
    @ViewInject(R.id.act_his_iv_play)
    private ImageView                     mPlayLocBtn;

    /**
     * Builds the day bounds sent to the database and the server, and parses record dates in
     * queryLocList.
     */
    private static final SimpleDateFormat YMDHMS        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    private List<HolderPositionDto>       mHisLocList;
    private CalendarPopView               mCalendarView;
    private MapInterface                  mMapView;
    /**
     * The selected day. It starts as the current moment in onCreate and changes only through an
     * accepted OnItemClick; onResume and reset reload whatever day it holds.
     */
    private Date                          mDate;
    private HolderBean                    mHolderBean;
    private PlayRunnable                  mPlayRunnbale;
    /**
     * Set once in onCreate. For gen2 devices the whole day is always fetched from the server, and
     * the server rows replace the list without being stored locally.
     */
    private Boolean                       isGen2;
    /**
     * The newest dedup task; a running task compares itself with this field to learn whether it
     * has been superseded.
     */
    private RemoveRepeatTask              mRemoveRepeatTask;
    /**
     * Arrow icons for the title, created on first use and then reused.
     */
    private Drawable                      topDrawable, botDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_his_loc, R.string.home_today, true);
        ViewUtils.inject(this);

        // The title starts with the arrow that shows the calendar is closed; onDismiss restores it
        // after each close.
        setTextViewTopDraRight();
        mTitleTv.setOnClickListener(this);
        // Moves the title into a centered horizontal wrapper so the text and its arrow stay
        // centered together. The wrapper is inserted at index 1 of the old parent using the
        // title's original params, so those params must be LinearLayout.LayoutParams or the cast
        // throws.
        LinearLayout titleP = new LinearLayout(this);

        ViewGroup oldP = (ViewGroup) mTitleTv.getParent();
        oldP.removeView(mTitleTv);
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mTitleTv.getLayoutParams();
        titleP.addView(mTitleTv, new LinearLayout.LayoutParams(-2, -1));
        titleP.setOrientation(LinearLayout.HORIZONTAL);
        titleP.setGravity(Gravity.CENTER);
        mTitleTv.setCompoundDrawablePadding(ScreenUtils.dpToPxInt(this, 5));
        oldP.addView(titleP, 1, llp);

        // The holder must be in the intent, since the next statement reads its device type.
        mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");

        /**
         * gen1和gen2 数据显示加载不同，所以在这里做区别
         */
        isGen2 = App.isGen2(mHolderBean.getDevicetype());
        mPlayRunnbale = new PlayRunnable();

        mCalendarView = new CalendarPopView(this, this);
        mCalendarView.setOnDismissListener(this);
        initMapView(savedInstanceState);
        // The saved line setting is restored before the listener is attached, so the restore does
        // not call onCheckedChanged and write the setting back.
        if (AppSetDB.isHisLine(this))
            mCbLine.setChecked(true);
        else
            mCbLine.setChecked(false);
        mCbLine.setOnCheckedChangeListener(this);
        // onResume runs right after onCreate and loads this day, so the first screen shows today.
        mDate = new Date();
    }

    private void initMapView(Bundle savedInstanceState) {
        /**
         * 地图初始化 和 UI初始化
         */
        mMapView = new GoogleMapView(this);
        // The map's lifecycle is forwarded from onResume, onPause and onDestroy. It is added at
        // index 0 so the other children of the content layout are drawn above it.
        mMapView.onMapCreate(savedInstanceState);
        mContentLayout.addView((View) mMapView, 0, new ViewGroup.LayoutParams(-1, -1));
        mMapView.requestLocation();
    }

    @Override
    protected void onResume() {
        mMapView.onMapResume();
        // The 60 here matches the -60 bound that OnItemClick enforces.
        mCalendarView.setLimit(60);
        super.onResume();
        // Reloads on every resume, so returning to the screen queries the database and the server
        // again.
        resetMapLocations(mDate);
    }

    @Override
    protected void onPause() {
        // Stops any pending playback step so no callback fires while the screen is paused.
        mPlayRunnbale.clearSelf();
        mMapView.onMapPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending dedup; onPostExecute also checks isFinishing before touching the
        // map.
        if (mRemoveRepeatTask != null) {
            mRemoveRepeatTask.cancel(true);
            mRemoveRepeatTask = null;
        }

        mMapView.onMapDestroy();
        super.onDestroy();
    }

    private void initBeforeDeviceLocations(HolderBean selectBean, Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        // queryLocList moves cal to the next day, which is safe because cal is a fresh instance.
        mHisLocList = queryLocList(selectBean, cal);
        // Local rows are drawn at once while the server request is still running, and the bottom
        // text shows the last row.
        if (mHisLocList.size() > 0) {
            removeRepeatAndDisplayLocations(mHisLocList);
            setBottomTextValue(mHisLocList.get(mHisLocList.size() - 1));
        } else {
            setBottomTextValue(null);
        }
    }

    // 去除重复的定位点并显示
    private void removeRepeatAndDisplayLocations(List<HolderPositionDto> list) {
        // Each call supersedes the previous task. Because the old task checks mRemoveRepeatTask in
        // both phases, its result is dropped even if the cancel comes too late.
        if (mRemoveRepeatTask != null) {
            mRemoveRepeatTask.cancel(true);
            mRemoveRepeatTask = null;
        }
        mRemoveRepeatTask = new RemoveRepeatTask();
        mRemoveRepeatTask.execute(list);
    }

    /**
     * Returns the day's local rows synchronously and fires an asynchronous server request for the
     * same day. With a holder and a logged-in user, a calendar at 14:30 gives the bounds 00:00:00
     * of that day and 00:00:00 of the next.
     */
    private List<HolderPositionDto> queryLocList(HolderBean selectBean, Calendar cal) {
        List<HolderPositionDto> list = null;
        if (selectBean == null) {
            // 设备判空
            list = new ArrayList<HolderPositionDto>();
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            String startTime = YMDHMS.format(cal.getTime());
            // Adding to DAY_OF_YEAR rolls the month and year over, so the last day of a year still
            // ends at the next midnight.
            cal.add(Calendar.DAY_OF_YEAR, 1);

            String endTime = YMDHMS.format(cal.getTime());
            list = DBAdapter.getPositionsByDate(this, selectBean.getHolderId(), startTime, endTime);
            // With no user no request is sent and no progress dialog is shown.
            User user = App.getUser(this);
            if (user != null) {
                // Requests the whole day when nothing is stored locally, and always for gen2.
                if (list.size() == 0 || isGen2) {
                    SWHttpApi.getHolderPositionList(this, user.getMobile(), selectBean.getHolderId(), startTime,
                            endTime, mHolderBean);
                } else {
                    // 只请求本地最后一条记录之后（多加10秒）的定位
                    try {
                        // Asks only for rows newer than the last local one. If the last row is at
                        // 08:15:00, the request starts at 08:15:10. When parsing fails, the raw
                        // stored string is sent as the start.
                        long time = YMDHMS.parse(list.get(list.size() - 1).getDate()).getTime();
                        time += 10000;
                        startTime = YMDHMS.format(new Date(time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        startTime = list.get(list.size() - 1).getDate();
                    }
                    SWHttpApi.getHolderPositionList(this, user.getMobile(), selectBean.getHolderId(), startTime,
                            endTime, mHolderBean);
                }
                // onApiResult dismisses this dialog on every result, whether it succeeds or fails.
                ProgressHUD.showProgress(this, R.string.home_getting_position);
            }
        }
        return list;

    }

    /**
     * 比较date与today的关系
     * 
     * @param date 要比较的日期
     * @return 如果 date 晚于今天 返回 1 、 同一天 返回 0 、 早于今天 返回相差天数的负值
     */
    private int compareToady(Date date) {
        Calendar today = GregorianCalendar.getInstance();
        Calendar dateCal = GregorianCalendar.getInstance();
        dateCal.setTimeInMillis(date.getTime());

        // Same calendar day, whatever the time of day.
        if (today.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
            // 同一日
            return 0;
        }

        // Any future day returns 1, however far ahead it is.
        if (today.get(Calendar.YEAR) < dateCal.get(Calendar.YEAR)
                || (today.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) && today
                        .get(Calendar.DAY_OF_YEAR) < dateCal.get(Calendar.DAY_OF_YEAR))) {
            return 1;
        }

        // Both sides are truncated to midnight, so the difference is a whole number of days.
        // Math.round absorbs a daylight-saving hour: 23 hours gives 0.958, which rounds to 1.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);

        long dayCount = Math.round((today.getTimeInMillis() - dateCal.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));

        return -(int) dayCount;
    }

    // 选择日期
    @Override
    public void OnItemClick(Date date) {
        // Accepts today and up to 59 days back; future days and days 60 or more in the past are
        // ignored silently.
        int compare = compareToady(date);
        if (compare < 1 && compare > -60) {
            if (CommonUtils.getNowDateYMD(date).equals(CommonUtils.getNowDateYMD(new Date()))) {
                setTitle(R.string.home_today);
            } else {
                setTitle(CommonUtils.getNowDateYMD(date));
            }
            mDate = date;
            resetMapLocations(date);
        }

    }

    private void resetMapLocations(Date date) {
        // Loads the day, then stops playback, rewinds to the first point, restores the play icon
        // and closes the calendar.
        initBeforeDeviceLocations(mHolderBean, date);
        mPlayRunnbale.index = 0;
        mPlayRunnbale.isPlay = false;
        mPlayLocBtn.removeCallbacks(mPlayRunnbale);
        mPlayLocBtn.setImageResource(R.drawable.history_play_icon);
        mCalendarView.dismiss();
    }

    // 播放历史 轨迹
    private void startPlayHis() {
        // With no points there is nothing to play, so the map is cleared.
        if (mHisLocList.size() == 0) {
            ToastUtil.show(this, R.string.home_return_position_empty);
            mMapView.clear();
            return;
        }
        // A finished run starts again from the first point.
        if (mPlayRunnbale.index >= mHisLocList.size()) {
            mPlayRunnbale.index = 0;
        }
        // The first step is shown at once, and later steps follow every PLAY_LOC_DELAY.
        mPlayRunnbale.run();
        mPlayLocBtn.setImageResource(R.drawable.history_pause_icon);
    }

    // 暂停播放
    private void pausePlayHis() {
        // reset reloads the day through resetMapLocations, which also sets the index to 0 and the
        // play icon, so the next play starts from the first point.
        mPlayRunnbale.reset();
        mPlayLocBtn.setImageResource(R.drawable.history_play_icon);
    }

    // 播放结束的回调
    private void resetPlayHis() {
        // Called by PlayRunnable when it passes the last point.
        mPlayRunnbale.reset();
    }

    // 是否显示轨迹图
    public boolean isHisLine() {
        return AppSetDB.isHisLine(this);
    }

    // 进度拖动
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Removes any pending step first so only one chain of steps runs, then shows the chosen
        // point at once. A progress at or past the list size leads to the finish branch of run.
        mPlayRunnbale.index = progress;
        mPlayLocBtn.removeCallbacks(mPlayRunnbale);
        mPlayRunnbale.run();
    }

    // 开始拖动
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // 停止拖动
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    @OnClick({ R.id.act_abs_tv_title, R.id.act_his_iv_play })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_abs_tv_title:
            // Toggles the calendar. The arrow flips up when it opens, and onDismiss flips it back.
            if (mCalendarView.isShowing()) {
                mCalendarView.dismiss();
            } else {
                mCalendarView.showAsDropDown(v);
                setTextViewBotDraRight();
            }
            break;
        case R.id.act_his_iv_play:
            // isPlay is true from the first run until reset or clearSelf.
            if (mPlayRunnbale.isPlay) {
                pausePlayHis();
            } else {
                startPlayHis();
            }
            break;
        default:
            break;
        }

    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so they are set once from its minimum
     * size when it is created.
     */
    private void setTextViewTopDraRight() {
        // 设置右侧Icon（确定导航中没有设置）：向下的箭头
        if (botDrawable == null) {
            botDrawable = getResources().getDrawable(R.drawable.home_title_arrow_icon);
            botDrawable.setBounds(0, 0, botDrawable.getMinimumWidth(), botDrawable.getMinimumHeight());
        }
        mTitleTv.setCompoundDrawables(null, null, botDrawable, null);
    }

    private void setTextViewBotDraRight() {
        // 设置右侧Icon（确定导航中没有设置）：向上的箭头
        if (topDrawable == null) {
            topDrawable = getResources().getDrawable(R.drawable.home_title_top_icon);
            topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        }
        mTitleTv.setCompoundDrawables(null, null, topDrawable, null);
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object obj) {
        // Dismissed first for every API type and outcome.
        ProgressHUD.dismissProgress(this);
        if (success) {
            switch (apiInt) {
            case GET_HOLDER_POSITION:
                List<HolderPositionDto> holderLocList = (List<HolderPositionDto>) result.getObject();

                // An empty server answer leaves the local points on screen; the map is cleared
                // only when there were none.
                if (holderLocList.size() == 0) {
                    if (mHisLocList.size() == 0) {
                        ToastUtil.show(this, R.string.home_return_position_empty);
                        mMapView.clear();
                        setBottomTextValue(null);
                    }
                } else {
                    int i = 0;
                    for (HolderPositionDto loc : holderLocList) {
                        // Server rows carry no holder id, so it is stamped on each row before they
                        // are stored and shown.
                        loc.setHolderID(mHolderBean.getHolderId());
                        if ("0".equals(loc.getLocationMode()))
                            ++i;
                    }
                    // For non-gen2 devices, new rows are stored and appended to a fresh copy,
                    // leaving untouched the list a running RemoveRepeatTask may be iterating. For
                    // gen2 the server rows, fetched for the whole day, replace the list.
                    if (!isGen2) {
                        // 存库
                        DBAdapter.addPositions(this, holderLocList);
                        mHisLocList = new ArrayList<HolderPositionDto>(mHisLocList);
                        mHisLocList.addAll(holderLocList);
                    } else {
                        mHisLocList = holderLocList;
                    }
                    // The merged list is thinned again, and the bottom text shows its last row.
                    removeRepeatAndDisplayLocations(mHisLocList);
                    setBottomTextValue(mHisLocList.get(mHisLocList.size() - 1));
                }
                break;
            default:
                break;
            }
        } else {
            switch (apiInt) {
            case GET_HOLDER_POSITION:
                // On failure the empty-result notice appears only when no local rows exist.
                if (mHisLocList != null && mHisLocList.size() == 0) {
                    ToastUtil.show(this, R.string.home_return_position_empty);
                    mMapView.clear();
                }
                break;
            default:
                break;
            }
        }
    }

    private void setBottomTextValue(HolderPositionDto positionDto) {
        if (positionDto != null) {
            mTvAdress.setText(positionDto.getAddress());
            String locationMode;
            // Mode "0" and "1" choose two labels; any other value gets the wifi label.
            if (positionDto.getLocationMode().equals("0")) {
                locationMode = getString(R.string.location_jqdw);
            } else if (positionDto.getLocationMode().equals("1")) {
                locationMode = getString(R.string.location_mhdw);
            } else {
                locationMode = getString(R.string.location_wifi);
            }
            // setTextView writes the record's date into the view, and the mode label is appended
            // after it.
            CommonUtils.setTextView(mTvLocation, positionDto.getDate(), this);
            mTvLocation.setText(mTvLocation.getText().toString() + " " + locationMode);
        } else {
            mTvAdress.setText(R.string.map_no_adress);
            mTvLocation.setText(R.string.map_no_battery);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setting is saved even with no points; the line is redrawn only when points exist.
        AppSetDB.setHisLine(this, isChecked);
        if (mHisLocList == null || mHisLocList.size() == 0) return;
        mMapView.setHistoryPositionsLine(mHisLocList, isChecked);

    }

    /**
     * index is the next point to show. Each run shows it, advances it and reposts itself. With 3
     * points, steps at 0, 2 and 4 seconds show points 0 to 2, and the step at 6 seconds resets and
     * shows the finish notice.
     */
    class PlayRunnable implements Runnable {
        int index;
        boolean isPlay;

        @Override
        public void run() {
            isPlay = true;
            if (index < mHisLocList.size()) {
                mMapView.setHistoryIndex(mHolderBean, index);
                setBottomTextValue(mHisLocList.get(index));
                index++;
                mPlayLocBtn.postDelayed(this, PLAY_LOC_DELAY);
            } else {
                resetPlayHis();
                ToastUtil.show(HistoryLocActivity.this, R.string.home_player_finish);
            }

        }

        public void reset() {
            mPlayLocBtn.removeCallbacks(this);
            isPlay = false;
            resetMapLocations(mDate);
        }

        /**
         * Stops and rewinds without reloading data, unlike reset, so it can run from onPause.
         */
        public void clearSelf() {
            mPlayLocBtn.removeCallbacks(this);
            isPlay = false;
            mPlayRunnbale.index = 0;
            mPlayRunnbale.isPlay = false;
            mPlayLocBtn.removeCallbacks(mPlayRunnbale);
            mPlayLocBtn.setImageResource(R.drawable.history_play_icon);
            mCalendarView.dismiss();
        }
    }

    @Override
    public void onClickPos(HolderPositionDto pos) {
        // A tapped map marker shows that point's details at the bottom.
        setBottomTextValue(pos);
    }

    @Override
    public void onDismiss() {
        setTextViewTopDraRight();
    }

    /**
     * Keeps the first point, every mode "0" point, and any other point more than 250 metres from
     * the last kept point. With kept A, a mode "1" point 100 m from A is dropped, one 300 m from A
     * is kept, and later points are measured from it.
     */
    class RemoveRepeatTask extends AsyncTask<List<HolderPositionDto>, Integer, List<HolderPositionDto>> {

        @Override
        protected List<HolderPositionDto> doInBackground(List<HolderPositionDto>... list) {
            List<HolderPositionDto> orignList = list[0];
            List<HolderPositionDto> newList = new ArrayList<HolderPositionDto>();
            HolderPositionDto tmp = null;
            LatLng latLng1, latLng2;
            for (HolderPositionDto loc : orignList) {

                // A superseded task stops early and returns null, which onPostExecute ignores.
                if (mRemoveRepeatTask != this) {
                    newList = null;
                    break;
                }
                if (tmp == null || "0".equals(loc.getLocationMode())) {
                    tmp = loc;
                    newList.add(loc);
                } else {
                    latLng1 = new LatLng(loc.getLatitude(), loc.getLongitude());

                    latLng2 = new LatLng(tmp.getLatitude(), tmp.getLongitude());

                    // 距上一个保留点超过250米才保留
                    if (getDistance(latLng1, latLng2) > 250) {
                        tmp = loc;
                        newList.add(loc);
                    }
                }

            }
            return newList;
        }

        @Override
        protected void onPostExecute(List<HolderPositionDto> holderPositionDtos) {
            // Applies the result only when this is still the newest task and the activity is not
            // finishing.
            if (!isFinishing() && mRemoveRepeatTask == this && holderPositionDtos != null) {
                mHisLocList = holderPositionDtos;
                mMapView.setHistoryPositions(mHolderBean, mHisLocList, isHisLine(), HistoryLocActivity.this);
            }
        }
    }

    /**
     * Returns the distance in metres: distanceBetween writes it into results[0] as a float, which
     * is widened to double.
     */
    public static double getDistance(LatLng latlng1, LatLng latlng2) {
        float[] results = new float[1];
        Location.distanceBetween(latlng1.latitude, latlng1.longitude, latlng2.latitude, latlng2.longitude, results);
        return results[0];
    }
}
