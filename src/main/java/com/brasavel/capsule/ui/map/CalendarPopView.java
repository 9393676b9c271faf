/*
 * A full-screen-width popup holding a month calendar with left and right arrows that page its
 * months, keeping a header label in step with the shown year and month. The constructor wires both
 * arrows to onClick and passes the caller's day listener straight to the calendar widget. After
 * each page the right arrow is shown or hidden by comparing the calendar's year and month with the
 * moment the popup was built. setLimit hands the calendar a lower date bound, and any touch that
 * reaches the content view itself closes the popup.
 */
package com.brasavel.capsule.ui.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarPopView extends PopupWindow implements
		View.OnClickListener, View.OnTouchListener {

	ImageView calendarLeft;
	TextView calendarCenter;
	ImageView calendarRight;
	private CalendarView calendar;
	Date date;

	public CalendarPopView(Context ctx,
			CalendarView.OnItemClickListener listener) {
		// Width is the full screen width and height wraps the calendar; focusable plus
		// outside-touchable lets a tap outside the popup dismiss it.
		super(LayoutInflater.from(ctx).inflate(R.layout.view_caleander, null),
				ScreenUtils.getScreenWidth(ctx),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.MyPopwindowCenter);
		setFocusable(true);
		setOutsideTouchable(true);
		getContentView().setOnTouchListener(this);
		// Captured once, so the arrow checks compare against the time the popup was built, not the
		// time of the click; Date.getYear() counts from 1900, hence the +1900 below.
		date = new Date();
		calendarCenter = (TextView) getContentView().findViewById(
				R.id.calendarCenter);
		calendarLeft = (ImageView) getContentView()
				.findViewById(R.id.calendarLeft);
		calendarRight = (ImageView) getContentView().findViewById(
				R.id.calendarRight);
		calendar = (CalendarView) getContentView()
				.findViewById(R.id.calendar);
		calendarLeft.setOnClickListener(this);
		calendarRight.setOnClickListener(this);
		calendar.setOnItemClickListener(listener);
		calendarCenter.setText(calendar.getYearAndmonth());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calendarLeft:
			calendar.clickLeftMonth();
			calendarCenter.setText(calendar.getYearAndmonth());
			// Show the "next month" arrow only while before the current month
			if (calendar.getYear() < (date.getYear() + 1900)) {
				calendarRight.setVisibility(View.VISIBLE);
			} else if (calendar.getYear() == (date.getYear() + 1900)) {
				if (calendar.getmonth() < date.getMonth()) {
					calendarRight.setVisibility(View.VISIBLE);
				} else {
					calendarRight.setVisibility(View.GONE);
				}
			} else {
				calendarRight.setVisibility(View.GONE);
			}
			break;
		case R.id.calendarRight:
			// After paging forward, a later year hides the arrow, an earlier year shows it, and
			// within the same year it stays only while the calendar month is before the captured
			// month.
			calendar.clickRightMonth();
			calendarCenter.setText(calendar.getYearAndmonth());
			if (calendar.getYear() > (date.getYear() + 1900)) {
				calendarRight.setVisibility(View.GONE);
			} else if (calendar.getYear() == (date.getYear() + 1900)) {
				if (calendar.getmonth() < date.getMonth()) {
					calendarRight.setVisibility(View.VISIBLE);
				} else {
					calendarRight.setVisibility(View.GONE);
				}
			} else {
				calendarRight.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Goes back days - 1 from now, so today counts as one of the days: for days = 7 the bound is
	 * six days ago.
	 */
	public void setLimit(int days) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.add(Calendar.DATE, (-days + 1));
		calendar.setLimitCalendar(cal);
	}

	/**
	 * Returning true consumes the touch so nothing under the content view also reacts to it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isShowing()) {
			dismiss();
		}
		return true;
	}

}
