/*
 * Abstract bottom dialog with a message, a cancel button and a confirm button whose label comes
 * from the caller. Both constructors build the view and then call the init hook. Confirm runs the
 * subclass's onConfirm, and every handled click then dismisses the dialog.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brasavel.capsule.R;

public abstract class ConfirmDialog extends Dialog implements
		android.view.View.OnClickListener {

	protected TextView titleTV;

	protected Button cancelBtn;

	protected Button confirmBtn;

	public ConfirmDialog(Context ctx, String msg, String btn) {
		super(ctx);
		createDialog(msg, btn);
		// init runs inside the base constructor, before a subclass's own field initializers have
		// executed.
		init();
	}

	public ConfirmDialog(Context ctx, int msg, int btn) {
		super(ctx);
		createDialog(ctx.getString(msg), ctx.getString(btn));
		init();
	}

	protected void init() {

	}

	/**
	 * Passing false turns off clicks but leaves any listener already set. onClick checks
	 * isClickable before calling onTitleClick.
	 */
	public void setTitleClickable(boolean val) {
		titleTV.setClickable(val);
		if (val) {
			titleTV.setOnClickListener(this);
		}
	}

	protected void onTitleClick() {

	}

	private void createDialog(String msg, String btn) {
		// The no-title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		cancelBtn = (Button) view.findViewById(R.id.btn_dialog_cancel);
		confirmBtn = (Button) view.findViewById(R.id.btn_dialog_confirm);
		titleTV = (TextView) view.findViewById(R.id.tv_dialog_msg);
		titleTV.setText(msg);
		confirmBtn.setText(btn);

		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);

		setContentView(view);

		Window dialogWindow = getWindow();
		dialogWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialogWindow.setGravity(Gravity.BOTTOM);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.width = LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A title tap dismisses the dialog even when onTitleClick is not called.
		case R.id.tv_dialog_msg:
			if (titleTV.isClickable()) {
				onTitleClick();
			}
			this.dismiss();
			break;
		case R.id.btn_dialog_confirm:
			onConfirm();
			this.dismiss();
			break;
		case R.id.btn_dialog_cancel:
			this.dismiss();
			break;
		}

	}

	public abstract void onConfirm();
}
