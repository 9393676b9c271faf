/*
 * Shows a centered, full-width dialog with a title field, a content field and one button. Pressing
 * the button reads both fields as plain strings, passes them to the registered OnShareListener if
 * one is set, and then closes the dialog. All views are built in the constructor, so the listener
 * can be attached at any time before the button is pressed.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.brasavel.capsule.R;

public class ShareDialog extends Dialog implements android.view.View.OnClickListener {
	private Context context;
	private View view;
	private OnShareListener listener;
	private Button button;
	private EditText titleEt;
	private EditText contentEt;


	public ShareDialog(Context context) {
		super(context, R.style.DialogStyle);
		this.context = context;
		initDialog();
		
	}
	private void initDialog() {
		view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
		titleEt = (EditText) view.findViewById(R.id.dialog_share_title_et);
		contentEt = (EditText) view.findViewById(R.id.dialog_share_content_et);
		button = (Button) view.findViewById(R.id.dialog_share_btn);
		titleEt.setVisibility(View.VISIBLE);
		contentEt.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		setContentView(view);
		Window window = this.getWindow();
		if (window != null) {
            // The transparent window background means only the inflated layout's own background
            // shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
     	    window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Width spans the screen and height shrinks to fit the layout; the changed attributes
            // are applied when they are written back through setAttributes.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
		}
	}
	public void setShareListener(OnShareListener listener) {
		this.listener = listener;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_share_btn:
			String title = titleEt.getText().toString();
			String content = contentEt.getText().toString();
			// With no listener the button still closes the dialog, and the entered text is
			// discarded.
			if (listener != null) {
				listener.onConfirmButtonClick(title,content);
			}
			dismiss();
			break;
		}
	}
	
	public interface OnShareListener {
		public void onConfirmButtonClick(String title,String content); 
	}
}
