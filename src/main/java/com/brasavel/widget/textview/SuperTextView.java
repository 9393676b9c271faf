package com.brasavel.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Settings row: a left text, a right text, an optional right checkbox and top/bottom divider
 * lines. From XML it reads the framework attributes android:text (left text),
 * android:drawableLeft (icon before it), android:drawableRight (e.g. an arrow after the right
 * text), android:checkable (show the checkbox) and android:checked. A click on the row is a plain
 * View click; a tap on the checkbox toggles it and then calls the OnSuperTextViewClickListener.
 */
public class SuperTextView extends RelativeLayout {

    private static final int[] ATTRS = {
            android.R.attr.checked, android.R.attr.text, android.R.attr.drawableLeft,
            android.R.attr.drawableRight, android.R.attr.checkable
    };

    private static final int TEXT_COLOR = 0xFF333333;
    private static final int RIGHT_TEXT_COLOR = 0xFF999999;
    private static final int LINE_COLOR = 0xFFE0E0E0;

    private Context mContext;
    private TextView leftTextView, rightTextView;
    private CheckBox rightCheckBox;
    private View topLineView, bottomLineView;
    private LayoutParams rightTVParams, topLineParams, bottomLineParams;
    private int mPadding;

    private OnSuperTextViewClickListener mListener;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mPadding = dip2px(15);
        setMinimumHeight(dip2px(48));

        TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);
        boolean checked = ta.getBoolean(0, false);
        CharSequence leftText = ta.getText(1);
        Drawable leftDrawable = ta.getDrawable(2);
        Drawable rightDrawable = ta.getDrawable(3);
        boolean checkable = ta.getBoolean(4, false);
        ta.recycle();

        leftTextView = new TextView(context);
        LayoutParams leftParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
        leftParams.setMargins(mPadding, 0, 0, 0);
        leftTextView.setLayoutParams(leftParams);
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        leftTextView.setTextColor(TEXT_COLOR);
        leftTextView.setText(leftText);
        leftTextView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        leftTextView.setCompoundDrawablePadding(dip2px(10));
        addView(leftTextView);

        rightTextView = new TextView(context);
        rightTVParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rightTVParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
        rightTVParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
        rightTVParams.setMargins(0, 0, mPadding, 0);
        rightTextView.setLayoutParams(rightTVParams);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightTextView.setTextColor(RIGHT_TEXT_COLOR);
        rightTextView.setSingleLine(true);
        rightTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
        rightTextView.setCompoundDrawablePadding(dip2px(5));
        addView(rightTextView);

        if (checkable) {
            initCheckBox();
            rightCheckBox.setChecked(checked);
        }
        initBottomLineView(0);
    }

    /**
     * The checkbox is also built on first use from code, so a row becomes checkable as soon as it
     * is used as one.
     */
    private void initCheckBox() {
        if (rightCheckBox != null) {
            return;
        }
        rightCheckBox = new CheckBox(mContext);
        rightCheckBox.setId(View.generateViewId());
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
        params.setMargins(0, 0, mPadding, 0);
        rightCheckBox.setLayoutParams(params);
        rightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    mListener.onRightChoeckBoxClick(SuperTextView.this);
                }
            }
        });
        addView(rightCheckBox);

        // 右侧文字移到复选框左边
        rightTVParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        rightTVParams.addRule(RelativeLayout.LEFT_OF, rightCheckBox.getId());
        rightTextView.setLayoutParams(rightTVParams);
    }

    private void initTopLineView(int margin) {
        topLineParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dip2px(0.5f)));
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
        topLineParams.setMargins(margin, 0, margin, 0);
        topLineView = new View(mContext);
        topLineView.setLayoutParams(topLineParams);
        topLineView.setBackgroundColor(LINE_COLOR);
        addView(topLineView);
    }

    private void initBottomLineView(int margin) {
        bottomLineParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dip2px(0.5f)));
        bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
        bottomLineParams.setMargins(margin, 0, margin, 0);
        bottomLineView = new View(mContext);
        bottomLineView.setLayoutParams(bottomLineParams);
        bottomLineView.setBackgroundColor(LINE_COLOR);
        addView(bottomLineView);
    }

    public SuperTextView setRightString(String rightString) {
        rightTextView.setText(rightString);
        return this;
    }

    /**
     * Left and right margin in dp of both lines; a missing line is added.
     */
    public SuperTextView setBothLineMargin(int margin) {
        setTopLineMargin(margin);
        setBottomLineMargin(margin);
        return this;
    }

    /**
     * Left and right margin in dp of the top line; a missing line is added.
     */
    public SuperTextView setTopLineMargin(int margin) {
        int lineMargin = dip2px(margin);
        if (topLineView == null) {
            initTopLineView(lineMargin);
        } else {
            topLineParams.setMargins(lineMargin, 0, lineMargin, 0);
            topLineView.setLayoutParams(topLineParams);
        }
        return this;
    }

    /**
     * Left and right margin in dp of the bottom line.
     */
    public SuperTextView setBottomLineMargin(int margin) {
        int lineMargin = dip2px(margin);
        if (bottomLineView == null) {
            initBottomLineView(lineMargin);
        } else {
            bottomLineParams.setMargins(lineMargin, 0, lineMargin, 0);
            bottomLineView.setLayoutParams(bottomLineParams);
        }
        return this;
    }

    /**
     * Margins in px of this row inside its parent.
     */
    public SuperTextView setMargin(int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
        return this;
    }

    public SuperTextView setRightCheckboxIsClickable(boolean clickable) {
        initCheckBox();
        rightCheckBox.setClickable(clickable);
        return this;
    }

    /**
     * Changes the checkbox like a tap would, so an attached listener is called when the state
     * changes.
     */
    public SuperTextView setCbChecked(boolean checked) {
        initCheckBox();
        rightCheckBox.setChecked(checked);
        return this;
    }

    public boolean getCbisChecked() {
        return rightCheckBox != null && rightCheckBox.isChecked();
    }

    public SuperTextView setOnSuperTextViewClickListener(OnSuperTextViewClickListener listener) {
        mListener = listener;
        return this;
    }

    private int dip2px(float dp) {
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Extended by callers, overriding the callbacks they need.
     */
    public static abstract class OnSuperTextViewClickListener {

        /**
         * Called after the right checkbox has changed its state.
         */
        public void onRightChoeckBoxClick(SuperTextView superTextView) {
        }
    }
}
