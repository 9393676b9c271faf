/*
 * Abstract bottom dialog with a single wheel whose content is fixed by the dataType given to the
 * constructor: numeric heights or weights, a time-zone list, a grade list or two sex options.
 * initDialog builds the wheel and the adapter for that type. The setCurrent-style methods move the
 * wheel to a prior value. The OK button reads the selected text from the adapter that matches
 * dataType and hands type, text and index to the subclass's onResult. show(String, List) can swap
 * in time-zone data and preselect a zone before showing.
 */
package com.brasavel.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelClickedListener;
import com.brasavel.widget.wheel.WheelAdapter;
import com.brasavel.widget.wheel.WheelView;

import java.util.List;

public abstract class ChooseDialog extends Dialog implements View.OnClickListener {

	public static final int DEF_CUR_TEXTSIZE = 40;
	public static final int DEF_ITEM_TEXTSIZE = 35;

	/**
	 * Range bounds passed to the numeric adapters. The minimum is also kept in minValue so a value
	 * can be turned back into a wheel index.
	 */
	private static final int HEIGHT_MIN = 30;
	private static final int HEIGHT_MAX = 220;
	private static final int WEIGHT_MIN = 2;
	private static final int WEIGHT_MAX = 157;

	private Context context;

	private WheelView chooseWV;
	private TextView tvCancel;
	private TextView tvOk;
	private TextView tvTitle;

	private NumericWheelAdapter adapter;

	private String[] gradeList;

	private ArrayWheelAdapter<String> stringAdapter;
	/**
	 * Created only for TYPE_TIMEZONE. stringAdapter is created for grade and sex, and adapter for
	 * height and weight.
	 */
	private TimeZoneAdapter mTimeZoneAdapter;

	private AlertDialog dialog;
	private AlertDialog.Builder builder;

	private int dataType;
	/**
	 * Offset between a numeric value and its wheel index. It is set only for height and weight and
	 * stays 0 otherwise.
	 */
	private int minValue;

	private String hightUnit;
	private String weightUnit;

	public static final int TYPE_HEIGHT = 1;
	public static final int TYPE_WEIGHT = 2;
	public static final int TYPE_TIMEZONE = 3;
	public static final int TYPE_GRADE = 4;
	public static final int TYPE_SEX = 5;

	public ChooseDialog(Context context, int dataType) {
		super(context, R.style.SW_Dialog);
		this.context = context;
		this.dataType = dataType;
		hightUnit = context.getResources().getString(R.string.hight_hint);
		weightUnit = context.getResources().getString(R.string.weight_hint);
		initDialog();
	}

	private void initDialog() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_choose, null);

		chooseWV = (WheelView) view.findViewById(R.id.wv_choose);
		tvCancel = (TextView) view.findViewById(R.id.setting_cancel);
		tvOk = (TextView) view.findViewById(R.id.setting_ok);
		tvTitle = (TextView) view.findViewById(R.id.setting_title);
		tvOk.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		chooseWV.setCyclic(true);

		setContentView(view);

		int defcur = ScreenUtils.getfontsize(context, DEF_CUR_TEXTSIZE);
		int defitem = ScreenUtils.getfontsize(context, DEF_ITEM_TEXTSIZE);

		chooseWV.setTextSize(defcur, defitem);

		chooseWV.setOnClickListener(this);
		
		// Any other dataType matches no case and builds no adapter.
		switch (dataType) {
		case TYPE_HEIGHT:
			tvTitle.setText(R.string.choose_dialog_title_hight);
			minValue = HEIGHT_MIN;
			adapter = new NumericWheelAdapter(HEIGHT_MIN, HEIGHT_MAX, "%1s cm");
			chooseWV.setAdapter(adapter);
			// setCurrent maps a value v to index v - minValue, so by that mapping index 50 is 80
			// cm.
			chooseWV.setCurrentItem(50);
			chooseWV.setVisibleItems(5); // Number of items
			break;
		case TYPE_WEIGHT:
			tvTitle.setText(R.string.choose_dialog_title_weight);
			minValue = WEIGHT_MIN;
			adapter = new NumericWheelAdapter(WEIGHT_MIN, WEIGHT_MAX, "%1s kg",
					11);
			chooseWV.setAdapter(adapter);
			chooseWV.setCurrentItem(20);
			chooseWV.setVisibleItems(5); // Number of items
			break;
		case TYPE_TIMEZONE:
			tvTitle.setText(R.string.holderdetail_time_zone_title);
			mTimeZoneAdapter = new TimeZoneAdapter(context.getResources().getStringArray(R.array.time_zone_value));
			chooseWV.setAdapter(mTimeZoneAdapter);
			chooseWV.setCurrentItem(0);
			chooseWV.setVisibleItems(9); // Number of items	
			// The nine visible rows use smaller text than the other types, 5 and 10 below the
			// default item size.
			chooseWV.setTextSize(defitem - 5, defitem - 10);
			
			break;
		case TYPE_GRADE:
			tvTitle.setText(R.string.add_capsule_grade);
			stringAdapter = new ArrayWheelAdapter<String>(context
					.getResources().getStringArray(R.array.add_capsule_grade));
			chooseWV.setAdapter(stringAdapter);
			chooseWV.setCurrentItem(0);
			chooseWV.setVisibleItems(5);
			break;
		case TYPE_SEX:
			tvTitle.setText(R.string.add_capsule_sex);
			stringAdapter = new ArrayWheelAdapter<String>(new String[] {
					context.getString(R.string.add_capsule_m),
					context.getString(R.string.add_capsule_w) });
			chooseWV.setAdapter(stringAdapter);
			chooseWV.setCurrentItem(0);
			chooseWV.setVisibleItems(3); // Number of items
			chooseWV.setCyclic(false);// 不循环滚动
			break;
		}

		// Tapping a row scrolls to it with animation. The wheel also has this dialog as its click
		// listener, and onClick ignores its id through the default case.
		chooseWV.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		});

		Window dialogWindow = getWindow();
		dialogWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialogWindow.setGravity(Gravity.BOTTOM); // 显示在底部

		// Together with BOTTOM gravity and the transparent background, this lays the dialog along
		// the bottom edge across the whole screen.
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		// 获取对话框当前的参数值
		lp.height = LayoutParams.WRAP_CONTENT; // 高度
		lp.width = display.getWidth(); // 宽度设置为屏幕宽度
		dialogWindow.setAttributes(lp);
	}

	/**
	 * 设置当前值
	 * 
	 * @param current
	 */
	public void setCurrent(String current) {
		// Keeps the integer part of a decimal, or else the text before the height unit, and turns
		// it into an index by subtracting minValue. For height, "170.5" becomes "170" and index
		// 140. Only a non-negative index moves the wheel. If toInt returns its fallback minValue,
		// the index is 0, the first item.
		if (StringUtil.isValid(current)) {
			if (current.contains(".")) {
				current = current.split("\\.")[0];
			} else if (current.contains(hightUnit)) {
				current = current.split(hightUnit)[0];
			}
			current = current.trim();
			int index = StringUtil.toInt(current, minValue)
					- minValue;
			if (index >= 0)
				chooseWV.setCurrentItem(index);
		}
	}

	/**
	 * 设置当前值
	 * 
	 * @param current
	 */
	public void setCurrent(int current) {
		// A negative index is ignored and the wheel keeps its position.
		if (current >= 0)
			chooseWV.setCurrentItem(current);
	}

	/**
	 * 设置体重滚动起始位置
	 * 
	 * @param weight
	 */
	public void setWeightCurrent(String weight) {
		if (StringUtil.isValid(weight)) {
			// Strips the weight unit and parses with Float.valueOf, which throws
			// NumberFormatException on text that is still not a number.
			Float f = Float.valueOf(weight.replace(weightUnit, ""));
			int current;
			// Values up to 10 map at two steps per unit: 5 gives (5-2)/0.5-1 = 5. Larger values
			// map one step per unit from 15: 20 gives 20-10+15 = 25, the same index used when no
			// weight is given.
			if (f <= 10) {
				current = (int) ((f - 2) / 0.5) - 1;
			} else {
				current = (int) (f - 10 + 15);
			}
			chooseWV.setCurrentItem(current);
		} else {
			chooseWV.setCurrentItem(25);// 默认项
		}
	}

	/**
	 * 由用户设定等级就自动跳到所选的等级项
	 * 
	 * @param grade
	 */
	public void setGradeCurrent(String grade) {
		// An empty grade leaves the wheel untouched. A grade not found in the array selects index
		// 0.
		if (StringUtil.isValid(grade)) {
			gradeList = context.getResources().getStringArray(
					R.array.add_capsule_grade);
			for (int j = 0; j < gradeList.length; j++) {
				if (grade.equals(gradeList[j])) {
					chooseWV.setCurrentItem(j);
					return;
				}
			}
			chooseWV.setCurrentItem(0);
		}

	}

	/**
	 * 获取当前选中的值
	 * 
	 * @return
	 */
	public String getCurrent() {
		int index = chooseWV.getCurrentItem();
		// Reads from the numeric adapter, which exists only for height and weight, and returns the
		// text before the first space, the number without its unit.
		return index >= 0 ? adapter.getItem(index).split(" ")[0] : "";
	}

	/**
	 * Called on OK with the dataType, the selected item's full text and its wheel index, before
	 * the dialog is dismissed.
	 */
	protected abstract void onResult(int type, String result, int index);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_cancel:
			dismiss();
			break;

		case R.id.setting_ok:
			final int selected = chooseWV.getCurrentItem();
			String selectedText;
			if(dataType == ChooseDialog.TYPE_TIMEZONE) {
				selectedText = mTimeZoneAdapter.getItem(selected);
			} else {
			selectedText = dataType == ChooseDialog.TYPE_GRADE 
					|| dataType == ChooseDialog.TYPE_SEX ? stringAdapter.getItem(selected) : adapter.getItem(selected);
			}
			onResult(dataType, selectedText, selected);
			dismiss();
			break;

		default:
			break;
		}
	}
	
	public void show(String holderTimeZone,
			List<TimeZone> mTimeZoneList) {
		// A non-null list replaces the string array as the source, and setting the adapter again
		// hands the wheel the new data.
		if (mTimeZoneList != null) {
			mTimeZoneAdapter.mTimeZoneList = mTimeZoneList;
			chooseWV.setAdapter(mTimeZoneAdapter);
		}
		// Picks the first entry equal to or containing the given zone, falls back to index 0, and
		// moves there without animation before the dialog shows. With a list, entries read
		// "name(gmt)", so text matching either part is found.
		if(!TextUtils.isEmpty(holderTimeZone)) {
			int index = 0;
			for (int i = 0; i < mTimeZoneAdapter.getItemsCount(); i++) {
				String tz = mTimeZoneAdapter.getItem(i);
				if(tz.equals(holderTimeZone) || tz.contains(holderTimeZone)) {
					index = i;
					break;
				}
			}
			chooseWV.setCurrentItem(index, false);
		}
		super.show();
	}
	
	/**
	 * Wheel adapter over the resource string array, or over mTimeZoneList once show assigns it.
	 * The list takes precedence for both the count and the item text.
	 */
	class TimeZoneAdapter implements WheelAdapter {

        // Values
        private String[] mTimeZoneArray;
        // TimeZoneList
        private List<TimeZone> mTimeZoneList;
        
        /**
         * Constructor
         * 
         * @param timeZones
         *            the setTimeZones
         */
        public TimeZoneAdapter(String[] timeZones) {
            super();
            if (timeZones == null) {
                throw new NullPointerException("TimeZoneArray cannot be null");
            }
            this.mTimeZoneArray = timeZones;
        }

        @Override
		public int getItemsCount() {
            return mTimeZoneList != null ? mTimeZoneList.size() : mTimeZoneArray.length;
		}

		@Override
		public String getItem(int index) {
            String s;
            if(mTimeZoneList != null) {
            	TimeZone tz = mTimeZoneList.get(index);
            	s = String.format("%s(%s)", tz.getName(), tz.getGmt());
            } else {
            	s = mTimeZoneArray[index];
            }
            return s;
		}

		@Override
		public int getMaximumLength() {
			return -1;
		}
    }
}
