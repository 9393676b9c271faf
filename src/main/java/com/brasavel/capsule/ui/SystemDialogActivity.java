/*
 * Shows a pushed system message in a dialog-styled activity. The text comes from the "message"
 * extra, and the user can either close the dialog or open WelcomeActivity, and both choices finish
 * this activity.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.launch.WelcomeActivity;

import java.util.List;

/**
 * 系统消息弹窗
 */
public class SystemDialogActivity extends Activity {
	private TextView tv_message;
	private Button btn_close, btn_look;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_system_dialog);
		// Touches outside the window do not close it, so only the two buttons finish it.
		setFinishOnTouchOutside(false);
		findViewID();
		setEvent();
		// Without extras, the message view keeps its layout text.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String message = bundle.getString("message");
			tv_message.setText(message);
		}
		// Alpha 150 of 255 dims what lies behind the dialog with partly transparent black.
		getWindow().getDecorView().setBackgroundColor(
				Color.argb(150, 0, 0, 0));
	}

	private void findViewID() {
		tv_message = (TextView) findViewById(R.id.tv_message);
		btn_close = (Button) findViewById(R.id.btn_close);
		btn_look = (Button) findViewById(R.id.btn_look);
	}

	private void setEvent() {
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemDialogActivity.this.finish();
			}
		});
		btn_look.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts WelcomeActivity, then finishes so the dialog does not stay in the back
				// stack.
				Intent intent = new Intent();
				intent.setClass(SystemDialogActivity.this, WelcomeActivity.class);
				startActivity(intent);
				SystemDialogActivity.this.finish();
			}
		});
	}

	private boolean isRun() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
		String MY_PKG_NAME = "com.brasavel.capsule";
		boolean isAppRunning = false;
		// 判断程序是否在栈顶
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}
}
