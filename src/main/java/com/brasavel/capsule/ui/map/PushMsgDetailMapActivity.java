/*
 * Shows on a map where a holder was when a push message arrived, together with the message time
 * and a title and text that depend on the message type. onCreate embeds a GoogleMapView as the
 * bottom child of the map container and forwards the lifecycle calls to it, and initData builds a
 * HolderPositionDto from the message passed in the intent. showPosistion is called from both
 * onResume and onMapReady, each time only when the position and the holder record exist. A missing
 * address is resolved asynchronously and comes back through onGetAddress, which reruns initData.
 */
package com.brasavel.capsule.ui.map;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.StringUtil;

public class PushMsgDetailMapActivity extends BaseActivity implements
        MapInterface.OnMapReadyListener, MapInterface.AddressCallback {

    private HolderPositionDto positionDto;
    private HolderBean holderBean;
    private PushMessageData messageData;
    /**
     * All map calls go through this interface; the same object is also added to the layout as a
     * View.
     */
    private MapInterface mMapView;

    @ViewInject(R.id.tv_timer_info)
    private TextView tvTime;
    @ViewInject(R.id.tv_remind_Info)
    private TextView tvRemid;
    @ViewInject(R.id.ll_mapview)
    private RelativeLayout mapContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_push_msg_detail_map, R.string.position_info, true);
        ViewUtils.inject(this);
        mMapView = new GoogleMapView(this);
        // Saved map state is handed over before the listener is set and the view is attached.
        mMapView.onMapCreate(savedInstanceState);
        mMapView.setOnMapReadyListener(this);
        // Index 0 puts the map beneath the container's other children, and -1 fills the parent in
        // both directions.
        mapContent.addView((View) mMapView, 0, new ViewGroup.LayoutParams(-1, -1));
        // Must run after the map exists, because initData may call getAddressAsync on it.
        initData();
        Extras.NEED_REFRESH = false;
    }

    private void initData() {
        // The key matches MessageFrag.EXTRA_MESSAGE_DATA.
        messageData = (PushMessageData) getIntent().getSerializableExtra(
                "messagedata");
        if (messageData == null) {
            // Without a message, positionDto and holderBean stay null, so neither onResume nor
            // onMapReady draws anything.
            finish();
        } else {
            // A null holder record leaves the map without a marker, because both drawing paths
            // require it.
            holderBean = DBAdapter.getHolderById(this, messageData.getHolderId());
            // Each call builds a new object, so a rerun from onGetAddress replaces the one that
            // the drawing paths use.
            positionDto = new HolderPositionDto();
            positionDto.setAddress(messageData.getAddress());
            // Missing or unparsable coordinates fall back to 0.0.
            positionDto.setLatitude(StringUtil.toDouble(messageData.getLatitude(), 0.0));
            positionDto.setLongitude(StringUtil.toDouble(messageData.getLongitude(), 0.0));
            // The address is looked up only when the message has none. The result is written into
            // the message and shown through this method again.
            if (StringUtil.isEmpty(positionDto.getAddress())) {
                mMapView.getAddressAsync(positionDto.getLatitude(), positionDto.getLongitude(),
                        PushMsgDetailMapActivity.this);
            }

            // Message type codes sent by the push server
            switch (messageData.getType()) {
                // Types 12 and 15 share one title; a type not listed here leaves the title and
                // both texts unchanged.
                case 12:
                case 15:
                    setTitle(getResources().getString(R.string.location_update));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;
                case 14:
                    setTitle(getResources().getString(R.string.sos_help));
                    tvTime.setText(messageData.getDate());
                    // For SOS the reminder text comes first, with the address on the next line.
                    tvRemid.setText(Html.fromHtml(getString(R.string.sos_remide))
                            + "\n" + messageData.getAddress());
                    break;
                case 17:
                    setTitle(getResources().getString(R.string.message_type_elect));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;
                case 24:
                    setTitle(getResources().getString(R.string.set_frag_motor_pattern));
                    tvTime.setText(messageData.getDate());
                    // Types 24 and 20 show the message body followed by a location suffix instead
                    // of the address.
                    tvRemid.setText(messageData.getMsg() + getResources().getString(R.string.location_suffix));
                    break;
                case 20:
                    setTitle(getResources().getString(R.string.notification_static_switch));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getMsg() + getResources().getString(R.string.location_suffix));
                    break;
                case 25:
                    setTitle(getResources().getString(R.string.call_location_title));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;
                case 26:
                    setTitle(getResources().getString(R.string.power_off_location_title));
                    tvTime.setText(messageData.getDate());
                    tvRemid.setText(messageData.getAddress());
                    break;

            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The map's state is stored before the activity's own state is saved.
        mMapView.onMapSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        mMapView.onMapPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onMapResume();
        super.onResume();
        if (positionDto != null && holderBean != null) {
            // Covers a return to the screen after the map is already ready, when onMapReady will
            // not fire again.
            mMapView.showPosistion(holderBean, positionDto);
        }
    }

    @Override
    protected void onDestroy() {
        // The map is destroyed before the activity finishes tearing down.
        mMapView.onMapDestroy();
        super.onDestroy();
    }

    @Override
    public void onGetAddressStart(double lat, double lon) {

    }

    @Override
    public void onGetAddress(double lat, double lon, boolean suc, String address) {
        // Replies that arrive after the activity has started finishing are ignored.
        if (!isFinishing()) {
            if (positionDto != null) {
                // The address is stored even when the lookup failed, so it may be empty.
                positionDto.setAddress(address);
            }
            // Only a successful, non-empty address triggers the rerun; on that second pass the
            // message already has an address, so no new lookup is started.
            if (suc && !StringUtil.isEmpty(address)) {
                messageData.setAddress(address);
                initData();
            }
        }

    }

    @Override
    public void onMapReady() {
        // This can fire before or after onResume, so both paths draw, each guarded by the same
        // null checks.
        if (!isFinishing() && positionDto != null && holderBean != null) {
            mMapView.showPosistion(holderBean, positionDto);
        }
    }

}
