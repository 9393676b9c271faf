/*
 * A popup menu a quarter of the screen wide with three clickable rows. The rows are labelled from
 * the first three entries of menuArr and all report to one caller listener. Releasing a touch
 * above the pop_layout view dismisses it.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;

public class MenuShowPicture extends PopupWindow {
	private View mMenuView;

	public MenuShowPicture(Activity context, View.OnClickListener itemsClick,
			String[] menuArr) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.menu_show_picture, null);
		RelativeLayout distance = (RelativeLayout) mMenuView.findViewById(R.id.key_distance);
		RelativeLayout hot_degree = (RelativeLayout) mMenuView.findViewById(R.id.key_hot_degree);
		RelativeLayout time = (RelativeLayout) mMenuView.findViewById(R.id.key_time);
		
		TextView m1 = (TextView) mMenuView.findViewById(R.id.menu_text1);
		TextView m2 = (TextView) mMenuView.findViewById(R.id.menu_text2);
		TextView m3 = (TextView) mMenuView.findViewById(R.id.menu_text3);
		// menuArr needs at least three entries, otherwise indexing throws
		// ArrayIndexOutOfBoundsException.
		m1.setText(menuArr[0]);
		m2.setText(menuArr[1]);
		m3.setText(menuArr[2]);
		
		distance.setOnClickListener(itemsClick);
		hot_degree.setOnClickListener(itemsClick);
		time.setOnClickListener(itemsClick);
		// The width comes from the screen width: a 1080-pixel screen gives a popup 270 pixels
		// wide.
		int width = ScreenUtils.getScreenWidth(context);

		this.setContentView(mMenuView);
		this.setWidth(width / 4);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimDialog);
		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(
				R.color.transparent));
		this.setBackgroundDrawable(dw);

		// Every touch that reaches the root view is consumed. Only an ACTION_UP above the top of
		// pop_layout dismisses the popup.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height)
						dismiss();
				}
				return true;
			}
		});
	}

}
