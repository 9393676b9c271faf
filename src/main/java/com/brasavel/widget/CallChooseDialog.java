/*
 * Offers a voice call, a video call or cancel for the HolderBean passed to show. getInstance keeps
 * one dialog and rebuilds it when called with a different Context. show stores the holder that
 * onClick later reads. Voice dials the holder's SIM number with a call intent, and video starts
 * AgoraVideoActivity with the holder's id.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.brasavel.utils.ToastUtil;

public class CallChooseDialog extends Dialog implements View.OnClickListener {

	/**
	 * One instance at a time; the Context from the latest getInstance call is kept for inflating,
	 * toasts and starting activities, and a different context builds a new instance.
	 */
	private static CallChooseDialog instance;
	private Context context;
	private Button btVoiceCall;
	private Button btVideoCall;
	private Button btCancel;
	private HolderBean currentHolder;

	public static CallChooseDialog getInstance(Context context) {
		// Contexts are compared by identity. The check repeats inside the lock, so two threads
		// racing past the first test build only one dialog.
		if (instance == null || instance.context != context) {
			synchronized (CallChooseDialog.class) {
				if (instance == null || instance.context != context)
					instance = new CallChooseDialog(context);
			}
		}
		return instance;
	}

	private CallChooseDialog(Context context) {
		super(context, R.style.SW_Dialog);
		this.context = context;
		initDialog();
	}

	private void initDialog() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_call_choose, null);

		btVoiceCall = (Button) view.findViewById(R.id.btVoiceCall);
		btVideoCall = (Button) view.findViewById(R.id.btVideoCall);
		btCancel = (Button) view.findViewById(R.id.btCancel);

		btVoiceCall.setOnClickListener(this);
		btVideoCall.setOnClickListener(this);
		btCancel.setOnClickListener(this);

		setContentView(view);
	}

	public void show(HolderBean holderBean) {
		this.currentHolder = holderBean;
		show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btVoiceCall: {
			// With no holder there is nothing to call, so the dialog just closes.
			if (currentHolder == null) {
				dismiss();
				return;
			}
			String sim = currentHolder.getSim();
			// An empty number shows a toast and returns before dismiss, which leaves the dialog
			// open.
			if (TextUtils.isEmpty(sim)) {
				ToastUtil.show(context, context.getString(R.string.home_no_phone));
				return;
			}

			// ACTION_CALL dials at once instead of opening the dialer, and Android allows this
			// only with the CALL_PHONE permission.
			Intent phoneIntent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + sim));
			context.startActivity(phoneIntent);

			dismiss();
		}
			break;

		case R.id.btVideoCall: {
			if (currentHolder == null) {
				dismiss();
				return;
			}
			Intent videoIntent = new Intent(context, AgoraVideoActivity.class);
			videoIntent.putExtra("holderId", currentHolder.getHolderId());
			context.startActivity(videoIntent);

			dismiss();
		}
			break;

		case R.id.btCancel: {
			dismiss();
		}
			break;
		}
	}
}
