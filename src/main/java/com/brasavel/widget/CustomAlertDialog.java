/*
 * A two-button alert dialog whose layout is inflated when it is constructed. Chained setters
 * return the same instance and set the title, message, button text, button colour and left-button
 * visibility. Clicking either button first dismisses the dialog, then passes the click to the
 * matching listener with that button as the view. The four-argument constructor gives both buttons
 * the same listener. The back key dismisses the dialog and is consumed before it reaches the base
 * class.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brasavel.capsule.R;

public class CustomAlertDialog extends Dialog implements View.OnClickListener {

	private TextView titleTV, msgTV;
	private Button leftBtn, rightBtn;
	private View diView;
	private Context mContext;
	private View.OnClickListener mRightListener, mLeftListener;

	public CustomAlertDialog(Context context) {
		super(context, R.style.SW_Dialog);
		mContext = context;
		// initDialog must run before any setter, because every setter uses the views it looks up.
		initDialog();
	}

	public CustomAlertDialog(Context context, int cusTitle, int msg,
			View.OnClickListener listener) {
		super(context, R.style.SW_Dialog);
		mContext = context;
		initDialog();
		setMsg(msg);
		setTitle(cusTitle);
		mRightListener = listener;
		// Both sides share one listener, so the caller tells the buttons apart by the view passed
		// to onClick, for example by its id.
		mLeftListener = listener;
	}

	private void initDialog() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_custom_alert, null);
		setContentView(view);
		titleTV = (TextView) view.findViewById(R.id.tv_title);
		msgTV = (TextView) view.findViewById(R.id.tv_msg);
		leftBtn = (Button) view.findViewById(R.id.btn_alert_left);
		rightBtn = (Button) view.findViewById(R.id.btn_alert_right);
		diView = view.findViewById(R.id.di_line);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	public CustomAlertDialog setCusTitle(int resid) {
		titleTV.setText(resid);
		return this;
	}

	public CustomAlertDialog setMsg(int msgResId) {
		msgTV.setVisibility(View.VISIBLE);
		msgTV.setText(msgResId);
		return this;
	}

	public CustomAlertDialog setMsg(CharSequence msg) {
		msgTV.setVisibility(View.VISIBLE);
		msgTV.setText(msg);
		return this;
	}

	public CustomAlertDialog setLeftBtnText(int resid) {
		leftBtn.setText(resid);
		return this;
	}

	public CustomAlertDialog setRightBtnText(int resid) {
		rightBtn.setText(resid);
		return this;
	}

	public CustomAlertDialog setLeftBtnColor(int color) {
		leftBtn.setTextColor(color);
		return this;
	}

	public CustomAlertDialog setRightBtnColor(int color) {
		rightBtn.setTextColor(color);
		return this;
	}

	@Override
	public void setTitle(int resid) {
		titleTV.setText(resid);
	}

	/**
	 * Hiding the left button also hides the divider and gives the right button a different
	 * background. Making the left button visible again does not restore that background.
	 */
	public CustomAlertDialog setLeftButtonVisible(boolean visible) {
		leftBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
		diView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			rightBtn.setBackgroundResource(R.drawable.btn_dialog_bottom);
		}
		return this;
	}

	/**
	 * Left empty so the base Dialog back handling does not run. onKeyDown calls it only after
	 * dismissing.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * 左侧按钮响应回调函数
	 */
	public void onLeftBtnClick() {
		if (mLeftListener != null) {
			mLeftListener.onClick(leftBtn);
		}
	}

	/**
	 * 右侧按钮响应回调函数
	 */
	public void onRightBtnClick() {
		if (mRightListener != null) {
			mRightListener.onClick(rightBtn);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two button ids are handled. A click from any other view does nothing.
		switch (v.getId()) {
		case R.id.btn_alert_left:
			dismiss();
			onLeftBtnClick();
			break;
		case R.id.btn_alert_right:
			dismiss();
			onRightBtnClick();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the back key, so the dialog closes through dismiss() here rather
		// than through the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			dismiss();
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
