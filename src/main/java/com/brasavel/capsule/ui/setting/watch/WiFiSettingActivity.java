/*
 * Lets the user manage the WiFi networks stored on the server for one holder, and pick new ones
 * from a local WiFi scan. onCreate requests the holder's saved list through SWHttpApi, and
 * onApiResult stores it in savedWifiInfoList. Tapping the search icon runs one scan; WIFIReceiver
 * turns the results into scanWifiInfoList and then stops the search again. updateWifiList merges
 * both lists into wifiInfoList, which backs the adapter with saved entries first. Item taps open
 * WiFiSettingDialog to add or edit, long taps on saved entries open DeleteDialog, and each server
 * reply comes back through onApiResult and rebuilds the list.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.WiFiInfo;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiSettingActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Two search states kept in CURRENT_STATE; updateState flips between them on each icon tap and
	 * after each finished scan.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_SEARCH = 1;
	private HolderBean currentHolder;
	@ViewInject(R.id.ivSearch)
	private ImageView ivSearch;
	@ViewInject(R.id.tvState)
	private TextView tvState;
	@ViewInject(R.id.wifiList)
	private ListView wifiListView;
	private WIFIAdapter wifiAdapter;
	/**
	 * Combined list shown by the adapter: saved entries, then scanned ones not already saved.
	 * ListView positions map straight onto it because the list has no header.
	 */
	private List<WiFiInfo> wifiInfoList;
	/**
	 * Result of the latest scan, with the current connection at index 0 when there is one.
	 * updateWifiList removes saved duplicates from it in place.
	 */
	private List<WiFiInfo> scanWifiInfoList;
	/**
	 * Networks returned by the server for this holder; stays null until the first list reply or
	 * add arrives. Entries here carry a wifiId above zero, which the rest of the class uses to
	 * tell saved items from scanned ones.
	 */
	private List<WiFiInfo> savedWifiInfoList;
	private User currentUser;
	private WifiController wifiController;
	private WIFIReceiver wifiReceiver;
	private int CURRENT_STATE = STATE_NONE;
	private WiFiSettingDialog settingDialog;
	private DeleteDialog deleteDialog;
	/**
	 * Footer row placed after all items; its position equals wifiInfoList.size(), which
	 * onItemClick uses to open an empty add dialog.
	 */
	private View listViewFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wifisetting, R.string.wifi_setting,
				true);
		ViewUtils.inject(this);
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		// Without a holder none of the server calls can be made, so the screen closes straight
		// away.
		if (currentHolder == null) {
			finish();
			return;
		}
		wifiInfoList = new ArrayList<WiFiInfo>();
		wifiListView.setOnItemClickListener(this);
		wifiListView.setOnItemLongClickListener(this);
		wifiController = new WifiController(this);
		wifiAdapter = new WIFIAdapter(this);
		listViewFooter = getLayoutInflater().inflate(
				R.layout.act_wifisetting_list_footer, wifiListView, false);
		// The footer must be added before setAdapter, since older ListView versions reject footers
		// added after an adapter is set.
		wifiListView.addFooterView(listViewFooter, null, true);
		wifiListView.setAdapter(wifiAdapter);
		settingDialog = new WiFiSettingDialog(this);
		deleteDialog = new DeleteDialog(this);
		deleteDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(
				R.string.cancel).setRightBtnText(R.string.sos_number_delete);
		// The progress HUD stays up until onApiResult dismisses it, in its success branch or its
		// failure branch.
		ProgressHUD.showProgress(this, R.string.loading, false);
		SWHttpApi.getHolderWiFiList(this, currentHolder.getHolderId());
	}

	private void registerReceiver() {
		if (wifiReceiver == null) {
			wifiReceiver = new WIFIReceiver();
		}
		// Unregistering first means a repeated call never registers the same receiver twice.
		unRegisterReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
	}

	private void unRegisterReceiver() {
		if (wifiReceiver != null) {
			// Android throws IllegalArgumentException when unregistering a receiver that is not
			// registered; the empty catch lets this method be called whether or not a search is
			// running.
			try {
				unregisterReceiver(wifiReceiver);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any running scan and turns WiFi back off if the controller switched it on.
		unRegisterReceiver();
		if (wifiController != null) {
			wifiController.close();
			wifiInfoList.clear();
		}

	}

	@Override
	@OnClick({ R.id.ivSearch })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSearch:
			updateState();
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the search. Starting registers the receiver, enables WiFi if needed and triggers a
	 * scan. Stopping unregisters the receiver and restores the WiFi state. WIFIReceiver also calls
	 * this after results arrive, so each tap yields exactly one scan.
	 */
	private void updateState() {
		if (CURRENT_STATE == STATE_NONE) {
			registerReceiver();
			wifiController.open();
			wifiController.startScan();
			CURRENT_STATE = STATE_SEARCH;
			// The 45-degree turn marks the searching state; fill-after keeps the icon turned until
			// the reverse animation runs.
			rotateAnimation(ivSearch, 0, 45, 500);
			tvState.setText(getResources().getString(
					R.string.wifi_searching_hint));
		} else {
			unRegisterReceiver();
			CURRENT_STATE = STATE_NONE;
			rotateAnimation(ivSearch, 45, 0, 500);
			tvState.setText(getResources().getString(R.string.wifi_setting_hint));
			wifiController.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A position equal to the item count can only be the footer, so a blank dialog opens for
		// typing a new SSID by hand.
		if (position == wifiInfoList.size()) {
			settingDialog.show();
		} else {
			WiFiInfo wifiInfo = wifiInfoList.get(position);
			settingDialog.show(wifiInfo);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only saved entries (wifiId above zero) can be deleted. The position check skips the
		// footer row, and returning false leaves the long press unhandled for scanned items.
		if (savedWifiInfoList != null && !savedWifiInfoList.isEmpty()
				&& position < wifiInfoList.size()) {
			WiFiInfo wifiInfo = wifiInfoList.get(position);
			if (wifiInfo.getWifiId() > 0) {
				deleteDialog.delete(wifiInfo);
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps WifiManager and remembers whether it turned WiFi on, so that close undoes only its own
	 * change.
	 */
	private class WifiController {
		private WifiManager localWifiManager;
		/**
		 * Set once open enables WiFi; close then switches WiFi off only in that case, leaving a
		 * radio the user had on untouched.
		 */
		private boolean wifiEnabledByMe = false;

		public WifiController(Context context) {
			wifiEnabledByMe = false;
			localWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
		}

		private void open() {
			if (!localWifiManager.isWifiEnabled()) {
				wifiEnabledByMe = true;
				localWifiManager.setWifiEnabled(true);
			}
		}

		private void close() {
			if (localWifiManager.isWifiEnabled() && wifiEnabledByMe) {
				localWifiManager.setWifiEnabled(false);
			}
		}

		public void startScan() {
			LogUtils.e("**********WifiController->startScan*********");
			open();
			localWifiManager.startScan();
		}

		/**
		 * 获取扫描列表
		 *
		 * @return ArrayList(WifiInfo)
		 */
		public List<WiFiInfo> getScanResults() {
			// Builds the scan list without the network the phone is connected to; the receiver
			// puts that one back at the top.
			WiFiInfo currentWIFI = getCurrentConnectionInfo();
			List<WiFiInfo> lsAllWIFI = new ArrayList<WiFiInfo>();
			List<ScanResult> lsScanResult = localWifiManager.getScanResults();
			WiFiInfo scanWIFI;
			for (ScanResult result : lsScanResult) {
				scanWIFI = new WiFiInfo(result);
				// The value stored by the WiFiInfo constructor is mapped by calculateSignalLevel
				// onto 4 levels, 0 to 3, which also serve as the icon's image level.
				scanWIFI.setSignalLevel(WifiManager.calculateSignalLevel(
						scanWIFI.getSignalLevel(), 4));// 设置当前手机周围WiFi信号强度
				// Level-0 networks are dropped, as is any entry whose SSID matches the current
				// connection ignoring case.
				if (scanWIFI.getSignalLevel() <= 0
						|| (currentWIFI != null && scanWIFI.getSsid().equalsIgnoreCase(
								currentWIFI.getSsid()))) {
					continue;
				} else {
					// Duplicates are found with WiFiInfo.equals; an earlier equal entry that
					// compares less than or equal to the new one is removed before the new one is
					// appended.
					if (lsAllWIFI.contains(scanWIFI)) {
						int i = lsAllWIFI.indexOf(scanWIFI);
						WiFiInfo temp = lsAllWIFI.get(i);
						if (temp.compareTo(scanWIFI) <= 0)
							lsAllWIFI.remove(i);
					}
					lsAllWIFI.add(scanWIFI);
				}
			}
			// Sorts strongest first; for example levels 1, 3, 2 become 3, 2, 1, and equal levels
			// keep scan order because the sort is stable.
			Collections.sort(lsAllWIFI, new SortByDBm());
			return lsAllWIFI;
		}

		/**
		 * 获取当前已连接WiFi信息
		 *
		 * @return {@link WiFiInfo}
		 */
		public WiFiInfo getCurrentConnectionInfo() {
			WifiInfo wifiConnection = localWifiManager.getConnectionInfo();
			WiFiInfo currentWIFI = null;
			// Android reports "<unknown ssid>" when no network is connected, in which case the
			// method returns null.
			if (wifiConnection != null
					&& !wifiConnection.getSSID().equals("<unknown ssid>")) {
				int level = WifiManager.calculateSignalLevel(
						wifiConnection.getRssi(), 4);// 设置当前手机周围WiFi信号强度
				// The platform wraps UTF-8 SSIDs in double quotes; they are stripped so that
				// comparisons with scan SSIDs match.
				String ssid = wifiConnection.getSSID().replace("\"", "");
				currentWIFI = new WiFiInfo(wifiConnection.getBSSID(), level,
						ssid, !checkIsCurrentWifiHasPassword(ssid));
			}
			return currentWIFI;
		}

		/**
		 * WiFi 已连接WiFi是否有密码
		 */
		private boolean checkIsCurrentWifiHasPassword(String currentSSID) {
			try {
				List<WifiConfiguration> wifiConfiguration = localWifiManager
						.getConfiguredNetworks();
				// An SSID of two characters or fewer is treated as having a password. Otherwise
				// surrounding quotes are stripped, for example "\"Home\"" becomes "Home".
				if (currentSSID != null && currentSSID.length() > 2) {
					if (currentSSID.startsWith("\"")
							&& currentSSID.endsWith("\"")) {
						currentSSID = currentSSID.substring(1,
								currentSSID.length() - 1);
					}
				} else {
					return true;
				}
				if (wifiConfiguration != null && wifiConfiguration.size() > 0) {
					for (WifiConfiguration configuration : wifiConfiguration) {
						// Only the configuration whose status is CURRENT, the one in use, is
						// examined; its SSID is unquoted the same way before comparing.
						if (configuration != null
								&& configuration.status == WifiConfiguration.Status.CURRENT) {
							String ssid = null;
							if (!TextUtils.isEmpty(configuration.SSID)) {
								ssid = configuration.SSID;
								if (configuration.SSID.startsWith("\"")
										&& configuration.SSID.endsWith("\"")) {
									ssid = configuration.SSID.substring(1,
											configuration.SSID.length() - 1);
								}
							}
							// A configuration with a different SSID, ignoring case, is skipped,
							// and the loop goes on to the next one.
							if (!TextUtils.isEmpty(currentSSID)
									&& !currentSSID.equalsIgnoreCase(ssid)) {
								continue;
							}
							// key management index 0 is NONE, i.e. an open network
							if (configuration.allowedKeyManagement.get(0)) {
								return false;
							} else {
								return true;
							}
						}
					}
					// If no current configuration matches, or the list is empty or unreadable, the
					// network counts as protected, so the lock icon and password check stay on.
					return true;
				}
				return true;
			} catch (Exception e) {
				return true;
			}
		}
	}

	private class WIFIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only scan-result broadcasts are acted on; the other registered actions reach this
			// receiver but are ignored.
			if (intent.getAction().endsWith(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				LogUtils.e("WIFIReceiver---->扫描到了可用网络---->android.net.wifi.SCAN_RESULTS");
				WiFiInfo currentConnect = wifiController
						.getCurrentConnectionInfo();
				scanWifiInfoList = wifiController.getScanResults();
				if (currentConnect != null) {
					// The connected network, filtered out by getScanResults, is inserted first so
					// it tops the scanned part of the list.
					scanWifiInfoList.add(0, currentConnect);
				}
				updateWifiList();
				// Ends the search: the state is SEARCH here, so updateState unregisters this
				// receiver and restores the WiFi state.
				updateState();
			}
		}
	}

	private void rotateAnimation(ImageView image, float fromDegrees,
			float toDegrees, long durationMillis) {
		image.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees,
				toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(durationMillis);
		animationSet.addAnimation(rotateAnimation);
		// Fill-after keeps the final angle after the animation ends; without it the icon would
		// snap back to its original angle.
		animationSet.setFillAfter(true);
		image.startAnimation(animationSet);
	}

	private class WIFIAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public WIFIAdapter(Context ctx) {
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The footer is not counted here; ListView wraps this adapter and adds the footer row
			// after these items.
			return wifiInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return wifiInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.act_wifisetting_item,
						parent, false);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			WiFiInfo wifiInfo = wifiInfoList.get(position);
			holder.tvSSID.setText(wifiInfo.getSsid());
			// Saved entries show only the SSID; scanned ones also show a lock when not open and a
			// signal icon set to level 0 to 3.
			if (wifiInfo.getWifiId() > 0) {
				holder.ivEncrypted.setVisibility(View.GONE);
				holder.ivWiFiSignalLevel.setVisibility(View.GONE);
			} else {
				if (wifiInfo.isOpen()) {
					holder.ivEncrypted.setVisibility(View.GONE);
				} else {
					holder.ivEncrypted.setVisibility(View.VISIBLE);
				}
				holder.ivWiFiSignalLevel.setVisibility(View.VISIBLE);
				holder.ivWiFiSignalLevel.setImageLevel(wifiInfo.getSignalLevel());
			}
			return convertView;
		}

		private class ViewHolder {
			TextView tvSSID;
			ImageView ivEncrypted;
			ImageView ivWiFiSignalLevel;

			public ViewHolder(View convertView) {
				tvSSID = (TextView) convertView.findViewById(R.id.tvSSID);
				ivEncrypted = (ImageView) convertView
						.findViewById(R.id.ivEncrypted);
				ivWiFiSignalLevel = (ImageView) convertView
						.findViewById(R.id.ivWiFiSignalLevel);
			}
		}
	}

	private class WiFiSettingDialog extends Dialog implements
			android.view.View.OnClickListener {
		private EditText etSSID;
		private EditText etSSIDPWD;
		private TextView tvTitle;
		private WiFiInfo info;
		private boolean editFlag;

		public WiFiSettingDialog(Context context) {
			super(context, R.style.SW_Dialog);
			setContentView(R.layout.dialog_wifi_setting);
			tvTitle = (TextView) findViewById(R.id.tvTitle);
			etSSID = (EditText) findViewById(R.id.etSSID);
			etSSIDPWD = (EditText) findViewById(R.id.etSSIDPWD);
			findViewById(R.id.btn_alert_left).setOnClickListener(this);
			findViewById(R.id.btn_alert_right).setOnClickListener(this);
		}

		@Override
		public void show() {
			// Blank mode for a manually entered network: a fresh WiFiInfo, the SSID field editable
			// and the title hidden.
			info = new WiFiInfo();
			editFlag = false;
			tvTitle.setVisibility(View.GONE);
			etSSID.setVisibility(View.VISIBLE);
			etSSID.setText("");
			etSSIDPWD.setText("");
			tvTitle.setText("");
			super.show();
		}

		/**
		 * Opens for an existing or scanned network: the SSID is fixed and shown as the title, and
		 * the password is prefilled. A null argument shows nothing.
		 */
		public void show(WiFiInfo wiFiInfo) {
			if (wiFiInfo != null) {
				info = wiFiInfo;
				tvTitle.setVisibility(View.VISIBLE);
				etSSID.setVisibility(View.GONE);
				etSSID.setText(wiFiInfo.getSsid());
				etSSIDPWD.setText(wiFiInfo.getPassword());
				tvTitle.setText(wiFiInfo.getSsid());
				Editable etext = etSSIDPWD.getText();
				// Puts the cursor after the prefilled password so typing appends to it.
				Selection.setSelection(etext, etext.length());
				// Only saved entries (wifiId above zero) are edited through an update call; a
				// scanned network is sent as a new addition.
				if (info.getWifiId() > 0) {
					editFlag = true;
				} else {
					editFlag = false;
				}
				super.show();
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_alert_right:
				String ssid = etSSID.getText().toString().trim();
				String pwd = etSSIDPWD.getText().toString().trim();
				// For additions the typed values are written into info first, so the contains
				// check below compares the new SSID and password.
				if (!editFlag) {
					info.setSsid(ssid);
					info.setPassword(pwd);
				}
				// Checks run in this order: limit of three saved networks, duplicate, empty SSID,
				// then missing password for a protected network. Limit and duplicate apply only to
				// additions.
				if (!editFlag && savedWifiInfoList != null
						&& savedWifiInfoList.size() == 3) {
                    ToastUtil.show(getContext(), R.string.wifi_setting_failed_exceeded);
				} else if (!editFlag && savedWifiInfoList != null
						&& savedWifiInfoList.contains(info)) {
                    ToastUtil.show(getContext(), R.string.wifi_setting_failed_existed);
				} else if (StringUtil.isEmpty(ssid)) {
                    ToastUtil.show(getContext(), R.string.wifi_setting_failed_ssid_empty);
				} else if (!info.isOpen() && StringUtil.isEmpty(pwd)) {
					ToastUtil.show(getContext(), R.string.wifi_setting_failed_pwd_empty);
				} else {
					// In edit mode info is the element taken from wifiInfoList, which also sits in
					// savedWifiInfoList, so the new values are written into that object before the
					// request is sent.
					info.setSsid(ssid);
					info.setPassword(pwd);
					ProgressHUD.showProgress(WiFiSettingActivity.this,
							R.string.loading, false);
					if (editFlag) {
						SWHttpApi.updateHolderWiFi(WiFiSettingActivity.this,
								currentHolder.getHolderId(), info);
					} else {
						SWHttpApi.addHolderWiFi(WiFiSettingActivity.this,
								currentHolder.getHolderId(), info);
					}
					// The dialog closes once the request is sent; the outcome is shown later
					// through the HUD in onApiResult.
					dismiss();
				}
				break;
			case R.id.btn_alert_left:
				dismiss();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Orders by signal level, highest first: the comparison returns 1 when s1 is weaker, -1 when
	 * it is stronger, and 0 when they are equal.
	 */
	class SortByDBm implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			WiFiInfo s1 = (WiFiInfo) o1;
			WiFiInfo s2 = (WiFiInfo) o2;
			return (s1.getSignalLevel() < s2.getSignalLevel() ? 1
					: (s1.getSignalLevel() > s2.getSignalLevel() ? -1 : 0));
		}
	}

	private class DeleteDialog extends CustomAlertDialog {
		private WiFiInfo info;

		public DeleteDialog(Context context) {
			super(context);
		}

		/**
		 * Remembers the entry so the confirm button knows what to delete, then shows the
		 * confirmation.
		 */
		public void delete(WiFiInfo info) {
			this.info = info;
			super.show();
		}

		@Override
		public void onRightBtnClick() {
			ProgressHUD.showProgress(WiFiSettingActivity.this,
					R.string.loading, false);
			// The reply arrives in onApiResult as DELETE_HOLDER_WIFI, where the entry is removed
			// from the saved list.
			SWHttpApi.deleteHolderWiFi(WiFiSettingActivity.this,
					currentHolder.getHolderId(), info);
			dismiss();
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// On success the HUD is closed first; each case then updates savedWifiInfoList and
		// rebuilds the merged list.
		if (success) {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_HOLDER_WIFI_LIST:
				if (result != null) {
					// An empty or null list leaves the display unchanged, so scanned entries are
					// not rebuilt.
					savedWifiInfoList = (List<WiFiInfo>) result.getObject();
					if (savedWifiInfoList != null
							&& !savedWifiInfoList.isEmpty()) {
						updateWifiList();
					}
				}
				break;
			case ADD_HOLDER_WIFI:
				try {
					// The reply object holds the new id as text, for example "12", which is parsed
					// and stored on the sent WiFiInfo passed back as tag. A parse failure is
					// caught, and the list then stays unchanged.
					long wifiid = Long.valueOf(result.getObject().toString());
					if (tag != null) {
						WiFiInfo info = (WiFiInfo) tag;
						info.setWifiId(wifiid);
						if (savedWifiInfoList == null) {
							savedWifiInfoList = new ArrayList<WiFiInfo>();
						}
						savedWifiInfoList.add(info);
						updateWifiList();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DELETE_HOLDER_WIFI:
				if (tag != null) {
					WiFiInfo info = (WiFiInfo) tag;
					// Removal relies on WiFiInfo.equals to find the deleted entry.
					savedWifiInfoList.remove(info);
					updateWifiList();
				}
				break;
			default:
				break;
			}
		} else if (!StringUtil.isEmpty(msg)) {
			// A message from the server takes priority; otherwise a generic failure text is shown
			// and then replaced by a text for the failed call.
			ProgressHUD.dismissProgress(this, false, msg);
		} else {
			ProgressHUD.dismissProgress(this, false, R.string.addinfo_getsb);
			switch (apiInt) {
			case GET_HOLDER_WIFI_LIST:
				ProgressHUD.dismissProgress(this, false, R.string.addinfo_getsb);
				break;
			case ADD_HOLDER_WIFI:
				ProgressHUD.dismissProgress(this, false,
						R.string.wifi_setting_failed_add);
				break;
			case DELETE_HOLDER_WIFI:
				ProgressHUD.dismissProgress(this, false,
						R.string.wifi_setting_failed_delete);
				break;
			case UPDATE_HOLDER_WIFI:
				ProgressHUD.dismissProgress(this, false,
						R.string.wifi_setting_failed_update);
				break;
			default:
				ProgressHUD.dismissProgress(this);
				break;
			}
		}
	}

	/**
	 * Rebuilds the displayed list. For example, saved [A] and scanned [B, A] give [A, B], with the
	 * footer shown after B.
	 */
	private void updateWifiList() {
		wifiInfoList.clear();
		boolean empty = true;
		if (savedWifiInfoList != null && !savedWifiInfoList.isEmpty()) {
			wifiInfoList.addAll(savedWifiInfoList);
			empty = false;
		}
		if (scanWifiInfoList != null && !scanWifiInfoList.isEmpty()) {
			if (!empty) {
				// Scanned copies of saved networks are removed from scanWifiInfoList itself, so
				// each network appears once, in its saved form.
				for (WiFiInfo info : savedWifiInfoList) {
					if (scanWifiInfoList.contains(info)) {
						scanWifiInfoList.remove(scanWifiInfoList.indexOf(info));
					}
				}
			}
			wifiInfoList.addAll(scanWifiInfoList);
		}
		wifiAdapter.notifyDataSetChanged();
	}
}
