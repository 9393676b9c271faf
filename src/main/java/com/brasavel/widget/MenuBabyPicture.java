/*
 * A popup menu a quarter of the screen wide with two rows whose clicks go to the caller's
 * listener, which can tell them apart by view id. Releasing a touch above the pop_layout view
 * dismisses the popup. The delete row can be shown or hidden after construction.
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

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;

public class MenuBabyPicture extends PopupWindow {
	private View mMenuView;

	private RelativeLayout circle;
	private RelativeLayout random;

	public MenuBabyPicture(Activity context, View.OnClickListener itemsClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.menu_baby_picture, null);
		circle = (RelativeLayout) mMenuView.findViewById(R.id.menu_share);
		random = (RelativeLayout) mMenuView.findViewById(R.id.menu_delete);

		circle.setOnClickListener(itemsClick);
		random.setOnClickListener(itemsClick);

		int width = ScreenUtils.getScreenWidth(context);

		this.setContentView(mMenuView);
		this.setWidth(width / 4);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes input while it is shown.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimDialog);
		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(
				R.color.transparent));
		this.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The top of pop_layout is measured within the root view, so any area above it
				// counts as outside the menu. The touch is consumed either way.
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

	/**
	 * Takes a View visibility constant such as View.GONE.
	 */
	public void setDeleteMenuVisible(int visibility) {
		if (random != null) {
			random.setVisibility(visibility);
		}
	}
	
}
