/*
 * A date picker dialog anchored to the bottom of the screen, with cyclic year, month and day
 * wheels, that returns the chosen date as "year-month-day" text to a DataListener. The constructor
 * inflates the wheels, reads today's date, sets the year range and loads the localized unit labels
 * into static fields. show(String) then builds the adapters, shows the window and moves the wheels
 * to the given date. The day adapter is rebuilt whenever the year or month wheel stops scrolling,
 * so the number of days follows the month and, for February, the selected year. Labels carry unit
 * suffixes only in a Chinese locale, and those suffixes are stripped when items are read back.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelClickedListener;
import com.brasavel.widget.wheel.OnWheelScrollListener;
import com.brasavel.widget.wheel.WheelView;

import java.util.Calendar;

public class DateWindow extends Dialog implements View.OnClickListener {

	/**
	 * These fields are static, so all instances share them. Each constructor overwrites the TEXT_*
	 * values and YEAR_END. YEAR_START is only assigned for the birthday type.
	 */
	private static int YEAR_START = 1920;

	/**
	 * Every constructor sets this to the current year, so it is the last item on the year wheel.
	 */
	private static int YEAR_END;

	private static String TEXT_YEAR;

	private static String TEXT_MONTH;

	private static String TEXT_DAY;

	/**
	 * Pass this as yearValueType to start the year wheel at 1920. Any other value keeps whatever
	 * YEAR_START already holds.
	 */
	public static int BIRTHDAY_YEAR_VALUE = 1;

	private Button okBtn, cancelBtn;

	private WheelView yearWheel, monthWheel, dayWheel;

	private NumericWheelAdapter yearAdapter, monthAdapter, dayAdapter;

	private int defYear, defMonth = 1, defDay = 1;

	private Calendar rightNow;

	private int curYear, curMonth, curDay;

	/**
	 * Must be set through setDataListener before OK is pressed, because onClick calls it without a
	 * null check.
	 */
	private DataListener listener;

	private int defCurTvSize = 40;// 滚筒选中项字体大小

	private int defCurItemSize = 35;// 滚筒非选中项字体大小

	private Context context;

	private int screenWidth;

	public interface DataListener {
		void setData(String data);
	}

	public DateWindow(Context context, int yearValueType) {
		super(context, R.style.SW_Dialog);
		this.context = context;
		screenWidth = ScreenUtils.getScreenWidth(context);
		createDialog();
		rightNow = Calendar.getInstance();
		// curYear must be read before initDateWindowValue runs, because that method copies it into
		// YEAR_END.
		curYear = rightNow.get(Calendar.YEAR);
		curMonth = rightNow.get(Calendar.MONTH);
		curDay = rightNow.get(Calendar.DAY_OF_MONTH);

		initDateWindowValue(yearValueType);
		// These labels are used only when show() builds the adapters, so loading them after
		// createDialog is enough.
		TEXT_YEAR = context.getString(R.string.date_window_year);
		TEXT_MONTH = context.getString(R.string.date_window_month);
		TEXT_DAY = context.getString(R.string.date_window_day);
		setDialogFormat();
	}

	/**
	 * The years run up to the current year; for the birthday type they start at 1920.
	 */
	private void initDateWindowValue(int yearValueType) {
		YEAR_END = curYear;
		if (yearValueType == BIRTHDAY_YEAR_VALUE) {
			YEAR_START = 1920;
		}
	}

	private void setDialogFormat() {

		Window window = getWindow();
		// A transparent background, bottom gravity and the full display width together lay the
		// dialog out as a sheet along the bottom edge.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setGravity(Gravity.BOTTOM);
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width = display.getWidth();
		window.setAttributes(lp);
	}

	private void createDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.date_choose,
				null);
		yearWheel = (WheelView) view.findViewById(R.id.wv_year);
		monthWheel = (WheelView) view.findViewById(R.id.wv_month);
		dayWheel = (WheelView) view.findViewById(R.id.wv_day);

		okBtn = (Button) view.findViewById(R.id.okbtn);
		cancelBtn = (Button) view.findViewById(R.id.cancelbtn);

		yearWheel.setVisibleItems(5);
		monthWheel.setVisibleItems(5);
		dayWheel.setVisibleItems(5);

		// Both sizes go through ScreenUtils.getfontsize. The selected item uses the larger base
		// size, 40 against 35.
		int curTextSize = ScreenUtils.getfontsize(context, defCurTvSize);
		int itemSize = ScreenUtils.getfontsize(context, defCurItemSize);

		yearWheel.setTextSize(curTextSize, itemSize);
		monthWheel.setTextSize(curTextSize, itemSize);
		dayWheel.setTextSize(curTextSize, itemSize);

		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// Cyclic wheels wrap from their last item back to the first.
		yearWheel.setCyclic(true);
		monthWheel.setCyclic(true);
		dayWheel.setCyclic(true);

		setContentView(view);

	}

	public void setDataListener(DataListener listener) {
		this.listener = listener;
	}

	/**
	 * The adapters are built before the window is shown and the date is applied afterwards, so
	 * setDate can index into adapters that already exist.
	 */
	public void show(String curDate) {
		setupAdapter();
		super.show();
		setDate(curDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelbtn:
			dismiss();
			break;
		case R.id.okbtn:
			// The date is read before dismiss().
			listener.setData(getChooseDate());
			dismiss();
			break;
		}
	}

	/**
	 * 初始化滚筒数据适配器
	 */
	private void setupAdapter() {
		// In a Chinese locale each item is the number followed by its unit label. Otherwise the
		// item is the bare number.
		if (App.isChineseLocale(getContext())) {
			yearAdapter = new NumericWheelAdapter(YEAR_START, YEAR_END, "%1s"
					+ TEXT_YEAR);
			monthAdapter = new NumericWheelAdapter(1, 12, "%1s" + TEXT_MONTH);
		} else {
			yearAdapter = new NumericWheelAdapter(YEAR_START, YEAR_END, "%1s");
			monthAdapter = new NumericWheelAdapter(1, 12, "%1s");
		}
		yearWheel.setAdapter(yearAdapter);
		monthWheel.setAdapter(monthAdapter);
		yearWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// A year change only affects February's length, so the day wheel is rebuilt using
				// the month wheel's index plus one.
				valueDayAdapter(monthWheel.getCurrentItem() + 1);
			}
		});
		monthWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Month items run from 1 to 12, so index 0 maps to month 1.
				int month = wheel.getCurrentItem() + 1;
				valueDayAdapter(month);
			}
		});

		OnWheelClickedListener clickedListener = new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Tapping an item scrolls its wheel to that item with animation.
				wheel.setCurrentItem(itemIndex, true);
			}
		};

		yearWheel.addClickingListener(clickedListener);
		monthWheel.addClickingListener(clickedListener);
		dayWheel.addClickingListener(clickedListener);

		Calendar calendar = Calendar.getInstance();
		curYear = calendar.get(Calendar.YEAR) - YEAR_START;
		curMonth = calendar.get(Calendar.MONTH);
		curDay = calendar.get(Calendar.DAY_OF_MONTH);
		yearWheel.setCurrentItem(curYear - YEAR_START);
		yearWheel.setCurrentItem(curYear);
		monthWheel.setCurrentItem(curMonth);
		// Builds the day wheel for the current month. show() may then move all three wheels
		// through setDate.
		valueDayAdapter(curMonth + 1);

	}

	/**
	 * The day count is 31 for months 1, 3, 5, 7, 8, 10 and 12, and 30 for months 4, 6, 9 and 11.
	 * Month 2 gets 29 or 28 days depending on StringUtil.isRunNian for the selected year, and any
	 * other value gives 0 days. The method does nothing until the year adapter exists.
	 */
	private void valueDayAdapter(int monthFlag) {
		if (yearAdapter == null || yearWheel == null)
			return;
		int dayNum = 0;
		switch ((monthFlag)) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			dayNum = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			dayNum = 30;
			break;
		case 2:
			int currentItem = yearWheel.getCurrentItem();
			String str = yearAdapter.getItem(currentItem);

			// The year label is stripped before parsing. Without this, a Chinese-locale item would
			// not parse as a number.
			int year = Integer.parseInt(str.replace(TEXT_YEAR, ""));
			if (StringUtil.isRunNian(year))
				dayNum = 29;
			else
				dayNum = 28;
			break;
		default:
			break;
		}
		if (App.isChineseLocale(getContext())) {
			dayAdapter = new NumericWheelAdapter(1, dayNum, "%1s" + TEXT_DAY);
		} else {
			dayAdapter = new NumericWheelAdapter(1, dayNum, "%1s");
		}
		dayWheel.setAdapter(dayAdapter);
	}

	public String getChooseDate() {
		// Each part has its unit label stripped. Month and day then pass through
		// StringUtil.getFormatValue before the three parts are joined with "-".
		String year = yearAdapter.getItem(yearWheel.getCurrentItem()).replace(
				TEXT_YEAR, "");
		String month = monthAdapter.getItem(monthWheel.getCurrentItem())
				.replace(TEXT_MONTH, "");
		String day = dayAdapter.getItem(dayWheel.getCurrentItem()).replace(
				TEXT_DAY, "");

		month = StringUtil.getFormatValue(month);
		day = StringUtil.getFormatValue(day);
		return year + "-" + month + "-" + day;
	}

	/**
	 * Expects "year-month-day". Null, blank or anything not split into three parts leaves the
	 * wheels unchanged. The day adapter is rebuilt for the year and month before the day index is
	 * set.
	 */
	public void setDate(String curDate) {

		if (curDate != null && !"".equals(curDate.trim())) {
			String[] date = curDate.split("-");
			if (date.length == 3) {
				// For "1990-05-12": m = 5 and d = 12. With YEAR_START at 1920 the year index is
				// 70, the day wheel gets 31 items, and the wheels land on indexes 70, 4 and 11.
				int m = getIntValue(date[1]);
				int d = getIntValue(date[2]);

				// Integer.parseInt throws NumberFormatException if the year part is not numeric.
				yearWheel.setCurrentItem(Integer.parseInt(date[0]) - YEAR_START);
				valueDayAdapter(m);

				monthWheel.setCurrentItem(m - 1);
				dayWheel.setCurrentItem(d - 1);
			}
		}

	}

	/**
	 * A leading zero causes every "0" in the part to be removed, so "05" becomes "5". Parts
	 * without a leading zero, such as "10", are left whole.
	 */
	private int getIntValue(String value) {
		if (value.startsWith("0")) {
			value = value.replace("0", "");
		}
		return StringUtil.toInt(value, 0);
	}
}
