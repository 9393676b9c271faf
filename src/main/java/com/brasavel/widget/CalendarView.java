/*
 * All state lives in four Calendars: month, today and limit with their time cleared, and selected,
 * which is copied from a tapped cell. Drawing and hit testing share one geometry: getFirstColumn,
 * getRowCount and the cell size. Row 0 holds the weekday names, and day d sits at grid index
 * firstColumn + d - 1. Taps reach getDayAt through the GestureDetector. Paging changes month and
 * requests a new layout, because the row count, and with it the wrap-content height, may change.
 */
package com.brasavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Month grid: a row of week day names, then one row per week of the shown month. It opens on the
 * current month and pages by one month with clickLeftMonth/clickRightMonth. Tapping a day reports
 * its date, except days before the limit set with setLimitCalendar, which are grayed out. Today is
 * marked with a ring and the last tapped day is filled.
 */
public class CalendarView extends View {

    public interface OnItemClickListener {
        void OnItemClick(Date date);
    }

    private static final int TEXT_COLOR = 0xFF333333;
    private static final int DISABLED_COLOR = 0xFFCCCCCC;
    private static final int WEEK_COLOR = 0xFF999999;
    private static final int MARK_COLOR = 0xFF4FC3F7;

    private OnItemClickListener onItemClickListener;

    /**
     * First day of the shown month.
     */
    private Calendar month;
    /**
     * Midnight of the day the view was built; onDraw compares day cells with it using equals.
     */
    private Calendar today;
    /**
     * null means no lower bound; days strictly before it are drawn gray and ignore taps.
     */
    private Calendar limit;
    /**
     * A clone of month with the tapped day set, so equals matches exactly one cell, and only while
     * its month is shown.
     */
    private Calendar selected;

    private String[] weekNames = new String[7];
    private Paint textPaint;
    private Paint markPaint;
    private GestureDetector gestureDetector;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        today = Calendar.getInstance();
        clearTime(today);
        month = (Calendar) today.clone();
        // month keeps today's cleared time, so the day clones made from it compare equal to today
        // or limit at midnight.
        month.set(Calendar.DAY_OF_MONTH, 1);

        // 周日开头
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed by the Calendar day constants and leaves index 0 unused,
            // so Calendar.SUNDAY + i puts Sunday in weekNames[0].
            weekNames[i] = shortWeekdays[Calendar.SUNDAY + i];
        }

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setColor(MARK_COLOR);
        // Ring line width of 1dp, converted to pixels.
        markPaint.setStrokeWidth(getResources().getDisplayMetrics().density);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Calendar day = getDayAt(e.getX(), e.getY());
                // before compares full times; limit and cells are both at midnight, so the limit
                // day itself stays selectable.
                if (day != null && (limit == null || !day.before(limit))) {
                    selected = day;
                    invalidate();
                    if (onItemClickListener != null) {
                        onItemClickListener.OnItemClick(day.getTime());
                    }
                }
                return true;
            }
        });
    }

    private static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Earliest day that can be picked; its time of day is ignored.
     */
    public void setLimitCalendar(Calendar calendar) {
        // Cloned so that clearing the time leaves the caller's Calendar untouched.
        limit = (Calendar) calendar.clone();
        clearTime(limit);
        invalidate();
    }

    /**
     * Header text of the shown month, e.g. "2024-05".
     */
    public String getYearAndmonth() {
        return String.format("%d-%02d", getYear(), getmonth() + 1);
    }

    public int getYear() {
        return month.get(Calendar.YEAR);
    }

    /**
     * Shown month, 0 for January like Calendar.MONTH.
     */
    public int getmonth() {
        return month.get(Calendar.MONTH);
    }

    public void clickLeftMonth() {
        // The day stays at 1, and add rolls the year: January minus one month is December of the
        // year before.
        month.add(Calendar.MONTH, -1);
        // The row count can vary from 4 to 6 between months, which changes the measured height
        // when it is not fixed.
        requestLayout();
        invalidate();
    }

    public void clickRightMonth() {
        month.add(Calendar.MONTH, 1);
        requestLayout();
        invalidate();
    }

    private int getFirstColumn() {
        // Gives 0 for Sunday through 6 for Saturday, matching the Sunday-first header.
        return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int getRowCount() {
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A 31-day month starting on Saturday needs (6 + 31 + 6) / 7 = 6 rows; a 28-day month
        // starting on Sunday needs (0 + 28 + 6) / 7 = 4.
        return (getFirstColumn() + days + 6) / 7;
    }

    private float getCellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
    }

    private float getCellHeight() {
        // The extra row is for the weekday names.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) (getRowCount() + 1);
    }

    /**
     * The day under a point, or null outside the days of the shown month.
     */
    private Calendar getDayAt(float x, float y) {
        int column = (int) ((x - getPaddingLeft()) / getCellWidth());
        // The -1 skips the header row.
        int row = (int) ((y - getPaddingTop()) / getCellHeight()) - 1;
        if (column < 0 || column > 6 || row < 0) {
            return null;
        }
        // With 100x80 cells, no padding and firstColumn 3, a tap at (250, 170) gives column 2 and
        // row 1, so day = 7 + 2 - 3 + 1 = 7.
        int day = row * 7 + column - getFirstColumn() + 1;
        if (day < 1 || day > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return null;
        }
        Calendar cal = (Calendar) month.clone();
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // 格子高度为宽度的七分之一的 0.8 倍
            float cell = (width - getPaddingLeft() - getPaddingRight()) / 7f * 0.8f;
            // For example, 700 pixels wide with no padding gives 80-pixel cells; 5 week rows plus
            // the header make a height of 480.
            height = (int) (cell * (getRowCount() + 1)) + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getCellWidth();
        float cellHeight = getCellHeight();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so this offset moves the baseline until the
        // glyphs centre on the given y.
        float textOffset = -(fm.ascent + fm.descent) / 2;
        // 0.4 of the smaller cell side keeps each circle inside its cell, with a gap to its
        // neighbours.
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;

        textPaint.setColor(WEEK_COLOR);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weekNames[i], getPaddingLeft() + cellWidth * (i + 0.5f),
                    getPaddingTop() + cellHeight / 2 + textOffset, textPaint);
        }

        int firstColumn = getFirstColumn();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A single clone is reused for every day; only its day of month changes.
        Calendar day = (Calendar) month.clone();
        for (int d = 1; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            int index = firstColumn + d - 1;
            float cx = getPaddingLeft() + cellWidth * (index % 7 + 0.5f);
            // The +1.5 adds the header row plus half a cell to reach the centre; e.g. firstColumn
            // 3 and d 10 give index 12, column 5, row 1, and cy = top + 2.5 cells.
            float cy = getPaddingTop() + cellHeight * (index / 7 + 1.5f);
            boolean isSelected = selected != null && selected.equals(day);
            // The filled mark replaces today's ring when both fall on one day, and below, white
            // text takes precedence over the gray of a disabled day.
            if (isSelected) {
                markPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, radius, markPaint);
            } else if (today.equals(day)) {
                markPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cx, cy, radius, markPaint);
            }
            if (isSelected) {
                textPaint.setColor(0xFFFFFFFF);
            } else if (limit != null && day.before(limit)) {
                textPaint.setColor(DISABLED_COLOR);
            } else {
                textPaint.setColor(TEXT_COLOR);
            }
            canvas.drawText(String.valueOf(d), cx, cy + textOffset, textPaint);
        }
    }
}
