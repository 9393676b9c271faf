/*
 * Creates a new zone or edits an existing one for a holder, where a zone is a map center, a
 * radius, a name and a weekly time window. onCreate reads a HolderBean and an optional
 * SecurityZoneBean from the intent. With no zone, an admin starts in edit mode with the default
 * window 08:00-18:00 on all days and the name dialog open; with a zone, the stored values are
 * shown read-only. While editing, the user changes the radius with the seek bar, the center
 * through address results from the map view, the name in EditZoneDialog, and the window in
 * SecurityZoneTimeSettingActivity, which returns its values through onActivityResult. The shared
 * fields mLocation, mRadius, isEdit and the time strings are read by saveSecurityZone when it
 * sends the zone through SWHttpApi, and onApiResult reports the outcome.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.Locale;

public class SecurityZoneSetActivity extends BaseActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener, MapInterface.AddressCallback {

    @ViewInject(R.id.sec_zone_layout_content)
    private RelativeLayout mContentLayout;
    @ViewInject(R.id.sec_zone_seekbar_radius)
    private SeekBar mSeekbar;
    @ViewInject(R.id.sec_zone_tv_name)
    private TextView mHomeName;
    @ViewInject(R.id.sec_zone_tv_right)
    private TextView mRightTv;
    @ViewInject(R.id.sec_zone_tv_address)
    private TextView mHomeAddressTv;
    @ViewInject(R.id.sec_zone_icon_home)
    private ImageView mHomeImg;
    @ViewInject(R.id.sec_zone_tv_click_to_edit)
    private TextView mClickToEditTv;
    @ViewInject(R.id.sec_zone_tv_click_to_edittime)
    private TextView mClickToEditTime;
    @ViewInject(R.id.sec_zone_tv_repeat_time)
    private TextView mRepeatTime;

    private MapInterface mMapView;
    /**
     * Holds (latitude, longitude) and stays null until a stored zone or a successful address
     * lookup gives a center; saving is refused while it is null.
     */
    private Pair<Double, Double> mLocation;
    /**
     * The radius is always the seek bar progress plus 200. 500 is only the value shown for a new
     * zone before the bar moves.
     */
    private int mRadius = 500;
    /**
     * Null means adding. After a successful save it is replaced by a bean that carries only the
     * returned barrier id, so the add or edit choice follows it.
     */
    private SecurityZoneBean mZone;
    /**
     * Changed only by setEditEnable. It gates the right button, the time row and the name row in
     * onClick.
     */
    private boolean isEdit;
    private EditZoneDialog mDialog;
    private HolderBean mHolder;
    private String start_endHours;
    private String startHours;
    private String endHours;
    /**
     * Seven '0'/'1' characters, one per day. Each index matches the same index in the day name
     * arrays.
     */
    private String weekTime;
    /**
     * Sent when the time screen is launched. onActivityResult switches on the result code and does
     * not check this value.
     */
    private int ZONE_SET_REQUEST_CODE = 105;

    public static final String EXTRA_HOLDER = "holder";
    public static final String EXTRA_ZONE = "zone";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder extra is required, because mHolder is dereferenced at once.
        mHolder = (HolderBean) getIntent().getSerializableExtra(EXTRA_HOLDER);
        // Only admins get the right title button, and its clicks go to this.onClick. Other users
        // get the plain layout.
        if (mHolder.isAdmin())
            setContentViewWithRightText(R.layout.act_set_security_zone,
                    R.string.add_security_setting, R.string.save, this, true);
        else
            setContentView(R.layout.act_set_security_zone,
                    R.string.add_security_setting, true);
        // Must run before initMapView and every other use of the injected views, which are null
        // until this call.
        ViewUtils.inject(this);
        initMapView(savedInstanceState);
        mDialog = new EditZoneDialog(this);
        mSeekbar.setOnSeekBarChangeListener(this);
        mZone = (SecurityZoneBean) getIntent().getSerializableExtra(EXTRA_ZONE);
        // Three cases: an admin adding a zone, any user viewing a stored zone, or a non-admin with
        // no zone. In the last case neither branch runs, so the time fields stay null and
        // mLocation stays unset.
        if (mHolder.isAdmin() && mZone == null) {
            setTitle(R.string.add_security_setting);
            setEditEnable(true);
            mDialog.show(mHomeName.getText().toString());
            start_endHours = "08:00-18:00";
            startHours = "08:00";
            endHours = "18:00";
            weekTime = "1111111";
            // Shows, for example, "08:00-18:00" followed by the short names of all seven days from
            // weektime2text.
            mRepeatTime.setText(start_endHours + weektime2text(weekTime));

        } else if (mZone != null) {
            setEditEnable(false);
            setTitle(R.string.security_setting);
            mHomeName.setText(mZone.getRailName());
            startHours = mZone.getStartHours();
            endHours = mZone.getEndHours();
            weekTime = mZone.getWeekTime();
            start_endHours = startHours + "-" + endHours;
            mRepeatTime.setText(start_endHours + weektime2text(weekTime));
            mHomeName.setText(mZone.getRailName());
            mHomeAddressTv.setText(mZone.getAddress());
            mHomeImg.setImageResource(mZone.isHome(this) ? R.drawable.icon_sec_zone_1
                    : R.drawable.icon_sec_zone_2);
            // The cast drops any fractional part of the stored radius.
            mRadius = (int) mZone.getRadius();
            mLocation = new Pair<Double, Double>(mZone.getLatitude(),
                    mZone.getLongitude());
            // Clamps the radius to 200..2000 so that it maps onto the bar. For example, 150
            // becomes 200 (progress 0) and 2500 becomes 2000 (progress 1800).
            if (mRadius < 200) {
                mRadius = 200;
            } else if (mRadius > 2000) {
                mRadius = 2000;
            }
            // This can fire onProgressChanged, which computes the same radius back from the
            // progress.
            mSeekbar.setProgress(mRadius - 200);
        }
        // Non-admins have their right button cleared, so they can never enter edit mode.
        if (mHolder.getIsAdmin() != HolderBean.IS_ADMIN)
            setTitleRightMode(0, 0, null);
        // The label is the radius followed by the unit string, for example "500" plus
        // R.string.mile.
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius,
                getString(R.string.mile)));

        HolderPositionDto positionDto = DBAdapter.getLastPosition(this,
                mHolder.getHolderId());
        // The last stored position centers the map only if its latitude is within -90..90 and its
        // longitude within -180..180. Otherwise a fresh location is requested.
        if (positionDto != null
                && !(positionDto.getLatitude() < -90 || positionDto
                        .getLatitude() > 90 || positionDto.getLongitude() < -180
                        || positionDto.getLongitude() > 180)) {
            mMapView.setDefaultCenter(positionDto.getLatitude(),
                    positionDto.getLongitude());
        } else {
            mMapView.requestLocation();
        }
    }

    private void initMapView(Bundle savedInstanceState) {
        mMapView = new GoogleMapView(this);
        mMapView.onMapCreate(savedInstanceState);
        mMapView.setAddressCallback(this);
        // Index 0 puts the full-size map behind the layout's other children.
        mContentLayout.addView((View) mMapView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        mMapView.onMapResume();
        super.onResume();
        // With no center yet, the zone is drawn with zero coordinates and a zero radius. This call
        // passes false for the last argument, while the calls made after user actions pass true.
        if (mLocation != null) {// 显示在地图上
            mMapView.showSecurityZone(mHolder, mLocation.first,
                    mLocation.second, mRadius, false);
        } else {
            mMapView.showSecurityZone(mHolder, 0.0, 0.0, 0.0, false);
        }
    }

    @Override
    protected void onPause() {
        mMapView.onMapPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onMapDestroy();
        super.onDestroy();
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Progress maps to radius by adding 200, for example progress 300 gives a radius of 500.
        mRadius = seekBar.getProgress() + 200;
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius,
                getString(R.string.mile)));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // When the drag ends, the circle is redrawn only if a center exists.
        mRadius = seekBar.getProgress() + 200;
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius,
                getString(R.string.mile)));
        if (mLocation != null)
            mMapView.showSecurityZone(mHolder, mLocation.first,
                    mLocation.second, mRadius, true);
    }

    /**
     * The annotation binds only the two rows. The right title button reaches this method through
     * the listener passed in onCreate.
     */
    @OnClick({ R.id.sec_zone_layout_home, R.id.sec_zone_layout_time })
    public void onClick(View v) {
        switch (v.getId()) {
        // In view mode the first tap only switches to edit mode, and a tap while editing saves.
        case R.id.act_abs_btn_right:
            if (isEdit) {
                saveSecurityZone();
            } else {
                setEditEnable(true);
            }
            break;
        case R.id.sec_zone_layout_time:
            if (isEdit) {
                // The current window is passed in. Save on that screen returns result code 106,
                // which is handled in onActivityResult.
                Intent intent = new Intent(this,
                        SecurityZoneTimeSettingActivity.class);
                intent.putExtra("startHours", startHours);
                intent.putExtra("endHours", endHours);
                intent.putExtra("weekTime", weekTime);
                startActivityForResult(intent, ZONE_SET_REQUEST_CODE);
            }
            break;
        case R.id.sec_zone_layout_home:
            if (isEdit) {
                mDialog.show(mHomeName.getText().toString());
            }
            break;
        }
    }

    private void saveSecurityZone() {
        // Only a missing center blocks the save. The name and address are taken from the text
        // views as they are.
        if (mLocation == null) {
            ToastUtil.show(this, R.string.secourity_please_set_location);
        } else {
            String name = mHomeName.getText().toString();
            String address = mHomeAddressTv.getText().toString();
            ProgressHUD.showProgress(this,
                    mZone != null ? R.string.secourity_edit : R.string.secourity_add);
            // A new zone is sent without a barrier id, and an edit sends the id of mZone.
            if (mZone == null) {
                /* 添加围栏 */
            	Log.i("test", "添加的坐标值,mLocation.first" + String.valueOf(mLocation.first) + 
            			"mLocation.second" + String.valueOf(mLocation.second));
                SWHttpApi.setSecurityZone(this, mHolder.getHolderId(), App
                        .getUser(this).getId(), mLocation.first,
                        mLocation.second, address, mRadius, name, weekTime,
                        startHours, endHours);
            } else {
            	/* 编辑围栏 */
            	Log.i("test", "添加的坐标值,mLocation.first" + String.valueOf(mLocation.first) + 
            			"mLocation.second" + String.valueOf(mLocation.second));
                SWHttpApi.editorSecurityZone(this, mHolder.getHolderId(), App
                        .getUser(this).getId(), mLocation.first,
                        mLocation.second, address, mRadius, name, weekTime,
                        startHours, endHours, mZone.getBarrierId());
            }
        }
    }

    /**
     * The progress shown here is dismissed in onGetAddress, whether the lookup succeeds or fails.
     */
    public void onGetAddressStart(double lat, double lon) {
        ProgressHUD.showProgress(this, R.string.message_jiexi_adress);
    }

    public void onGetAddress(double lat, double lon, boolean suc, String address) {
        // Results that arrive while the activity is finishing are ignored.
        if (!isFinishing()) {
            if (suc) {
                ProgressHUD.dismissProgress(this);
                // Only a successful lookup moves the center. A failure keeps the previous
                // location.
                mLocation = new Pair<Double, Double>(lat, lon);
                mHomeAddressTv.setText(address);
                mMapView.showSecurityZone(mHolder, mLocation.first,
                        mLocation.second, mRadius, true);
            } else {
                ProgressHUD.dismissProgress(this, false, R.string.adress_loading);
            }
        }
    }

    public void onApiResult(boolean success, String msg, ApiEnum apiInt,
            ReturnBean<?> result, Object tag) {
        if (success) {
            // The message is chosen from mZone before it is replaced below. The activity finishes
            // once the progress is dismissed.
            ProgressHUD.dismissProgress(this, true, mZone != null ? R.string.secourity_edit_succeed
                    : R.string.secourity_add_succeed,
                    new ProgressHUD.OnProgressDismissListener() {
                        @Override
                        public void onProgressDismiss(ProgressHUD dialog) {
                            SecurityZoneSetActivity.this.finish();
                        }
                    });
            mZone = new SecurityZoneBean();
            // The result object is cast to String and kept as the id of the saved zone.
            mZone.setBarrierId((String) result.getObject());
            setTitle(R.string.security_setting);
            setEditEnable(false);
        } else {
            ProgressHUD
                    .dismissProgress(this, false,
                            mZone != null ? R.string.secourity_edit_failure
                                    : R.string.secourity_add_failure);
        }
    }

    /**
     * The single place that switches edit mode. The button text, the hints, the seek bar and map
     * clicks all follow the flag.
     */
    private void setEditEnable(boolean able) {
        isEdit = able;
        setRightBtnText(able ? R.string.save : R.string.edit);
        mClickToEditTv.setVisibility(able ? View.VISIBLE : View.GONE);
        mClickToEditTime.setVisibility(!able ? View.GONE : View.VISIBLE);
        mSeekbar.setEnabled(able);
        mMapView.setMapClickAble(able);
    }

    /**
     * Name editor with three preset names and a clear icon. On confirm it writes the name and icon
     * back into the activity's views.
     */
    private class EditZoneDialog extends Dialog implements View.OnClickListener,
            TextWatcher {

        private EditText mInput;
        private ImageView mClearIv;

        public EditZoneDialog(Context context) {
            super(context, R.style.SW_Dialog);
            setContentView(R.layout.dialog_edit_sec_zone);
            mInput = (EditText) findViewById(R.id.dialog_edit_zone_edt_name);
            mClearIv = (ImageView) findViewById(R.id.dialog_edit_zone_iv_clear);
            findViewById(R.id.dialog_edit_zone_btn_home1).setOnClickListener(
                    this);
            findViewById(R.id.dialog_edit_zone_btn_home2).setOnClickListener(
                    this);
            findViewById(R.id.dialog_edit_zone_btn_home3).setOnClickListener(
                    this);
            findViewById(R.id.btn_alert_left).setOnClickListener(this);
            findViewById(R.id.btn_alert_right).setOnClickListener(this);
            mInput.addTextChangedListener(this);
            mClearIv.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.btn_alert_right:
                String name = mInput.getText().toString();
                // An empty name shows a hint and leaves the dialog open.
                if (StringUtil.isEmpty(name)) {
                    ToastUtil.show(getContext(),
                            R.string.securityzone_hint_name);
                    break;
                }
                mHomeName.setText(name);
                // The icon is chosen from the typed name with the same isHome check used for
                // stored zones.
                mHomeImg.setImageResource(SecurityZoneBean.isHome(getContext(),
                        name) ? R.drawable.icon_sec_zone_1
                        : R.drawable.icon_sec_zone_2);
            // A valid confirm has no break, so it falls through here and the dialog is dismissed
            // too.
            case R.id.btn_alert_left:
                dismiss();
                break;
            case R.id.dialog_edit_zone_btn_home1:
                mInput.setText(getString(R.string.sec_home));
                // Moves the cursor to the end of the preset text.
                mInput.setSelection(mInput.getText().length());
                break;
            case R.id.dialog_edit_zone_btn_home2:
                mInput.setText(getString(R.string.sec_school));
                mInput.setSelection(mInput.getText().length());
                break;
            case R.id.dialog_edit_zone_btn_home3:
                mInput.setText(getString(R.string.sec_exclass));
                mInput.setSelection(mInput.getText().length());
                break;
            case R.id.dialog_edit_zone_iv_clear:
                mInput.setText("");
                mInput.setSelection(0);
                break;
            }
        }

        public void show(String name) {
            // The text is set before the dialog shows, so the clear icon already matches the name.
            mInput.setText(name);
            super.show();
            try {
                mInput.setSelection(mInput.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon shows only while there is text.
            if (s != null && s.length() > 0) {
                mClearIv.setVisibility(View.VISIBLE);
            } else {
                mClearIv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code. 0, which is the Activity.RESULT_CANCELED value, is ignored;
        // 106 carries the three time extras.
        switch (resultCode) {
        case 0:
            break;
        case 106:
            startHours = data.getStringExtra("startHours");
            endHours = data.getStringExtra("endHours");
            weekTime = data.getStringExtra("weekTime");
            String back_start_endHours = startHours + "-" + endHours;
            start_endHours = back_start_endHours;
            mRepeatTime.setText(start_endHours + weektime2text(weekTime));
            break;

        }
    }

    /**
     * Returns "" for "0000000". Otherwise it returns " , " followed by each selected short day
     * name plus a space, taking the names by index from the field weekTime. For example, "1000001"
     * gives " , " + names[0] + " " + names[6] + " ".
     */
    private String weektime2text(String week) {
        String text;
        if (!week.equals("0000000")) {
            String[] array = getResources().getStringArray(R.array.week_days_short);
            StringBuffer sb = new StringBuffer(" , ");
            char[] arr = weekTime.toCharArray();
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == '1') {
                    sb.append(array[i] + " ");
                }
            }
            text = sb.toString();
        } else {
            text = "";
        }

        return text;

    }
}
