/*
 * Lets the admin of a holder choose one of five location-report frequencies and save it; other
 * users see the current choice read-only. onCreate shows the holder's cached frequency, then
 * fetches the holder detail, whose value replaces the cached one and is stored locally. Row clicks
 * change only mHolderDetailBean until Save sends it. Tracking on a device type other than
 * DEVICE_TYPE_CANDY2C first fetches a location code. Each reply in onApiResult starts the next
 * step: a set frequency leads to a holder-detail update, then to local storage and closing the
 * screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;

/**
 * Also implements View.OnClickListener, so the same onClick serves the Save button and the rows.
 */
public class LocationModeActivity extends BaseActivity implements BaseApi.Callback,
        View.OnClickListener {
    private User currentUser;
    private HolderBean currentHolder;
    /**
     * Null until the detail reply arrives; clicks are ignored while it is null.
     */
    private HolderDetailBean mHolderDetailBean;

    @ViewInject(R.id.iv_power_save)
    private ImageView ivPowerSave;

    @ViewInject(R.id.iv_frequency_nomal)
    private ImageView ivFrequencyNomal;
    @ViewInject(R.id.iv_frequency_quick)
    private ImageView ivFrequencyQuick;
    @ViewInject(R.id.iv_track)
    private ImageView ivTrank;
    @ViewInject(R.id.iv_high_power_save)
    private ImageView ivHighPowerSave;
    @ViewInject(R.id.tv_power_save)
    private TextView tvPowerSave;

    @ViewInject(R.id.tv_frequency_normal)
    private TextView tvFrequencyNomal;
    @ViewInject(R.id.tv_frequency_quick)
    private TextView tvFrequencyQuick;
    @ViewInject(R.id.tv_track)
    private TextView tvTrack;
    @ViewInject(R.id.tv_high_power_save)
    private TextView tvHighPowerSave;

    /**
     * Parallel lists: index i holds the label and check mark of frequency i, 0 to 4, the same
     * numbers used by setViewState and the row clicks.
     */
    private ArrayList<ImageView> ivList;
    private ArrayList<TextView> tvList;

    /**
     * Both must be non-zero before the detail request is sent.
     */
    private long holderId, monitorId;
    /**
     * Location code from the GET_LOCATION_CODE reply, placed at the front of the tracking SMS.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = (User) getIntent().getSerializableExtra(
                "current_user");
        if (currentUser == null) {
            App.exitToLogin(this);
        } else {
            currentHolder = (HolderBean) getIntent().getSerializableExtra(
                    "current_holder");
            if (currentHolder == null) {
                // Without a holder, the user is sent to the add-device screen instead.
                startActivity(new Intent(this, AddCapsuleActivity.class));
                finish();
                return;
            }

            // Only an admin gets the Save text button, with this activity as its listener.
            if (currentHolder.isAdmin()) {
                setContentViewWithRightText(R.layout.act_loc_mode,
                        R.string.set_frag_positioning_mode, R.string.save,
                        this, true);
            } else {
                setContentView(R.layout.act_loc_mode,
                        R.string.set_frag_positioning_mode, true);
            }

            ViewUtils.inject(this);
            initData();
            // Shows the cached frequency right away, so the screen is not blank while the detail
            // loads.
            setViewState(currentHolder.getFrequency());
            getHolderDetail();
        }

    }

    private void initData() {
        monitorId = currentHolder.getMonitorId();
        holderId = currentHolder.getHolderId();

        // The add order fixes the index-to-frequency mapping, and both lists must keep the same
        // order.
        tvList = new ArrayList<TextView>();
        tvList.add(tvPowerSave);
        tvList.add(tvFrequencyNomal);
        tvList.add(tvFrequencyQuick);
        tvList.add(tvTrack);
        tvList.add(tvHighPowerSave);

        ivList = new ArrayList<ImageView>();
        ivList.add(ivPowerSave);
        ivList.add(ivFrequencyNomal);
        ivList.add(ivFrequencyQuick);
        ivList.add(ivTrank);
        ivList.add(ivHighPowerSave);

    }

    private void getHolderDetail() {
        // With a zero id nothing is requested and no overlay appears, so mHolderDetailBean stays
        // null and every click is ignored.
        if (holderId != 0 && monitorId != 0) {
            SWHttpApi.getHolderDetail(this, monitorId, holderId);
            ProgressHUD.showProgress(this, R.string.get_capsule);
        }

    }

    /**
     * For example, tvTrack matches index 3, which colors that label and shows ivList index 3 while
     * hiding the other four marks; a view not in the list clears all five.
     */
    private void setViewSelect(View v) {
        for (int i = 0; i < tvList.size(); i++) {
            if (v.equals(tvList.get(i))) {
                tvList.get(i)
                        .setTextColor(getResources().getColor(R.color.main_color));
                ivList.get(i).setVisibility(View.VISIBLE);
            } else {
                tvList.get(i).setTextColor(
                        getResources().getColor(R.color.main_text_color));
                ivList.get(i).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Values outside 0 to 4 leave the views as they are.
     */
    private void setViewState(int frequency) {
        switch (frequency) {
            case 0:
                setViewSelect(tvPowerSave);
                break;
            case 1:
                setViewSelect(tvFrequencyNomal);
                break;
            case 2:
                setViewSelect(tvFrequencyQuick);
                break;
            case 3:
                setViewSelect(tvTrack);
                break;
            case 4:
                setViewSelect(tvHighPowerSave);
                break;
        }

    }

    @Override
    @OnClick({ R.id.ll_power_save,
            R.id.ll_frequency_normal, R.id.ll_frequency_quick, R.id.ll_track,
            R.id.ll_high_power_save })
    public void onClick(View v) {
        // Ignored until the detail has loaded, and always for non-admins. The Save button reaches
        // this method through the listener passed to setContentViewWithRightText, not through the
        // annotation.
        if (mHolderDetailBean == null || currentHolder == null
                || !currentHolder.isAdmin())
            return;
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                // Tracking (3) on a non-CANDY2C device first requests the location code; the
                // frequency is then sent from the GET_LOCATION_CODE reply.
                if (mHolderDetailBean.getFrequency() == 3
                        && !DeviceType.DEVICE_TYPE_CANDY2C.equals(currentHolder.getDevicetype())) {
                    SWHttpApi.getLocationCode(this, currentUser.getId());
                } else {
                    // 点击右边 提交频率
                    SWHttpApi.setFrequency(this, String.valueOf(holderId),
                            String.valueOf(monitorId),
                            mHolderDetailBean.getFrequency());
                }

                // The overlay stays until UPDATE_HOLDER_INFO succeeds or a request fails.
                ProgressHUD.showProgress(this, R.string.submiting);
                break;

            case R.id.ll_high_power_save: // 高省电
                // Rows change only the in-memory choice; nothing is sent until Save.
                mHolderDetailBean.setFrequency(4);
                setViewSelect(tvHighPowerSave);
                break;

            case R.id.ll_power_save: // 省电
                mHolderDetailBean.setFrequency(0);
                setViewSelect(tvPowerSave);
                break;

            case R.id.ll_frequency_normal: // 正常
                mHolderDetailBean.setFrequency(1);
                setViewSelect(tvFrequencyNomal);
                break;

            case R.id.ll_frequency_quick: // 快速
                mHolderDetailBean.setFrequency(2);
                setViewSelect(tvFrequencyQuick);
                break;

            case R.id.ll_track: // 追踪
                mHolderDetailBean.setFrequency(3);
                setViewSelect(tvTrack);
                break;
            default:
                break;
        }

    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt,
            ReturnBean<?> result, Object tag) {
        // On failure, the message depends on which request failed; both submit steps share one
        // text.
        if (!success) {
            switch (apiInt) {
                case GET_HOLDER_DETAIL:
                    ProgressHUD.dismissProgress(this, false,
                            R.string.progress_dialog_msg_failed_default);
                    break;
                case LOCATION_FREQ:
                    ProgressHUD.dismissProgress(this, false,
                            R.string.submit_failure);
                    break;

                case UPDATE_HOLDER_INFO:
                    ProgressHUD.dismissProgress(this, false,
                            R.string.submit_failure);
                    break;
                default:
                    ProgressHUD.dismissProgress(this, false,
                            R.string.progress_dialog_msg_failed_default);
                    break;
            }
        } else {
            switch (apiInt) {
                case GET_HOLDER_DETAIL:
                    // The server value overrides the cached one and is written locally, so other
                    // readers of the stored holder see it.
                    mHolderDetailBean = (HolderDetailBean) result.getObject();
                    currentHolder
                            .setFrequency(mHolderDetailBean.getFrequency());
                    DBAdapter.updateHolder(this, currentHolder);
                    setViewState(mHolderDetailBean.getFrequency());
                    ProgressHUD.dismissProgress(this);
                    break;
                case LOCATION_FREQ:
                    // Once the frequency is accepted, the holder detail is pushed next, and that
                    // reply closes the screen.
                    SWHttpApi.updateHolderDetail(this, mHolderDetailBean);
                    if (mHolderDetailBean.getFrequency() == 3
                            && !DeviceType.DEVICE_TYPE_CANDY2C.equals(currentHolder.getDevicetype())) {
                        // The device SIM gets an SMS of the code, a fixed command and the user's
                        // mobile; code 1234 with mobile 555 gives "1234,u_sms_tracking,555".
                        CommonUtils.sendSMS(mHolderDetailBean.getSim(), code
                                + ",u_sms_tracking," + currentUser.getMobile(),
                                mHolderDetailBean.getChannelSms(), "定位频率");
                    }
                    break;
                case UPDATE_HOLDER_INFO:
                    // The new frequency goes to the cached holder and the local database before
                    // the screen closes.
                    currentHolder
                            .setFrequency(mHolderDetailBean.getFrequency());
                    DBAdapter.updateHolder(this, currentHolder);
                    ProgressHUD.dismissProgress(this);
                    finish();
                    break;
                case GET_LOCATION_CODE:
                    // The frequency request is sent before code is stored; code is read only
                    // later, in the LOCATION_FREQ reply.
                    SWHttpApi.setFrequency(this, String.valueOf(holderId),
                            String.valueOf(monitorId),
                            mHolderDetailBean.getFrequency());
                    code = result.getObject().toString();
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
