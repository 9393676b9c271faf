/*
 * Builds a form row as a RelativeLayout: an EditText with an optional left icon, an optional left
 * label, an optional clear button, at most one right-side view (text, button or circular image),
 * and optional top and bottom divider lines. The constructor computes pixel defaults, getAttr
 * overwrites them from XML attributes, and init then adds the children in a fixed order. Children
 * are linked through fixed resource ids, with the field anchored RIGHT_OF the left views and
 * LEFT_OF the clear button or right view. Focus and text changes on the field control the clear
 * button and the divider thickness, and single-slot listeners forward events to callers.
 */
package com.brasavel.widget.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.widget.imageview.CircleImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one right-side view is built at a time, and every kind uses the id cetRightViewId, so the
 * clear button and the field can anchor to it whichever kind exists.
 */
public class CommonEditText extends RelativeLayout {

    /**
     * child views and their layout params
     */
    private ImageView leftIconImage, clearButton;
    private Button rightButton;
    private CircleImageView rightImageView;
    private TextView leftTextView, rightTextView;
    private EditText editText;
    private View topLineView, bottomLineView;
    /**
     * Held as fields so the focus listener and the margin setters can adjust the same params after
     * creation; the focus listener reassigns topLineParams and bottomLineParams from the live line
     * views.
     */
    private LayoutParams leftIconParams, leftTVParams, editTextParams, clearButtonParams,
            rightTVParams, rightBTParams, rightIVParams;
    private LayoutParams topLineParams, bottomLineParams;


    private Drawable mLeftIconDrawable, mBackgroundDrawable, mClearButtonDrawable;
    private Drawable mRightTextViewBackgroundDrawable, mRightButtonBackgroundDrawable, mRightImageViewDrawable;

    /**
     * Each is null when its attribute is absent; a null mLeftTextViewString means no left label is
     * built, and a null mTextString leaves the field empty at start.
     */
    private CharSequence mTextString, mLeftTextViewString, mRightTextViewString, mRightButtonString, mHintString;
    /**
     * Sizes are in pixels, read with getDimensionPixelSize and applied with COMPLEX_UNIT_PX, so
     * they are not scaled a second time; defaultSize is 16sp converted once in the constructor.
     */
    private int mTextSize, mLeftTextSize, mRightTextSize, mRightButtonTextSize, defaultSize;

    /**
     * defaultColor is the fallback for every text and hint color; defaultDividerLineColor is the
     * fallback for the divider lines.
     */
    private int defaultColor = 0xFF2d2d2d, defaultDividerLineColor = 0xFFa9a9a9;
    private int mTextColor, mLeftTextColor, mRightTextColor, mRightButtonTextColor, mHintColor;

    private int mBackgroundColor = Color.WHITE, mDividerLineColor;
    /**
     * Each per-side padding falls back to its all-sides value, which falls back to 0 for the left
     * label and the field and to defaultPadding for the right view; for example, an all-sides
     * padding of 8px with only a left padding of 2px yields 2, 8, 8, 8.
     */
    private int mLeftIconDrawablePadding, mLeftTextViewPadding, mLeftTextViewPaddingLeft, mLeftTextViewPaddingTop, mLeftTextViewPaddingRight,
            mLeftTextViewPaddingBottom, mEditTextPadding, mEditTextPaddingLeft, mEditTextPaddingTop,
            mEditTextPaddingRight, mEditTextPaddingBottom, mRightViewPadding, mRightViewPaddingLeft, mRightViewPaddingTop,
            mRightViewPaddingRight, mRightViewPaddingBottom, defaultPadding;

    /**
     * Margins use the same fallback chain, from per side to all sides to 0, where the right view's
     * last fallback is defaultMargin, itself 0.
     */
    private int mLeftTextViewMargins, mLeftTextViewMarginLeft, mLeftTextViewMarginTop, mLeftTextViewMarginRight,
            mLeftTextViewMarginBottom, mEditTextMargins, mEditTextMarginLeft, mEditTextMarginTop,
            mEditTextMarginRight, mEditTextMarginBottom, mRightViewMargins, mRightViewMarginLeft,
            mRightViewMarginTop, mRightViewMarginRight, mRightViewMarginBottom, defaultMargin;

    /**
     * Values are pixel sizes or the negative MATCH_PARENT/WRAP_CONTENT constants; the constructor
     * seeds them before getAttr, so an absent attribute keeps the seeded value.
     */
    private int mDividerLineHeight, mLeftIconWidth, mLeftIconHeight, mLeftTextViewWidth, mLeftTextViewHeight,
            mEditTextWidth, mEditTextHeight, mClearButtonWidth, mClearButtonHeight, mRightViewWidth, mRightViewHeight;

    /**
     * These are integer codes matching the constants below; the initial mMaxEms and mMaxLength
     * serve as getAttr fallbacks and reach the field as setMaxEms and a LengthFilter.
     */
    private int mInputType, mRightViewType, mDividerLineType, mTextGravity, mMaxEms = 10, mMaxLength = 30, mLines = 1;

    /**
     * Holds the characters the field refuses; initText wraps the string in a regex character
     * class, and a null or empty value adds no character filter.
     */
    private String mEditTextFilter;

    /**
     * These are the left and right insets of the divider lines in pixels; the shared value
     * overrides the per-line ones only for the BOTH type and only when it is above zero.
     */
    private int mDividerLineMarginLR, mTopDividerLineMarginLR, mBottomDividerLineMarginLR;

    /**
     * enableClearButton decides whether a clear button is built; mTextCenterInParent replaces the
     * field's side anchoring with centering and a wrap-content size.
     */
    private boolean mSingleLine = true, enableClearButton = false, mRightViewIsClickable = false, mTextCenterInParent = false;

    //listener
    private OnCommonRightViewClickListener onRightViewClick;
    /**
     * Each listener slot holds one listener, and each setter replaces the previous one; the inner
     * listeners installed in initCenterText read these fields on every event, so setting them
     * after construction still works.
     */
    private OnCommonEditTextKeyListener onKeyListener;
    /**
     * Despite the add-style setter name, only one watcher is held, and a second call replaces the
     * first.
     */
    private CommonTextWatcher textWatcher;

    //input type
    private static final int INPUT_TYPE_TEXT = 0;
    /**
     * These codes are read from cet_input_type and mapped in setTextInputType; getAttr defaults to
     * INPUT_TYPE_TEXTEMAILADDRESS, not INPUT_TYPE_TEXT.
     */
    private static final int INPUT_TYPE_TEXTEMAILADDRESS = 1;
    private static final int INPUT_TYPE_TEXTPASSWORD = 2;
    private static final int INPUT_TYPE_NUMBER = 3;
    private static final int INPUT_TYPE_NUMBERPASSWORD = 4;
    private static final int INPUT_TYPE_PHONE = 5;

    //line type
    private static final int NONE = 0;
    /**
     * These are the divider codes used by initLineView and setLineType; DEFAULT below equals
     * BOTTOM, so without the attribute only a bottom line is drawn.
     */
    private static final int TOP = 1;
    private static final int BOTTOM = 2;
    private static final int BOTH = 3;

    //rightView type
    private static final int RIGHTVIEW_TYPE_DEFAULT = 0;
    /**
     * Codes 1 to 3 each build one right view, and any other value builds none, in which case the
     * clear button anchors to the parent's right edge.
     */
    private static final int TEXTVIEW = 1;
    private static final int BUTTON = 2;
    private static final int IMAGEVIEW = 3;

    // left & right textGravity
    private static final int DEFAULT_Gravity = 0;
    /**
     * DEFAULT_Gravity and Gravity_Left_Center share the value 0, so an absent cet_text_gravity
     * selects the left-aligned case in setTextViewGravity.
     */
    private static final int Gravity_Left_Center = 0;
    private static final int Gravity_Center = 1;
    private static final int Gravity_Right_Center = 2;

    private static final int DEFAULT = 2;

    private Context mContext;

    public CommonEditText(Context context) {
        this(context, null);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        // Defaults must be set before getAttr, which passes them as fallbacks to the TypedArray
        // getters.
        defaultSize = sp2px(context, 16);
        defaultMargin = 0;
        defaultPadding = dip2px(context, 5);
        mRightViewPadding = dip2px(context, 10);
        // 35dp is the default square size of the left icon and the clear button; the WRAP_CONTENT
        // values are negative constants that pass through unchanged as layout sizes.
        int defaultImageViewWidth = dip2px(mContext, 35), defaultTextViewWidth = ViewGroup.LayoutParams.WRAP_CONTENT,
                defaultRightButtonHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Through dip2px's +0.5 rounding, 0.5dp becomes 1px at density 1.0 or 2.0 and 2px at
        // density 3.0.
        mDividerLineHeight = dip2px(context, 0.5f);

        mLeftIconWidth = mLeftIconHeight = defaultImageViewWidth;
        mLeftTextViewWidth = mLeftTextViewHeight = defaultTextViewWidth;
        mEditTextWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        mEditTextHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        mClearButtonWidth = mClearButtonHeight = defaultImageViewWidth;
        mRightViewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        mRightViewHeight = defaultRightButtonHeight;

        // getAttr must run before init, since init reads every field that getAttr fills.
        getAttr(attrs);

        init();
    }

    /**
     * This overload takes this class's own interface, unlike View.setOnKeyListener; the stored
     * listener receives key events from the inner EditText through the key listener set in
     * initCenterText.
     */
    public void setOnKeyListener(OnCommonEditTextKeyListener listener){
        onKeyListener = listener;
    }

    public void addTextChangedListener(CommonTextWatcher textChangedListener) {
        textWatcher = textChangedListener;
    }

    /**
     * This only takes effect for right views built with cet_right_view_is_clickable; otherwise no
     * click listener is attached to forward clicks here.
     */
    public void setOnRightViewClickListener(OnCommonRightViewClickListener listener){
        onRightViewClick = listener;
    }

    public interface OnCommonEditTextKeyListener{
        boolean onKey(View v, int keyCode, KeyEvent event);
    }

    /**
     * The callbacks mirror TextWatcher's three callbacks and are fed, with the same arguments, by
     * the watcher on the inner field.
     */
    public interface CommonTextWatcher{
        void beforeTextChanged(CharSequence s, int start, int count, int after);
        void onTextChanged(CharSequence s, int start, int before, int count);
        void afterTextChanged(Editable s);
    }

    public interface OnCommonRightViewClickListener {
        void onClick(View view);
    }

    /**
     * Order matters: initLeftText checks leftIconImage, and initCenterText runs last because it
     * checks which side views exist before anchoring the field to their ids.
     */
    private void init() {

        initCommonView();

        initLineView();

        if (mLeftIconDrawable != null)
            initLeftImageView();

        if (mLeftTextViewString != null)
            initLeftText();

        if (enableClearButton)
            initClearButtonView();

        // At most one right view is built; unknown codes fall to default and build none.
        switch (mRightViewType) {
            case TEXTVIEW:
                initRightText();
                break;
            case BUTTON:
                initRightButton();
                break;
            case IMAGEVIEW:
                initRightImageView();
                break;

            default:
                break;
        }
        initCenterText();
    }

    /**
     * set common view params
     */
    private void initCommonView() {
        if (mBackgroundDrawable != null) {
            setBackgroundDrawable(mBackgroundDrawable);
        }
    }

    /**
     * set line view
     */
    private void initLineView() {
        // This runs once from init; later changes go through setLineType, which creates missing
        // lines lazily.
        switch (mDividerLineType) {
            case NONE:
                break;
            case TOP:
                initTopLineView(mTopDividerLineMarginLR);
                break;

            case BOTTOM:
                initBottomLineView(mBottomDividerLineMarginLR);
                break;

            case BOTH:

                if (mDividerLineMarginLR > 0) {

                    mTopDividerLineMarginLR = mBottomDividerLineMarginLR = mDividerLineMarginLR;
                }

                initTopLineView(mTopDividerLineMarginLR);

                initBottomLineView(mBottomDividerLineMarginLR);

                break;

            default:
                break;
        }
    }

    /**
     * Callers invoke this only while topLineView is null; the addView at the end would throw if
     * handed a view that already has a parent.
     */
    private void initTopLineView(int margin) {
        if (topLineView == null) {

            if (topLineParams == null) {
                topLineParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDividerLineHeight);
            }

            // -1 is RelativeLayout.TRUE, the anchor value that boolean rules such as
            // ALIGN_PARENT_TOP expect.
            topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            // The line is inset by margin pixels on the left and right and by 2px from the top;
            // its height is mDividerLineHeight, grown by 1px while the field has focus.
            topLineParams.setMargins(margin, 2, margin, 0);

            topLineView = new View(mContext);
            topLineView.setLayoutParams(topLineParams);
            topLineView.setBackgroundColor(mDividerLineColor);
        }

        addView(topLineView);
    }

    private void initBottomLineView(int margin) {
        if (bottomLineView == null) {

            if (bottomLineParams == null) {
                bottomLineParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDividerLineHeight);
            }

            // The line is pinned to the parent's bottom edge with the same left and right inset
            // and the same margin values as the top line.
            bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            bottomLineParams.setMargins(margin, 2, margin, 0);

            bottomLineView = new View(mContext);
            bottomLineView.setLayoutParams(bottomLineParams);
            bottomLineView.setBackgroundColor(mDividerLineColor);
        }

        addView(bottomLineView);
    }

    /**
     * set leftIcon view
     */
    private void initLeftImageView() {
        // This is built only when a left drawable was given; otherwise leftIconImage stays null,
        // and the left label and the field anchor to the parent instead.
        leftIconImage = new ImageView(mContext);

        leftIconParams = new LayoutParams(mLeftIconWidth, mLeftIconHeight);
        leftIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // mLeftIconDrawablePadding is applied as the icon's left margin, not as padding, and
        // defaults to 5dp.
        leftIconParams.setMargins(mLeftIconDrawablePadding, 0, 0, 0);

        // CENTER draws the drawable at its own size in the middle of the box without scaling,
        // cropping it if it is larger than the box.
        leftIconImage.setScaleType(ImageView.ScaleType.CENTER);
        // This id lets the left label and the field use RIGHT_OF against the icon.
        leftIconImage.setId(R.id.cetLeftIconViewId);
        leftIconImage.setLayoutParams(leftIconParams);

        if (mLeftIconDrawable != null) {
            leftIconImage.setImageDrawable(mLeftIconDrawable);
        }

        addView(leftIconImage);
    }

    /**
     * set leftText view
     */
    private void initLeftText() {
        leftTextView = new TextView(mContext);

        leftTVParams = new LayoutParams(mLeftTextViewWidth, mLeftTextViewHeight);
        leftTVParams.addRule(CENTER_VERTICAL, -1);

        //if there is a leftIconImage, place the text to its right, otherwise align it to the parent's left
        if (leftIconImage != null) {
            leftTVParams.addRule(RIGHT_OF, R.id.cetLeftIconViewId);
        } else {
            leftTVParams.addRule(ALIGN_PARENT_LEFT, -1);

        }

        leftTVParams.setMargins(mLeftTextViewMarginLeft, mLeftTextViewMarginTop, mLeftTextViewMarginRight, mLeftTextViewMarginBottom);

        // The field anchors RIGHT_OF this id in preference to the icon's id when both views exist.
        leftTextView.setId(R.id.cetLeftTextViewId);
        leftTextView.setLayoutParams(leftTVParams);

        leftTextView.setText(mLeftTextViewString);
        leftTextView.setTextColor(mLeftTextColor);
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLeftTextSize);
        leftTextView.setPadding(mLeftTextViewPaddingLeft, mLeftTextViewPaddingTop, mLeftTextViewPaddingRight, mLeftTextViewPaddingBottom);

        //set text max length
        leftTextView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10)
        });

        // The label is centered, kept to a single line at most 10 ems wide, and ellipsized at the
        // end.
        setTextViewParams(leftTextView, true, 1, 10);

        addView(leftTextView);
    }

    /**
     * set clearButton view
     */
    private void initClearButtonView() {
        // The button starts GONE; from then on its visibility is driven by the field's focus and
        // text listeners.
        clearButton = new ImageView(mContext);

        clearButtonParams = new LayoutParams(mClearButtonWidth, mClearButtonHeight);
        // Codes 1 to 3 are exactly the ones init builds a right view for, so the button always
        // anchors to a view that exists or else to the parent's right edge.
        if (mRightViewType >= TEXTVIEW && mRightViewType <= IMAGEVIEW) {
            clearButtonParams.addRule(LEFT_OF, R.id.cetRightViewId);
        } else {
            clearButtonParams.addRule(ALIGN_PARENT_RIGHT, -1);
        }
        clearButtonParams.addRule(CENTER_VERTICAL, -1);

        clearButton.setScaleType(ImageView.ScaleType.CENTER);
        clearButton.setId(R.id.cetClearViewId);
        clearButton.setLayoutParams(clearButtonParams);
        clearButton.setVisibility(View.GONE);
        // 10dp of padding on every side surrounds the icon within the 35dp default box.
        int delPadding = dip2px(mContext, 10);
        clearButton.setPadding(delPadding,delPadding,delPadding,delPadding);

        // Without a configured drawable the bundled delete icon is used.
        if (mClearButtonDrawable != null) {
            clearButton.setImageDrawable(mClearButtonDrawable);
        } else {
            clearButton.setImageResource(R.drawable.icon_edit_delete);
        }

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through this class's setText to empty the field; the field's
                // afterTextChanged then sees an empty Editable and hides this button.
                setText("");
            }
        });


        addView(clearButton);
    }

    /**
     * set rightView view
     */
    private void initRightText() {
        rightTextView = new TextView(mContext);

        rightTVParams = new LayoutParams(mRightViewWidth, mRightViewHeight);
        rightTVParams.addRule(CENTER_VERTICAL, -1);
        rightTVParams.addRule(ALIGN_PARENT_RIGHT, -1);
        rightTVParams.setMargins(mRightViewMarginLeft, mRightViewMarginTop, mRightViewMarginRight, mRightViewMarginBottom);

        // All right-view kinds share this id, so the clear button and the field reference it
        // whichever kind was built.
        rightTextView.setId(R.id.cetRightViewId);
        rightTextView.setLayoutParams(rightTVParams);
        rightTextView.setText(mRightTextViewString);
        rightTextView.setTextColor(mRightTextColor);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRightTextSize);
        rightTextView.setPadding(mRightViewPaddingLeft, mRightViewPaddingTop, mRightViewPaddingRight, mRightViewPaddingBottom);
        if (mRightTextViewBackgroundDrawable != null) {
            rightTextView.setBackgroundDrawable(mRightTextViewBackgroundDrawable);
        }

        //set text max length
        rightTextView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10)
        });

        if (mRightViewIsClickable) {
            // The listener field is read at click time, so a listener set after construction is
            // still called; with none set, the click does nothing further.
            rightTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRightViewClick != null)
                        onRightViewClick.onClick(v);
                }
            });
        }

        // This applies the same single-line, 10-em, end-ellipsized setup as the left label.
        setTextViewParams(rightTextView, true, 1, 10);

        addView(rightTextView);
    }

    /**
     * set rightButton view
     */
    private void initRightButton() {
        rightButton = new Button(mContext);

        rightBTParams = new LayoutParams(mRightViewWidth, mRightViewHeight);
        rightBTParams.addRule(ALIGN_PARENT_RIGHT, -1);
        rightBTParams.addRule(CENTER_VERTICAL, -1);
        rightBTParams.setMargins(mRightViewMarginLeft, mRightViewMarginTop, mRightViewMarginRight, mRightViewMarginBottom);

        rightButton.setId(R.id.cetRightViewId);
        rightButton.setLayoutParams(rightBTParams);
        rightButton.setPadding(mRightViewPaddingLeft, mRightViewPaddingTop, mRightViewPaddingRight, mRightViewPaddingBottom);
        rightButton.setText(mRightButtonString);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRightButtonTextSize);
        rightButton.setTextColor(mRightButtonTextColor);

        // Without a configured background the button falls back to a bundled background resource.
        if (mRightButtonBackgroundDrawable != null)
            rightButton.setBackgroundDrawable(mRightButtonBackgroundDrawable);
        else
            rightButton.setBackgroundResource(R.drawable.bg_corner_verification_click);
        if (mRightViewIsClickable) {
            rightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRightViewClick != null)
                        onRightViewClick.onClick(v);
                }
            });
        }

        addView(rightButton);
    }

    /**
     * set rightImageView view
     */
    private void initRightImageView() {
        rightImageView = new CircleImageView(mContext);

        rightIVParams = new LayoutParams(mRightViewWidth, mRightViewHeight);
        rightIVParams.addRule(ALIGN_PARENT_RIGHT, -1);
        rightIVParams.addRule(CENTER_VERTICAL, -1);
        rightIVParams.setMargins(mRightViewMarginLeft, mRightViewMarginTop, mRightViewMarginRight, mRightViewMarginBottom);

        // CENTER_CROP fills the box and crops whatever part of the drawable overflows it.
        rightImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rightImageView.setBorderWidth(0);
        rightImageView.setId(R.id.cetRightViewId);
        rightImageView.setLayoutParams(rightIVParams);
        rightImageView.setPadding(mRightViewPaddingLeft, mRightViewPaddingTop, mRightViewPaddingRight, mRightViewPaddingBottom);

        if (mRightImageViewDrawable != null) {
            rightImageView.setImageDrawable(mRightImageViewDrawable);
        }
        if (mRightViewIsClickable) {
            rightImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRightViewClick != null)
                        onRightViewClick.onClick(v);
                }
            });
        }

        addView(rightImageView);
    }

    /**
     * set center EditText view
     */
    private void initCenterText() {

        // The guard makes repeat calls from the public setters do nothing once the field exists.
        if (editText == null) {

            if (editTextParams == null) {
                editTextParams = new LayoutParams(mEditTextWidth, mEditTextHeight);
            }

            editTextParams.addRule(CENTER_VERTICAL, -1);
            // Centering ignores the side views: no RIGHT_OF or LEFT_OF rule is added, and
            // WRAP_CONTENT replaces the configured size so the field can sit in the middle.
            if (mTextCenterInParent){
                editTextParams.addRule(CENTER_IN_PARENT, -1);
                editTextParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                editTextParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }else{
                // The label wins over the icon: with both present, the field sits right of the
                // label, which itself sits right of the icon; with neither, no horizontal rule is
                // added and the field starts at the parent's left.
                if (leftIconImage != null && leftTextView == null) {
                    editTextParams.addRule(RIGHT_OF, R.id.cetLeftIconViewId);
                } else if (leftTextView != null) {
                    editTextParams.addRule(RIGHT_OF, R.id.cetLeftTextViewId);
                }

                // The clear button takes precedence because it is itself anchored left of any
                // right view, giving the chain field, clear button, right view.
                if (enableClearButton) {
                    editTextParams.addRule(LEFT_OF, R.id.cetClearViewId);
                } else if (mRightViewType > 0) {
                    editTextParams.addRule(LEFT_OF, R.id.cetRightViewId);
                }
            }

            editTextParams.setMargins(mEditTextMarginLeft, mEditTextMarginTop, mEditTextMarginRight, mEditTextMarginBottom);

            // initText creates, configures and adds the EditText, and zeroes its padding; the next
            // line then applies the configured padding.
            editText = initText(editText, editTextParams, R.id.cetEditTextId, mTextColor, mTextSize);
            editText.setPadding(mEditTextPaddingLeft, mEditTextPaddingTop, mEditTextPaddingRight, mEditTextPaddingBottom);
            setTextViewGravity(editText, mTextGravity);

            // The text is set before the TextWatcher below is attached, so the initial text
            // neither reaches textWatcher nor reveals the clear button.
            if (mTextString != null) {
                editText.setText(mTextString);
            }

            editText.setHint(mHintString);
            editText.setHintTextColor(mHintColor);

            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (v.getId() == R.id.cetEditTextId) {
                        if (hasFocus) {
                            //此处为得到焦点时的处理内容
                            if (clearButton != null) {
                                // On focus, the clear button appears only if the field already
                                // holds text; focusing an empty field leaves it hidden until the
                                // first character is typed.
                                clearButton.setVisibility((editText != null && editText.length() > 0) ? View.VISIBLE : View.GONE);
                            }

                            if (topLineView != null) {
                                topLineParams = (RelativeLayout.LayoutParams) topLineView.getLayoutParams();
                                // Focus thickens each divider by 1px, for example from 1px to 2px;
                                // the params are read back from the view and reassigned so the
                                // stored field and the live params stay the same object.
                                topLineParams.height = mDividerLineHeight + 1;
                                topLineView.setLayoutParams(topLineParams);
                            }

                            if (bottomLineView != null) {
                                bottomLineParams = (RelativeLayout.LayoutParams) bottomLineView.getLayoutParams();
                                bottomLineParams.height = mDividerLineHeight + 1;
                                bottomLineView.setLayoutParams(bottomLineParams);
                            }

                        } else {
                            // 此处为失去焦点时的处理内容
                            if (clearButton != null) {
                                clearButton.setVisibility(View.GONE);
                            }

                            if (topLineView != null) {
                                topLineParams = (RelativeLayout.LayoutParams) topLineView.getLayoutParams();
                                // Losing focus restores the configured divider height, matching
                                // the thickening applied on focus.
                                topLineParams.height = mDividerLineHeight;
                                topLineView.setLayoutParams(topLineParams);
                            }

                            if (bottomLineView != null) {
                                bottomLineParams = (RelativeLayout.LayoutParams) bottomLineView.getLayoutParams();
                                bottomLineParams.height = mDividerLineHeight;
                                bottomLineView.setLayoutParams(bottomLineParams);
                            }

                        }
                    }
                }
            });

            editText.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning false when no listener is set lets the EditText handle the key
                    // normally.
                    return onKeyListener != null? onKeyListener.onKey(v, keyCode, event):false;
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (textWatcher != null)
                        textWatcher.beforeTextChanged(s, start, count, after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (textWatcher != null)
                        textWatcher.onTextChanged(s, start, before, count);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This runs after forwarding and fires on every change, including setText
                    // calls, so the clear button follows the text's emptiness even while the field
                    // is not focused.
                    if (textWatcher != null)
                        textWatcher.afterTextChanged(s);
                    if (clearButton != null) {
                        clearButton.setVisibility(s!= null && s.length()>0 ? View.VISIBLE : View.GONE);
                    }
                }
            });

        }

    }

    private LayoutParams getParams(LayoutParams params) {
        return params == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : params;
    }

    /**
     * Reads the CommonEditText styleable into fields; attrs is null from the one-argument
     * constructor, and in that case every getter returns its fallback.
     */
    private void getAttr(AttributeSet attrs) {

        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CommonEditText);

        //leftView setup
        mLeftIconDrawable = typedArray.getDrawable(R.styleable.CommonEditText_left_view_drawable);
        //clearView setup
        mClearButtonDrawable = typedArray.getDrawable(R.styleable.CommonEditText_clear_button_drawable);

        //background params drawable
        mBackgroundDrawable = typedArray.getDrawable(R.styleable.CommonEditText_cet_background_drawable);

        //rightView custom setup
        mRightTextViewBackgroundDrawable = typedArray.getDrawable(R.styleable.CommonEditText_right_textView_background_drawable);
        mRightButtonBackgroundDrawable = typedArray.getDrawable(R.styleable.CommonEditText_right_button_background_drawable);
        mRightImageViewDrawable = typedArray.getDrawable(R.styleable.CommonEditText_right_imageView_drawable);

        // text string
        mTextString = typedArray.getString(R.styleable.CommonEditText_set_text);
        mLeftTextViewString = typedArray.getString(R.styleable.CommonEditText_left_text_view_text);
        mHintString = typedArray.getString(R.styleable.CommonEditText_set_hint);
        mRightTextViewString = typedArray.getString(R.styleable.CommonEditText_right_text_view_text);
        mRightButtonString = typedArray.getString(R.styleable.CommonEditText_right_button_text);

        // text size and color
        mTextSize = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_set_text_size, defaultSize);

        mLeftTextSize = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_left_text_view_textSize, defaultSize);

        mRightTextSize = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_right_text_view_textSize, defaultSize);

        mRightButtonTextSize = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_right_button_textSize, defaultSize);

        mTextColor = typedArray.getColor(R.styleable.CommonEditText_set_text_color, defaultColor);

        mLeftTextColor = typedArray.getColor(R.styleable.CommonEditText_left_text_view_textColor, defaultColor);

        mHintColor = typedArray.getColor(R.styleable.CommonEditText_set_hint_color, defaultColor);

        mRightTextColor = typedArray.getColor(R.styleable.CommonEditText_right_text_view_textColor, defaultColor);

        mRightButtonTextColor = typedArray.getColor(R.styleable.CommonEditText_right_button_textColor, defaultColor);

        mDividerLineColor = typedArray.getColor(R.styleable.CommonEditText_divider_line_color, defaultDividerLineColor);

        // get padding params
        mLeftIconDrawablePadding = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_left_view_drawable_padding, defaultPadding);

        mLeftTextViewPadding = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_padding, 0);

        // Each per-side value falls back to the all-sides value read just above, so that read must
        // come first.
        mLeftTextViewPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_paddingLeft, mLeftTextViewPadding);

        mLeftTextViewPaddingTop = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_paddingTop, mLeftTextViewPadding);

        mLeftTextViewPaddingRight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_paddingRight, mLeftTextViewPadding);

        mLeftTextViewPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_paddingBottom, mLeftTextViewPadding);

        mEditTextPadding = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_padding, 0);

        mEditTextPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_paddingLeft, mEditTextPadding);

        mEditTextPaddingTop = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_paddingTop, mEditTextPadding);

        mEditTextPaddingRight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_paddingRight, mEditTextPadding);

        mEditTextPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_paddingBottom, mEditTextPadding);

        // For the right view the all-sides padding falls back to defaultPadding (5dp) rather than
        // to 0.
        mRightViewPadding = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_text_view_padding, defaultPadding);

        mRightViewPaddingLeft = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_text_view_paddingLeft, mRightViewPadding);

        mRightViewPaddingTop = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_text_view_paddingTop, mRightViewPadding);

        mRightViewPaddingRight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_text_view_paddingRight, mRightViewPadding);

        mRightViewPaddingBottom = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_text_view_paddingBottom, mRightViewPadding);

        // get margin params
        mLeftTextViewMargins = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_margins, 0);

        mLeftTextViewMarginLeft = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_marginLeft, mLeftTextViewMargins);
        mLeftTextViewMarginTop = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_marginTop, mLeftTextViewMargins);
        mLeftTextViewMarginRight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_marginRight, mLeftTextViewMargins);
        mLeftTextViewMarginBottom = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_marginBottom, mLeftTextViewMargins);

        mEditTextMargins = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_margins, 0);
        mEditTextMarginLeft = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_marginLeft, mEditTextMargins);
        mEditTextMarginTop = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_marginTop, mEditTextMargins);
        mEditTextMarginRight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_marginRight, mEditTextMargins);
        mEditTextMarginBottom = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_marginBottom, mEditTextMargins);

        mRightViewMargins = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_view_margins, defaultMargin);
        mRightViewMarginLeft = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_view_marginLeft, mRightViewMargins);
        mRightViewMarginTop = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_view_marginTop, mRightViewMargins);
        mRightViewMarginRight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_view_marginRight, mRightViewMargins);
        mRightViewMarginBottom = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_view_marginBottom, mRightViewMargins);

        // The top and bottom insets are read separately; initLineView lets the shared inset
        // override them only for BOTH.
        mDividerLineMarginLR = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_divider_line_marginLR, 0);
        mTopDividerLineMarginLR = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_divider_line_marginLR_top, 0);
        mBottomDividerLineMarginLR = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_divider_line_marginLR_bottom, 0);

        // get width and height params
        mLeftIconWidth = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_view_width, mLeftIconWidth);

        mLeftIconHeight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_view_height, mLeftIconHeight);

        mLeftTextViewWidth = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_width, mLeftTextViewWidth);

        mLeftTextViewHeight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_left_and_under_text_view_height, mLeftTextViewHeight);

        mEditTextWidth = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_width, mEditTextWidth);

        mEditTextHeight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_text_view_height, mEditTextHeight);

        mClearButtonWidth = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_clear_view_width, mClearButtonWidth);

        mClearButtonHeight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_clear_view_height, mClearButtonHeight);

        mRightViewWidth = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_text_view_width, mRightViewWidth);

        mRightViewHeight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_cet_right_and_above_text_view_height, mRightViewHeight);

        mDividerLineHeight = typedArray.getDimensionPixelSize(R.styleable.CommonEditText_divider_line_height, mDividerLineHeight);

        // get other params
        mInputType = typedArray.getInt(R.styleable.CommonEditText_cet_input_type, INPUT_TYPE_TEXTEMAILADDRESS);

        mRightViewType = typedArray.getInt(R.styleable.CommonEditText_cet_right_view_type, RIGHTVIEW_TYPE_DEFAULT);

        mTextGravity = typedArray.getInt(R.styleable.CommonEditText_cet_text_gravity, DEFAULT_Gravity);

        // An absent attribute selects BOTTOM through DEFAULT, which equals 2.
        mDividerLineType = typedArray.getInt(R.styleable.CommonEditText_divider_line_type, DEFAULT);

        mSingleLine = typedArray.getBoolean(R.styleable.CommonEditText_cet_text_view_single_line, true);

        mMaxEms = typedArray.getInt(R.styleable.CommonEditText_cet_text_view_max_ems, mMaxEms);

        mMaxLength = typedArray.getInt(R.styleable.CommonEditText_cet_text_view_max_length, mMaxLength);

        mLines = typedArray.getInt(R.styleable.CommonEditText_cet_text_view_line, 1);

        enableClearButton = typedArray.getBoolean(R.styleable.CommonEditText_cet_enable_clear, enableClearButton);

        mRightViewIsClickable = typedArray.getBoolean(R.styleable.CommonEditText_cet_right_view_is_clickable, mRightViewIsClickable);

        mTextCenterInParent = typedArray.getBoolean(R.styleable.CommonEditText_set_text_center_in_parent, mTextCenterInParent);

        // The filter is null when the attribute is absent, and initText then adds only the length
        // filter.
        mEditTextFilter = typedArray.getString(R.styleable.CommonEditText_set_filter);

        // The array must not be read after recycle, so every read happens above this call.
        typedArray.recycle();

    }

    /**
     * The field is built only when the passed reference is null, and the method returns it; the
     * caller must store the result, since assigning the parameter does not update the field.
     */
    private EditText initText(EditText editText, RelativeLayout.LayoutParams layoutParams, int etId, int textColor, int textSize) {

        if (editText == null) {
            editText = new EditText(mContext);
            editText.setId(etId);
            editText.setFocusable(true);
            editText.setLayoutParams(layoutParams);
            editText.setTextColor(textColor);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editText.setLines(mLines);
            editText.setSingleLine(mSingleLine);
            editText.setMaxEms(mMaxEms);

            // mMaxLength defaults to 30 characters unless cet_text_view_max_length is set.
            InputFilter lengthFilter = new InputFilter.LengthFilter(mMaxLength);
            if (!TextUtils.isEmpty(mEditTextFilter)) {
                // reject any input containing a character from the configured set
                final Pattern pattern = Pattern.compile("[" + mEditTextFilter + "]");
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        Matcher matcher = pattern.matcher(source.toString());
                        // Returning "" drops the whole inserted chunk if any character in it
                        // matches, so pasting "a@b" with the filter "@#" inserts nothing;
                        // returning null accepts the source unchanged.
                        return matcher.find() ? "" : null;
                    }
                };
                // The length filter comes first in the array, and the character filter second.
                editText.setFilters(new InputFilter[]{lengthFilter, filter});
            } else {
                editText.setFilters(new InputFilter[]{lengthFilter});
            }

            // Ellipsizing at the end goes together with the single-line and max-ems settings
            // above.
            editText.setEllipsize(TextUtils.TruncateAt.END);
            //去掉edittext下面的边线
            editText.setBackgroundResource(R.color.transparent);
            // Padding is zeroed here; initCenterText sets the configured padding right after this
            // method returns.
            editText.setPadding(0,0,0,0);
            // Unknown codes leave the EditText's default input type in place.
            setTextInputType(editText, mInputType);


            addView(editText);
        }

        return editText;
    }

    private void setTextViewParams(TextView textView, boolean isSingLines, int maxLines, int maxEms) {
        // The view is centered, restricted to maxLines lines and maxEms ems, and ellipsized at the
        // end when the text overflows.
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(isSingLines);
        textView.setMaxLines(maxLines);
        textView.setMaxEms(maxEms);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Unknown codes leave the EditText's gravity unchanged.
     */
    private void setTextViewGravity(EditText textView, int gravity_type) {

        switch (gravity_type) {
            case Gravity_Left_Center:
                // CENTER's horizontal bit is already part of LEFT, so LEFT | CENTER resolves to
                // left horizontally and centered vertically; RIGHT | CENTER works the same way on
                // the right.
                textView.setGravity(Gravity.LEFT | Gravity.CENTER);
                break;
            case Gravity_Center:
                textView.setGravity(Gravity.CENTER);
                break;
            case Gravity_Right_Center:
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER);
                break;
            default:
                break;
        }
    }

    private void setTextInputType(EditText editText, int inputType) {
        switch (inputType) {
            case INPUT_TYPE_TEXT:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case INPUT_TYPE_TEXTEMAILADDRESS:
                // Each class constant is combined with its variation flag by OR to form one
                // InputType value.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case INPUT_TYPE_TEXTPASSWORD:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case INPUT_TYPE_NUMBER:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case INPUT_TYPE_NUMBERPASSWORD:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case INPUT_TYPE_PHONE:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;

            default:
                break;
        }
    }

    /**
     * Set the margin of cet
     */
    public CommonEditText setMargin(int left, int top, int right, int bottom) {
        // The parent must be a LinearLayout with layout params already assigned, otherwise the
        // cast or the null params fails; the margins are in pixels and are changed in place.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        return this;
    }

    /**
     * Set line type
     */
    public CommonEditText setLineType(int type) {

        // Missing lines are created lazily with the stored margins; existing lines are only shown
        // or hidden, and NONE hides without removing, so a later TOP or BOTH shows the same views
        // again.
        switch (type) {
            case NONE:
                if (topLineView != null) {
                    topLineView.setVisibility(View.GONE);
                }
                if (bottomLineView != null) {
                    bottomLineView.setVisibility(View.GONE);
                }

                break;
            case TOP:
                if (topLineView == null) {
                    initTopLineView(mTopDividerLineMarginLR);
                } else {
                    topLineView.setVisibility(View.VISIBLE);
                }

                if (bottomLineView != null) {
                    bottomLineView.setVisibility(View.GONE);
                }

                break;
            case BOTTOM:
                if (topLineView != null) {
                    topLineView.setVisibility(View.GONE);
                }

                if (bottomLineView == null) {
                    initBottomLineView(mBottomDividerLineMarginLR);
                } else {
                    bottomLineView.setVisibility(View.VISIBLE);
                }

                break;

            case BOTH:
                if (topLineView == null) {
                    initTopLineView(mTopDividerLineMarginLR);
                } else {
                    topLineView.setVisibility(View.VISIBLE);
                }

                if (bottomLineView == null) {
                    initBottomLineView(mBottomDividerLineMarginLR);
                } else {
                    bottomLineView.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }

        return this;
    }

    /**
     * modify top and bottom line view margin (in dp)
     */
    public CommonEditText setBothLineMargin(int margin) {

        // Both calls convert from dp, so the argument is in dp, not pixels; a line that does not
        // exist yet is created.
        setTopLineMargin(margin);
        setBottomLineMargin(margin);

        return this;
    }

    /**
     * modify top line view margin (in dp)
     */
    public CommonEditText setTopLineMargin(int margin) {
        // The margin is converted from dp to px, so 16dp at density 2.0 gives 32px; a missing top
        // line is created with that inset, which also adds it to the layout.
        int lineMargin = dip2px(mContext, margin);

        if (topLineView == null) {
            initTopLineView(lineMargin);
        } else {
            // This keeps the 2px top margin used when the line was created.
            topLineParams.setMargins(lineMargin, 2, lineMargin, 0);
            topLineView.setLayoutParams(topLineParams);
        }
        return this;
    }

    /**
     * modify bottom line view margin (in dp)
     */
    public CommonEditText setBottomLineMargin(int margin) {
        int lineMargin = dip2px(mContext, margin);

        if (bottomLineView == null) {
            initBottomLineView(lineMargin);
        } else {
            // This mirrors the top line, keeping the 2px top margin and reusing the params object
            // held in bottomLineParams.
            bottomLineParams.setMargins(lineMargin, 2, lineMargin, 0);
            bottomLineView.setLayoutParams(bottomLineParams);
        }
        return this;
    }

    /**
     * set EditText drawable
     */
    public void setDrawable(EditText editText,Drawable drawableLeft, Drawable drawableTop,
                            Drawable drawableRight, Drawable drawableBottom, int drawablePadding) {
        // This acts on whatever EditText is passed, which need not be this widget's own
        // (getEditText supplies that one); each drawable uses its intrinsic size as its bounds.
        editText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
        editText.setCompoundDrawablePadding(drawablePadding);
    }

    /**
     * set the center EditText's text
     */
    public CommonEditText setText(CharSequence string) {

        // The guard builds the field first if it does not exist yet.
        if (editText == null) {
            initCenterText();
        }

        // This triggers the field's TextWatcher, so textWatcher is notified and the clear button
        // shows or hides according to the new length.
        editText.setText(string);

        return this;
    }

    /**
     * set the center EditText's hint
     */
    public CommonEditText setHint(CharSequence string) {

        if (editText == null) {
            initCenterText();
        }

        editText.setHint(string);

        return this;
    }

    /**
     * set the center EditText's hint
     */
    public CommonEditText setHint(int res) {
        if (editText == null) {
            initCenterText();
        }

        // res is a string resource id.
        editText.setHint(res);

        return this;
    }

    /**
     * set the center EditText's inputType
     */
    public CommonEditText setInputType(int type) {
        if (editText == null) {
            initCenterText();
        }

        // type takes raw InputType flags, bypassing the cet_input_type codes that setTextInputType
        // maps.
        editText.setInputType(type);

        return this;
    }

    /**
     * set the center EditText enable
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (editText == null) {
            initCenterText();
        }
        editText.setEnabled(enabled);

        // This also toggles the container's own focusability, while the container's enabled state
        // itself is not passed to super.
        if (enabled) {
            setFocusableInTouchMode(true);
            setFocusable(true);
        } else {
            setFocusableInTouchMode(false);
            setFocusable(false);
        }
    }

    /**
     * get the center EditText's text
     */
    public CharSequence getText() {
        // This returns the field's live Editable, so later edits show through it; "" is returned
        // only when the field is absent.
        return editText != null? editText.getText():"";
    }

    /**
     * get the center EditText
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * get the left leftIconImage view
     */
    public ImageView getLeftImageView() {
        // The getter returns null unless a left drawable was configured.
        return leftIconImage;
    }

    /**
     * get the right TextView
     */
    public TextView getRightTextView() {
        // These getters return null for right views that were not built; only the view matching
        // cet_right_view_type exists.
        return rightTextView;
    }

    /**
     * get the right rightImageView view
     */
    public ImageView getRightImageView() {
        return rightImageView;
    }

    /**
     * get the right rightButton view
     */
    public Button getRightButton() {
        return rightButton;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(Context context, float dipValue) {
        // Density is pixels per dp, and adding 0.5 before the int cast rounds positive results to
        // the nearest pixel; for example, 35dp at density 2.75 gives 96.25 + 0.5 = 96.75, which
        // becomes 96.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // This inverts dip2px with the same rounding, so 96px at density 2.75 gives about 34.9 +
        // 0.5, which becomes 35dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    public int sp2px(Context context, float spValue) {
        // scaledDensity also includes the user's font scale, so 16sp at density 3.0 with a font
        // scale of 1.15 gives 55.2 + 0.5, which becomes 55px.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }


}
