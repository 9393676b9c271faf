/*
 * Shows an SOS alert built from a PushMessageData in the "messagedata" extra, filling in the
 * sender's name, time and address. A new intent delivered to the running dialog refreshes the same
 * views. "Look" opens the detail map only when both coordinates are non-zero, otherwise it shows a
 * toast, and in both cases it marks the message read by time and holder id. It also acts as an
 * address callback, storing a resolved address and showing it, or showing a loading text on
 * failure.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

public class SOSDialogActivity extends Activity implements MapInterface.AddressCallback {
	private String time;
	private String lat;
	private String lon;

	private Bundle bundle;
	@ViewInject(R.id.tv_message)
	private TextView tv_message;

	@ViewInject(R.id.tv_time)
	private TextView tv_time;

	@ViewInject(R.id.tv_adress)
	private TextView tv_adress;
	private long holderId;
	/**
	 * Kept after setContent so that onGetAddress can save a resolved address against this message.
	 */
	private PushMessageData data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_baidu_sos_dialog);
		ViewUtils.inject(this);
		// Touching outside the dialog does not close it; only the two buttons do.
		setFinishOnTouchOutside(false);
		setContent(getIntent());
	}

	private void setContent(Intent intent) {
		bundle = intent.getExtras();
		if (bundle != null) {
			data = (PushMessageData) bundle.getSerializable("messagedata");
			String message = String.format(
					getString(R.string.act_sos_meeage), data.getName());
			time = data.getDatatime();
			holderId = data.getHolderId();
			lat = data.getLatitude();
			lon = data.getLongitude();
			String address = data.getAddress();
			tv_message.setText(message);
			tv_time.setText(time);
			data.setDatatime(time);
			// The literal text "null" is treated as a missing address, the same as null or empty.
			if (address != null && !address.equals("")
					&& !address.equals("null")) {
				tv_adress.setText(address);
			} else {
				tv_adress.setText(R.string.message_jiexi_adress);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setContent(intent);
	}

	@OnClick({ R.id.btn_close, R.id.btn_look })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_look:
			// Coordinates are scaled to integer microdegrees, and empty text counts as 0.
			// "116.397" becomes 116397000, and "0.0000005" truncates to 0, so that point counts as
			// missing.
			int ilon = (int) (Double.parseDouble(StringUtil.isEmpty(lon) ? "0"
					: lon) * 1E6);
			int ilat = (int) (Double.parseDouble(StringUtil.isEmpty(lat) ? "0"
					: lat) * 1E6);
			if (ilon != 0 && ilat != 0) {
				Intent intent = new Intent(this,
						PushMsgDetailMapActivity.class);
				// The whole incoming bundle is forwarded, so the map activity receives the same
				// "messagedata" extra.
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				ToastUtil.show(this, getString(R.string.coordinate_info));
			}
			// The message is marked read whether or not the map could open.
			DBAdapter.updateIsReadBy(this, time, holderId);
			finish();
			break;
		}
	}

	@Override
	public void onGetAddressStart(double latitude, double longitude) {
	}

	@Override
	public void onGetAddress(double lat, double lon, boolean suc, String adress) {
		if (!isFinishing()) {
			if (suc) {
				DBAdapter.updateMessageAdress(this, adress, data);
				tv_adress.setText(adress);
			} else {
				tv_adress.setText(R.string.adress_loading);
			}
		}
	}
}
