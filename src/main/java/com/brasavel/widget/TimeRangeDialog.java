/*
 * Lets the user pick a start label and an end label from one array on two wheels. Change listeners
 * push the other wheel past the one being moved, so start normally stays before end. show(String,
 * listener) stores the callback and preselects both wheels from a "start-end" string. Either
 * button closes the dialog and clears the callback, but only the add button reports the chosen
 * indices and labels.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.WheelView;

public class TimeRangeDialog extends Dialog implements View.OnClickListener {

    private WheelView start_time;
    private WheelView end_time;
    private String[] mTimeArray;

    private OnTimeRangeChooseListener mListener;

    /**
     * title is a string resource id, and zero or less keeps the layout's title. The clamping below
     * uses mTimeArray.length - 2, so the array should hold at least two labels.
     */
    public TimeRangeDialog(Context context, int title, String[] timeArray) {
        super(context, R.style.dw_dialog);

        setContentView(R.layout.dialog_add_dtime);
        mTimeArray = timeArray;

        start_time = (WheelView) findViewById(R.id.start_time);
        end_time = (WheelView) findViewById(R.id.end_time);

        if (title > 0) {
            TextView titleTv = (TextView) findViewById(R.id.tv_title);
            titleTv.setText(title);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);


        // Both wheels get the same two text sizes, derived through ScreenUtils from 40 and 35, and
        // show five rows at a time.
        int defcur = ScreenUtils.getfontsize(getContext(), 40);
        int defitem = ScreenUtils.getfontsize(getContext(), 35);
        start_time.setTextSize(defcur, defitem);
        start_time.setVisibleItems(5);
        start_time.setAdapter(new ArrayWheelAdapter<String>(mTimeArray));
        start_time.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int endTimeValue = end_time.getCurrentItem();
                // Only a start moved past the end is corrected. With 24 labels and end at 10,
                // moving start to 12 sets end to 13. Moving start to 23, the last slot, leaves no
                // room after it, so start drops to 22 and end goes to 23.
                if (newValue > endTimeValue) {
                    if (newValue < mTimeArray.length - 1) {
                        end_time.setCurrentItem(newValue + 1);
                    } else {
                        wheel.setCurrentItem(mTimeArray.length - 2);
                        end_time.setCurrentItem(mTimeArray.length - 1);
                    }
                }
            }
        });
        end_time.setTextSize(defcur, defitem);
        end_time.setVisibleItems(5);
        end_time.setAdapter(new ArrayWheelAdapter<String>(mTimeArray));
        end_time.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int startTimeValue = start_time.getCurrentItem();
                // This mirrors the start rule. With start at 10, moving end to 8 sets start to 7,
                // and moving end to 0 forces start to 0 and end to 1.
                if (newValue < startTimeValue) {
                    if (newValue > 0) {
                        start_time.setCurrentItem(newValue - 1);
                    } else {
                        start_time.setCurrentItem(0);
                        wheel.setCurrentItem(1);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add) {
            final int start = start_time.getCurrentItem();
            final int end = end_time.getCurrentItem();
            final String sTime = start_time.getAdapter().getItem(start);
            final String eTime = end_time.getAdapter().getItem(end);
            if (mListener != null)
                mListener.onTimeRangeChoose(start, sTime, end, eTime);
        }
        // This runs for either button, so a later show needs a new listener.
        dismiss();
        mListener = null;
    }

    public void show(String TimeRange, final OnTimeRangeChooseListener listener) {
        if (listener == null) throw new NullPointerException("OnTimeRangeChooseListener cannot be null");
        mListener = listener;
        if (TimeRange != null) {
            // If the split does not give exactly two parts, nothing changes. A label that is not
            // found leaves its wheel where it was.
            String[] array = TimeRange.split("-");
            if (array.length == 2) {
                String sTime = array[0];
                String eTime = array[1];
                for (int i = 0; i < mTimeArray.length; i++) {
                    if (sTime.equals(mTimeArray[i])) {
                        start_time.setCurrentItem(i);
                    }
                    if (eTime.equals(mTimeArray[i])) {
                        end_time.setCurrentItem(i);
                    }
                }
            }

        }
        super.show();
    }

    public interface OnTimeRangeChooseListener {

        void onTimeRangeChoose(int sIndex, String sTime, int eIndex, String eTime);
    }


}
