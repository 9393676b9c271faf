/*
 * Provides the same title-bar shell for screens built on SlidingFragmentActivity, without
 * swipe-back. Each setContentView variant funnels into the five-argument form, which inflates the
 * shell, adds the body and then sets up the right-hand button inline. Lifecycle overrides report
 * to App and MobclickAgent. HTTP callbacks are translated into onApiResult, but here onSuccess and
 * onFailure are not final and no token-expiry code is checked.
 */
package com.brasavel.capsule.base;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseSlidingActivity extends SlidingFragmentActivity implements BaseApi.AdvancedCallback {
    protected static final int MODE_NONE = 0;
    protected static final int MODE_HEAD = 1;
    protected static final int MODE_IMAGE = 2;
    protected static final int MODE_TEXT = 3;

    /**
     * Set by initContentView. The title and button setters dereference these views without null
     * checks, so they may be called only after a setContentView variant.
     */
    private LinearLayout mRootView;

    protected View mRightView;// 头部右边按钮布局|
    private TextView mTitleTv;// 头部TITLE文本|
    protected ImageView mHeadImg;// 头部右边按钮为HEAD类型时，显示的IMAGEVIEW|
    protected View mUnreadFlag;// 头部右边按钮为HEAD类型时，显示的未读消息IMAGEVIEW|
    protected ImageView mRightImgBtn;// 头部右边按钮为IMG类型时，显示的IMAGEVIEW|
    protected TextView mRightTextBtn;// 头部右边按钮为TEXT类型时，显示的TEXTVIEW|

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // App is notified before super.onCreate here, the reverse of the order in BaseActivity.
        App.onActivityCreate(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses this activity's progress HUD and notifies App before the framework destroys
        // the activity.
        ProgressHUD.dismissProgress(this);
        App.onActivityDestory(this);
        super.onDestroy();
    }

    @Override
    public void onStart(ApiEnum apiInt, Object tag) {
    }

    @Override
    public void onLoading(long total, long current, ApiEnum apiInt, Object tag) {
    }

    @Override
    public void onFailure(HttpException he, ApiEnum apiInt, Object tag) {
        // The exception's own message is passed on and may be null; the bean argument is null.
        onApiResult(false, he.getMessage(), apiInt, null, tag);
    }

    @Override
    public void onSuccess(Object result, ApiEnum apiInt, Object tag) {
        // Same three-way split as BaseActivity minus the 40102 branch: a non-null result that is
        // not a success always reaches onApiResult as a failure with its own message.
        if (BaseApi.isSuccessResult(result)) {
            ReturnBean<?> returnBean = (ReturnBean<?>) result;
            onApiResult(true, returnBean.getMessage(), apiInt, returnBean, tag);
        } else if (result != null) {
            ReturnBean<?> returnBean = (ReturnBean<?>) result;
            onApiResult(false, returnBean.getMessage(), apiInt, returnBean, tag);
        } else {
            onApiResult(false, "Json Error", apiInt, (ReturnBean<?>) result, tag);
        }
    }

    /**
     * Hook for subclasses; result is null for transport failures and for a null reply.
     */
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
    }

    /**
     * 绑定BODY VIEW
     * 
     * @param layoutResID
     */
    private void initContentView(int layoutResID) {
        // Every lookup below needs its id in act_abstract. The body inflated further down loses
        // its own root params and is added after the title bar with MATCH_PARENT params.
        mRootView = (LinearLayout) getLayoutInflater().inflate(R.layout.act_abstract, null);
        mTitleTv = (TextView) mRootView.findViewById(R.id.act_abs_tv_title);
        mRightView = mRootView.findViewById(R.id.act_abs_btn_right);
        mRootView.findViewById(R.id.act_abs_btn_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no isFinishing guard here, so each tap calls onBackPressed.
                onBackPressed();
            }
        });
        mHeadImg = (ImageView) mRootView.findViewById(R.id.act_abs_tr_head_img);
        mUnreadFlag = mRootView.findViewById(R.id.act_abs_tr_unread);
        mRightImgBtn = (ImageView) mRootView.findViewById(R.id.act_abs_tr_img);
        mRightTextBtn = (TextView) mRootView.findViewById(R.id.act_abs_tr_tv);
        View mContentView = getLayoutInflater().inflate(layoutResID, null);
        mRootView.addView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(mRootView);
    }

    /**
     * 设置标题、右上角样式、右上角按钮
     * 
     * @param layoutResID
     * @param titleRes
     * @param titleMode
     * @param rightRes
     * @param rightBtnClickListener
     */
    protected final void setContentView(int layoutResID, int titleRes, int titleMode, int rightRes,
            OnClickListener rightBtnClickListener) {
        // A titleRes of 0 keeps the layout's title. MODE_NONE leaves the right area exactly as the
        // layout defines it, whereas BaseActivity hides it.
        initContentView(layoutResID);
        if (titleRes != 0) {
            mTitleTv.setText(titleRes);
        }
        if (titleMode != MODE_NONE) {
            // The listener is attached only when given, so null keeps any earlier one.
            if (rightBtnClickListener != null) {
                mRightView.setOnClickListener(rightBtnClickListener);
            }
            mRightView.setVisibility(View.VISIBLE);
            // Each mode shows one child and hides the others, along with the unread marker; a
            // rightRes of 0 keeps the layout's own image or text. Example: MODE_IMAGE with a
            // drawable id shows only mRightImgBtn, holding that drawable.
            switch (titleMode) {
            case MODE_HEAD:
                mHeadImg.setVisibility(View.VISIBLE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.GONE);
                mRightTextBtn.setVisibility(View.GONE);
                if (rightRes != 0) {
                    mHeadImg.setImageResource(rightRes);
                }
                break;
            case MODE_IMAGE:
                mHeadImg.setVisibility(View.GONE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.VISIBLE);
                mRightTextBtn.setVisibility(View.GONE);
                if (rightRes != 0) {
                    mRightImgBtn.setImageResource(rightRes);
                }
                break;
            case MODE_TEXT:
                mHeadImg.setVisibility(View.GONE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.GONE);
                mRightTextBtn.setVisibility(View.VISIBLE);
                if (rightRes != 0) {
                    mRightTextBtn.setText(rightRes);
                }
                break;
            }
        }
    }

    /**
     * 不设置右上角标题、设置标题文字
     * 
     * @param layoutResID
     * @param titleRes
     */
    protected final void setContentView(int layoutResID, int titleRes) {
        // Title only: MODE_NONE, no right resource and no listener.
        setContentView(layoutResID, titleRes, MODE_NONE, 0, null);
    }

    /**
     * 设置右上角标题、右上角按钮为图片按钮布局Values
     * 
     * @param layoutResID
     * @param titleRes
     * @param rightImgRes
     * @param rightBtnClickListener 点击监听器
     */
    protected final void setContentViewWithRightImg(int layoutResID, int titleRes, int rightImgRes,
            OnClickListener rightBtnClickListener) {
        setContentView(layoutResID, titleRes, MODE_IMAGE, rightImgRes, rightBtnClickListener);
    }

    /**
     * 设置右上角标题、右上角按钮为文字按钮布局Values
     * 
     * @param layoutResID
     * @param titleRes
     * @param rightTextRes
     */
    protected final void setContentViewWithRightText(int layoutResID, int titleRes, int rightTextRes,
            OnClickListener rightBtnClickListener) {
        setContentView(layoutResID, titleRes, MODE_TEXT, rightTextRes, rightBtnClickListener);
    }

    /**
     * 设置右上角标题、右上角按钮为IMAGEVIEW布局Values HEAD
     * 
     * @param layoutResID
     * @param titleRes
     * @param rightHeadRes
     * @param rightBtnClickListener 点击监听器
     */
    protected final void setContentViewWithHead(int layoutResID, int titleRes, int rightHeadRes,
            OnClickListener rightBtnClickListener) {
        setContentView(layoutResID, titleRes, MODE_HEAD, rightHeadRes, rightBtnClickListener);
    }

    /**
     * 注意：与Activity自带的重载setTitle注意
     * 
     * @param title
     */
    protected final void setTitle(String title) {
        // Sits beside Activity.setTitle(CharSequence) as a String overload. It dereferences
        // mTitleTv, so it throws NullPointerException if no setContentView variant has run yet.
        if (title != null) {
            mTitleTv.setText(title);
        }
    }

    /**
     * 注意：与Activity自带的重载setTitle注意
     * 
     * @param titleId
     */
    @Override
    public final void setTitle(int titleId) {
        // Overrides Activity.setTitle(int) without calling super; an id of 0 is ignored.
        if (titleId != 0) {
            mTitleTv.setText(titleId);
        }
    }

    /**
     * Updates the text button's label only; its visibility is left to the title mode.
     */
    protected final void setRightBtnText(int res) {
        if (res != 0) {
            mRightTextBtn.setText(res);
        }
    }

    protected final void setRightBtnText(String res) {
        if (res != null) {
            mRightTextBtn.setText(res);
        }
    }

    /**
     * Needs mRootView; INVISIBLE keeps the button's space in the bar.
     */
    protected void hideLeftBtn() {
        mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(View.INVISIBLE);
    }
}
