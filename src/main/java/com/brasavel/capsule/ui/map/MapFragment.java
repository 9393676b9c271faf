/*
 * Shows a device holder's last known position on an embedded Google map, together with battery
 * level, address and location mode, in either a compact thumbnail layout or a full layout. Callers
 * push data in through refreshHolderInfo and refreshPosition, which set currentHolder and
 * lastPosition and then call lazyLoad; lazyLoad draws only once the view exists and the fragment
 * is visible. Tapping refresh sends a server request whose reply arrives in onApiResult through
 * mCallback; on success it stores a timestamp under "last_location_time_<holderId>" and shows a
 * spinner until a new position arrives or a 60-second timeout fires. The stored timestamp lets a
 * spinner resume with its remaining time after the fragment is hidden and shown again.
 */
package com.brasavel.capsule.ui.map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainContentFrag;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ReservoirUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MapFragment extends LazyFragment implements MainContentFrag.IRefresh,
		MapInterface.OnMapReadyListener {
	private static final String TAG = MapFragment.class.getSimpleName();

	private static final SimpleDateFormat YMDHMS = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * Filled in by ViewUtils.inject in onCreateView; none of these views exist before then.
	 */
	@ViewInject(R.id.act_map_layout_content)
	private FrameLayout mapContentFrame;
	@ViewInject(R.id.ivLocation)
	private ImageView ivLocation;
	@ViewInject(R.id.ivRefLocation)
	private ImageView ivRefLocation;
	@ViewInject(R.id.tv_address)
	private TextView tvCurrentAddress;
	@ViewInject(R.id.tv_location_mode)
	private TextView tvLocMode;
	@ViewInject(R.id.act_map_tv_lbs_explain)
	private TextView tvLBSExplain;
	@ViewInject(R.id.ll_battery)
	private LinearLayout batteryLinear;
	@ViewInject(R.id.tv_battery)
	private TextView tvBattery;
	@ViewInject(R.id.iv_battery)
	private ImageView ivBattery;
	@ViewInject(R.id.ivCall)
	private ImageView ivCall;
	@ViewInject(R.id.act_map_btn_maptype)
	private ImageView ivMapLayers;
	@ViewInject(R.id.pbRefLocation)
	private ProgressBar pbRefLocation;
	@ViewInject(R.id.pbLocation)
	private ProgressBar pbLocation;
	@ViewInject(R.id.maskingLayer)
	View maskingLayer;

	private Context mContext;
	private MapInterface mMapView;

	private View mRootView;
	private HolderBean currentHolder;
	private User currentUser;
	private HolderPositionDto lastPosition;
	/**
	 * Only applied to the map in onCreateView, so it must be set before the view is created to
	 * take effect.
	 */
	private MapInterface.MapOnClickListener listener;
	private BaseApi.SampleCallback mCallback;
	private boolean thumbnailFlag = false;
	public boolean isPrepared;

	/**
	 * Accepted when no holder is selected, the position is null, or it belongs to the current
	 * holder; positions for any other holder are ignored. A new position ends the pending spinner
	 * and clears its stored timestamp.
	 */
	@Override
	public void refreshPosition(HolderPositionDto position) {
		if (currentHolder == null || position == null
				|| currentHolder.getHolderId() == position.getHolderID()) {
			stopLocAnimation();
			lastPosition = position;
			lazyLoad();
		}
	}

	@Override
	public void refreshHolderInfo(HolderBean holder) {
		currentHolder = holder;
		stopLocAnimation();
		if (currentHolder == null) {
			lastPosition = null;
		} else {
			// Falls back to the position cached in the local database so the map has something to
			// show before any push arrives.
			lastPosition = DBAdapter.getLastPosition(mContext,
					currentHolder.getHolderId());
		}

		lazyLoad();
	}

	public static MapFragment newInstance(HolderBean holder, User user,
			boolean isThumbnail) {
		MapFragment f = new MapFragment();
		Bundle b = new Bundle();
		b.putSerializable("current_user", user);
		b.putSerializable("current_holder", holder);
		// These keys are read back in onCreate; onCreate casts them, so the arguments bundle must
		// come from here.
		b.putBoolean(EXTRAS_THUMBNAIL_FLAG, isThumbnail);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mContext = getActivity();
		currentUser = (User) bundle.getSerializable("current_user");
		currentHolder = (HolderBean) bundle.getSerializable("current_holder");
		thumbnailFlag = bundle.getBoolean(EXTRAS_THUMBNAIL_FLAG);
		// Forwards server replies to this fragment's public onApiResult.
		mCallback = new BaseApi.SampleCallback() {
			@Override
			public void onApiResult(boolean success, String ret,
					ApiEnum apiInt, ReturnBean<?> bean, Object obj) {
				MapFragment.this.onApiResult(success, ret, apiInt, bean, obj);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.frag_map, null);
		ViewUtils.inject(this, mRootView);
		// 创建Map
		mMapView = new GoogleMapView(mContext);
		mMapView.onMapCreate(savedInstanceState);
		mMapView.setOnMapReadyListener(this);
		if (listener != null) {
			mMapView.setMapClickAble(true);
			mMapView.setMapOnClickListener(listener);
		}
		// 添加Map
		mapContentFrame.addView((View) mMapView, 0);
		initView();
		if (currentHolder != null) {
			lastPosition = DBAdapter.getLastPosition(mContext,
					currentHolder.getHolderId());
		}
		// Set only after views and the cached position are ready, so earlier lazyLoad calls return
		// without touching null views.
		isPrepared = true;
		lazyLoad();
		return mRootView;
	}

	private void initView() {
		tvLocMode.setVisibility(View.GONE);
		tvLBSExplain.setVisibility(View.GONE);
		if (thumbnailFlag) {
			ivMapLayers.setVisibility(View.GONE);
			batteryLinear.setVisibility(View.VISIBLE);
			ivCall.setVisibility(View.GONE);
			ivRefLocation.setVisibility(View.GONE);
			ivLocation.setImageResource(R.drawable.icon_location_small);
			maskingLayer.setBackgroundResource(R.drawable.bg_main_map_block);
		} else {
			ivMapLayers.setVisibility(View.VISIBLE);
			batteryLinear.setVisibility(View.VISIBLE);
			ivCall.setVisibility(View.VISIBLE);
			ivRefLocation.setVisibility(View.VISIBLE);
			ivLocation.setImageResource(R.drawable.icon_location);
			maskingLayer.setBackgroundResource(R.drawable.bg_location);
		}
		if (currentHolder != null
				&& DeviceType.DEVICE_TYPE_CANDY1.equals(currentHolder.getDevicetype())) {
			ivCall.setVisibility(View.GONE);
		}

	}

	public void setMapOnClickListener(MapInterface.MapOnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();
		mMapView.onMapStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onMapResume();
	}

	@Override
	public void onPause() {
		LogUtils.e(TAG + "->onPause");
		super.onPause();
		mMapView.onMapPause();
		// Stops the timeout while paused; the stored timestamp stays, so the next lazyLoad
		// restarts the spinner with whatever time remains.
		mRootView.removeCallbacks(locationTimeout);
	}

	@Override
	public void onStop() {
		super.onStop();
		mMapView.onMapStop();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onMapLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onMapSaveInstanceState(outState);
		}
	}

	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible) {
			return;
		}
		// The spinner is restored before drawing the position.
		needLocaAnim();
		viewPosistion();
	}

	@Override
	public void onMapReady() {
		// The map may finish loading after lazyLoad has already run, so the position is drawn
		// again here; the spinner is left alone.
		if (isPrepared && isVisible) {
			viewPosistion();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mRootView != null) {
			mRootView.removeCallbacks(locationTimeout);
			ViewGroup vg = (ViewGroup) mRootView.getParent();
			if (vg != null) {
				vg.removeView(mRootView);
			}
		}
		ProgressHUD.dismissProgress(mContext);
		if (mMapView != null) {
			mMapView.onMapDestroy();
			mapContentFrame.removeView((View) mMapView);
			mMapView = null;
		}
	}

	private void initData(HolderPositionDto item) {
		/* 电量 */
		if (item.getElectric() <= 0) {
			ivBattery.setImageLevel(0);
			tvBattery.setText("");
		} else {
			// Rounds the percentage up to fifths and caps at 5: 45 gives 2 + 1 = 3, 40 gives 2,
			// 130 gives 7 which becomes 5; the text still shows the raw value, such as "45%".
			int i = item.getElectric() % 20 == 0 ? (item.getElectric() / 20)
					: (item.getElectric() / 20 + 1);
			i = i > 5 ? 5 : i;
			ivBattery.setImageLevel(i);
			tvBattery.setText(item.getElectric() + "%");
		}
		/* 地址 */
		tvCurrentAddress.setText(item.getAddress());
		/* 定位状态 */
		if (!thumbnailFlag) {
			tvLocMode.setVisibility(View.VISIBLE);
			String locationModeText = null;
			// "0" and "1" pick the two named modes, and only "1" shows the explanatory label;
			// every other value is shown as the Wi-Fi mode.
			switch (item.getLocationMode()) {
			case "0":
				locationModeText = mContext
						.getString(R.string.location_jqdw);
				tvLBSExplain.setVisibility(View.GONE);
				break;
			case "1":
				locationModeText = mContext
						.getString(R.string.location_mhdw);
				tvLBSExplain.setVisibility(View.VISIBLE);
				break;
			default:
				locationModeText = mContext
						.getString(R.string.location_wifi);
				tvLBSExplain.setVisibility(View.GONE);
				break;
			}
			mLoactionText = CommonUtils.time2Date(
					CommonUtils.getDateLong(item.getDate()),
					"yyyy-MM-dd HH:mm");
			tvLocMode.setText(mLoactionText + " " + locationModeText);
		}
	}

	private String mLoactionText;

	/**
	 * 显示位置
	 */
	private void viewPosistion() {
		if (currentHolder == null) {
			viewNoPostion();
			return;
		}
		// 有无历史位置
		if (lastPosition != null) {
			// Latitude and longitude both 0 are treated as no fix rather than a real point.
			if (lastPosition.getLatitude() == 0
					&& lastPosition.getLongitude() == 0) {
				viewNoPostion();
			} else {
				if (thumbnailFlag) {
					// The thumbnail draws the marker without the accuracy radius circle.
					mMapView.showPosistionWithoutRadius(currentHolder,
							lastPosition);
				} else {
					mMapView.showPosistion(currentHolder, lastPosition);
				}
				initData(lastPosition);
			}
		} else {
			viewNoPostion();
		}

	}

	private void viewNoPostion() {
		// Clears any old marker before asking the map for a location, so a holder change never
		// leaves the previous holder's marker behind.
		mMapView.clear();
		mMapView.requestLocation();
		tvCurrentAddress.setText(R.string.map_no_adress);
		tvLocMode.setText(R.string.map_no_battery);
		tvLBSExplain.setVisibility(View.GONE);
	}

	/**
	 * 唤醒加载动画
	 */
	private void needLocaAnim() {
		if (currentHolder == null) {
			return;
		}
		// With no stored time the default is now, giving an offset of 0 and no spinner; a time 20
		// seconds old gives 20000 and a spinner that times out after 40000 more.
		String key = "last_location_time_" + currentHolder.getHolderId();
		long now = System.currentTimeMillis();
		long lastLocationTime = ReservoirUtils.getInstance().get(key,
				long.class, now);
		long offet = now - lastLocationTime;
		if (offet > 0 && offet < LOCATION_TIMEOUT_MILLIS) {
			startLocaAnimation(offet);
		}
	}

	/**
	 * 开启加载动画
	 */
	private void startLocaAnimation(long offet) {
		if (currentHolder == null) {
			return;
		}
		// Remaining wait: with offet = 0 (a fresh request) this is the full 60000 ms.
		long timeOutOffet = LOCATION_TIMEOUT_MILLIS - offet;
		LogUtils.e("定位超时时间:" + (timeOutOffet / 1000) + "(秒)");
		if (thumbnailFlag) {
			// Sizes the spinner to the icon it temporarily replaces, once the icon has been laid out.
			if (ivLocation.getWidth() > 0 && ivLocation.getHeight() > 0) {
				ViewGroup.LayoutParams params = pbLocation.getLayoutParams();
				params.width = ivLocation.getWidth();
				params.height = ivLocation.getHeight();
				pbLocation.setLayoutParams(params);
			}
			ivLocation.setVisibility(View.GONE);
			pbLocation.setVisibility(View.VISIBLE);
			mRootView.postDelayed(locationTimeout, timeOutOffet);
		} else {
			ivRefLocation.setVisibility(View.GONE);
			pbRefLocation.setVisibility(View.VISIBLE);
			mRootView.postDelayed(locationTimeout, timeOutOffet);
		}
	}

	/**
	 * Deleting the key keeps a later lazyLoad from restarting the spinner for a request already
	 * answered or timed out.
	 */
	private void stopLocAnimation() {
		if (mRootView != null) {
			mRootView.removeCallbacks(locationTimeout);
		}
		if (currentHolder != null) {
			String key = "last_location_time_" + currentHolder.getHolderId();
			ReservoirUtils.getInstance().delete(key);
		}

		if (thumbnailFlag) {
			ivLocation.setVisibility(View.VISIBLE);
			pbLocation.setVisibility(View.GONE);
		} else {
			ivRefLocation.setVisibility(View.VISIBLE);
			pbRefLocation.setVisibility(View.GONE);
		}
	}

	private int LOCATION_TIMEOUT_MILLIS = 60000;
	private Runnable locationTimeout = new Runnable() {

		@Override
		public void run() {
			// With no holder selected the timeout does nothing, leaving the spinner as it is.
			if (currentHolder != null) {
				stopLocAnimation();
				ToastUtil.show(mContext, R.string.location_timeout);
			}
		}
	};

	/**
	 * Bound to these four views by the xUtils injection in onCreateView.
	 */
	@OnClick({ R.id.ivCall, R.id.ivRefLocation, R.id.ivLocation,
			R.id.act_map_btn_maptype })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCall:
			if (currentHolder == null) {
				App.showAddCapsule(mContext);
				break;
			}
			String sim = currentHolder.getSim();
			if (TextUtils.isEmpty(sim)) {
				ToastUtil.show(App.appContext,
						getString(R.string.home_no_phone));
			} else {
				// ACTION_CALL places the call directly instead of opening the dialer.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + sim));
				startActivity(phoneIntent);
			}
			break;
		case R.id.act_map_btn_maptype:
			// Toggles between satellite and normal maps, and the button icon changes with the map
			// type.
			if (mMapView.isSatelliteMap()) {
				ivMapLayers.setImageResource(R.drawable.map_icon_layer_normal);
				mMapView.setMapType(false);
			} else {
				ivMapLayers.setImageResource(R.drawable.map_icon_layer_weixin);
				mMapView.setMapType(true);
			}
			break;
		case R.id.ivRefLocation:
			if (currentHolder == null) {
				App.showAddCapsule(mContext);
				break;
			}
			refreshHolderLocation();
			break;
		case R.id.ivLocation:
			if (currentHolder == null) {
				App.showAddCapsule(mContext);
				break;
			}
			// In the thumbnail the location icon refreshes the position; in the full layout it
			// opens navigation to the last known position, or does nothing when there is none.
			if (thumbnailFlag) {
				refreshHolderLocation();
			} else if (lastPosition != null) {
				new NavigationDialog(getActivity(), lastPosition).show();
			}

			break;
		default:
			break;
		}
	}

	private void refreshHolderLocation() {
		// Holders that pass App.isGen2 are asked over the server; others need a SIM, because the
		// location code fetched here is later sent to that number by SMS. Without a current user
		// no request is made.
		if (App.isGen2(currentHolder.getDevicetype())) {
			if (currentUser != null) {
				SWHttpApi.getBaby2LastLoc(mCallback, currentUser.getId(),
						currentHolder.getHolderId());
			}
		} else {
			if (TextUtils.isEmpty(currentHolder.getSim())) {
				ToastUtil.show(mContext, getString(R.string.home_no_phone));
			} else {
				if (currentUser != null) {
					SWHttpApi.getLocationCode(mCallback, currentUser.getId());
				}
			}
		}
	}

	public void onApiResult(boolean success, String ret, ApiEnum apiInt,
			ReturnBean<?> bean, Object obj) {
		if (success) {
			ProgressHUD.dismissProgress(mContext);
			switch (apiInt) {
			case GET_LOCATION_CODE:
				String lc = (String) bean.getObject();
				if (currentUser == null || currentHolder == null) {
					App.showAddCapsule(mContext);
				} else {
					// The SMS body is the server's location code, the literal ",u_sms_nowpos," and
					// the signed-in user's mobile number passed through respaceJtoA.
					String message = lc
							+ ",u_sms_nowpos,"
							+ CommonUtils.respaceJtoA(App
									.getUser(mContext).getMobile());
					CommonUtils.sendSmsAuto(mContext,
							currentHolder.getSim(), message,
							currentHolder.getChannelSms(), "定位");
					ToastUtil.show(mContext, R.string.location_message_secend);
					// Recording the request time is what lets needLocaAnim resume the spinner;
					// startLocaAnimation(0) then starts the full 60-second wait.
					ReservoirUtils.getInstance().putAsync(
							"last_location_time_"
									+ currentHolder.getHolderId(),
							System.currentTimeMillis());
					startLocaAnimation(0);
				}
				break;
			case BABY2_GET_LAST_LOC:
				if (currentUser == null || currentHolder == null) {
					App.showAddCapsule(mContext);
				} else {
					ToastUtil.show(mContext, R.string.location_message_secend);
					ReservoirUtils.getInstance().putAsync(
							"last_location_time_"
									+ currentHolder.getHolderId(),
							System.currentTimeMillis());
					startLocaAnimation(0);
				}
				break;
			default:
				break;
			}
		} else {
			// A null bean means no usable reply; code "40102" means the token is no longer valid
			// and sends the user back to login; otherwise the server's message is shown if there
			// is one.
			if (bean == null) {
				ToastUtil.show(mContext, getResources().getString(
						R.string.unknown_network_error));
			} else if ("40102".equals(bean.getCode())) {
				ToastUtil.show(mContext,
						getResources().getString(R.string.invalid_token));
				App.exitToLogin(getActivity());
			} else if (bean.getMessage() != null) {
				ToastUtil.show(mContext, bean.getMessage());
			}
		}

	}

	public static final String EXTRAS_THUMBNAIL_FLAG = "is_thumbnail";
}
