/*
 * Supplies a shared base for swipe-to-go-back screens: it wraps each screen's body view beneath a
 * common title bar, sets that bar's right-hand button to one of four modes, and turns HTTP
 * callbacks into a single onApiResult hook. A subclass calls a setContentView variant after
 * super.onCreate, because that is when the swipe-back layout is captured. Every variant funnels
 * into one of the two six-argument forms, which build the root view and then hand the mode to
 * setTitleRightMode. Lifecycle overrides report to App and MobclickAgent. Network replies arrive
 * through the final onSuccess and onFailure, so subclasses handle them only in onApiResult.
 */
package com.brasavel.capsule.base;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.utils.SystemBarTintManager;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public abstract class BaseActivity extends SwipeBackActivity implements BaseApi.AdvancedCallback {
    /**
     * Right-button modes read by setTitleRightMode: MODE_NONE hides the button area, and each of
     * the other three shows exactly one child of it.
     */
    protected static final int MODE_NONE = 0;
    protected static final int MODE_HEAD = 1;
    protected static final int MODE_IMAGE = 2;
    protected static final int MODE_TEXT = 3;

    // 沉浸式状态栏颜色管理器
    protected SystemBarTintManager mTintManager;
    /**
     * Last status-bar tint computed by applyTitleColor; onRestoreInstanceState reapplies it.
     */
    private int mTitleColor;

    /**
     * These views are set by initContentView and stay null until a setContentView variant runs,
     * which is why the title and right-text setters test them for null.
     */
    protected LinearLayout mRootView;// 根布局|
    protected View mTitleLayout;// 头部TITLE布局|
    protected TextView mTitleTv;// 头部TITLE文本|
    protected View mRightView;// 头部右边按钮布局|
    protected ImageView mHeadImg;// 头部右边按钮为HEAD类型时，显示的IMAGEVIEW|
    protected View mUnreadFlag;// 头部右边按钮为HEAD类型时，显示的未读消息IMAGEVIEW|
    protected ImageView mRightImgBtn;// 头部右边按钮为IMG类型时，显示的IMAGEVIEW|
    protected TextView mRightTextBtn;// 头部右边按钮为TEXT类型时，显示的TEXTVIEW|
    private SwipeBackLayout mSwipeBackLayout;// 滑动退出布局

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured after super.onCreate because initContentView toggles its gesture; a
        // setContentView variant called before this point would dereference a null field.
        mSwipeBackLayout = getSwipeBackLayout();
        App.onActivityCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent session calls are paired: onResume here and onPause below, for every
        // screen that extends this class.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The progress HUD for this activity is dismissed first, then App is told, and only after
        // that does the framework tear the activity down.
        ProgressHUD.dismissProgress(this);
        App.onActivityDestory(this);
        super.onDestroy();
    }

    private void initSystemBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // 设置透明状态栏,这样才能让 ContentView 向上
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置透明导航栏
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // 创建状态栏的管理实例
            mTintManager = new SystemBarTintManager(this);
            // 激活布局变色
            mTintManager.setStatusBarTintEnabled(true);

            mTintManager.setNavigationBarTintEnabled(true);
            applyTitleColor();
        }
    }

    /**
     * Uses the title bar's background colour as the tint when the bar is visible, or 0 otherwise,
     * and stores it in mTitleColor. It does nothing unless mTintManager exists and the device runs
     * KitKat or later. The bar's background must be a ColorDrawable, or the cast throws
     * ClassCastException.
     */
    protected void applyTitleColor() {
        if (mTintManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mTitleColor = 0;
            if (mTitleLayout != null && mTitleLayout.getVisibility() == View.VISIBLE) {
                mTitleColor = ((ColorDrawable) mTitleLayout.getBackground()).getColor();
            }
            mTintManager.setTintColor(mTitleColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mTintManager != null) {
            // Reapplies the colour last stored in mTitleColor by applyTitleColor; that value lives
            // in this instance, not in the bundle.
            mTintManager.setTintColor(mTitleColor);
        }
    }

    /**
     * Start and progress callbacks are no-ops here; subclasses may override them.
     */
    @Override
    public void onStart(ApiEnum apiInt, Object tag) {
    }

    @Override
    public void onLoading(long total, long current, ApiEnum apiInt, Object tag) {
    }

    /**
     * Every transport failure becomes an onApiResult call with success false, the localized
     * unknown_network_error text and a null bean; the HttpException itself is not passed on.
     */
    @Override
    public final void onFailure(HttpException he, ApiEnum apiInt, Object tag) {
        onApiResult(false, getString(R.string.unknown_network_error), apiInt, null, tag);
    }

    /**
     * Three cases. A result that BaseApi.isSuccessResult accepts goes on as a success with its
     * message. Any other non-null result is cast to ReturnBean and, unless its code is 40102, goes
     * on as a failure with the bean's message. A null result goes on as a failure with "Json
     * Error" and a null bean.
     */
    @Override
    public final void onSuccess(Object result, ApiEnum apiInt, Object tag) {
        if (BaseApi.isSuccessResult(result)) {
            ReturnBean<?> returnBean = (ReturnBean<?>) result;
            onApiResult(true, returnBean.getMessage(), apiInt, returnBean, tag);
        } else if (result != null) {
            ReturnBean<?> returnBean = (ReturnBean<?>) result;
            // Token失效
            if ("40102".equals(returnBean.getCode())) {
                ToastUtil.show(this, getResources().getString(R.string.invalid_token));
                App.exitToLogin(this);
            } else {
                onApiResult(false, returnBean.getMessage(), apiInt, returnBean, tag);
            }
        } else {
            onApiResult(false, "Json Error", apiInt, (ReturnBean<?>) result, tag);
        }
    }

    /**
     * Single hook for every API outcome; result is null for network failures and null replies, so
     * check it before use.
     */
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
    }

    /**
     * 绑定BODY VIEW
     * 
     * @param layoutResID
     * @param swipeBack
     */
    private void initContentView(int layoutResID, boolean swipeBack) {
        // Inflated with no parent, so the layout's own root layout params are discarded; the
        // overload below supplies MATCH_PARENT params when it attaches the view.
        View mContentView = getLayoutInflater().inflate(layoutResID, null);
        initContentView(mContentView, swipeBack);
    }

    /**
     * 把BODY VIEW放入带标题栏的根布局
     * 
     * @param contentView
     * @param swipeBack
     */
    private void initContentView(View contentView, boolean swipeBack) {
        // act_abstract is the shared shell holding the title bar; every id lookup below depends on
        // it.
        mRootView = (LinearLayout) getLayoutInflater().inflate(R.layout.act_abstract, null);
        mTitleTv = (TextView) mRootView.findViewById(R.id.act_abs_tv_title);
        mRightView = mRootView.findViewById(R.id.act_abs_btn_right);
        mRootView.findViewById(R.id.act_abs_btn_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isFinishing guard stops a second tap from calling onBackPressed on an
                // activity that is already closing.
                if (!isFinishing()) {
                    onBackPressed();
                }
            }
        });
        mHeadImg = (ImageView) mRootView.findViewById(R.id.act_abs_tr_head_img);
        mUnreadFlag = mRootView.findViewById(R.id.act_abs_tr_unread);
        mRightImgBtn = (ImageView) mRootView.findViewById(R.id.act_abs_tr_img);
        mRightTextBtn = (TextView) mRootView.findViewById(R.id.act_abs_tr_tv);
        mTitleLayout = mRootView.findViewById(R.id.act_abs_layout_title);
        // The body is added as the root's last child, after the title bar, with MATCH_PARENT in
        // both directions.
        mRootView.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(mRootView);
        // The gesture follows the flag on every call, but the left edge is set only when swiping
        // back is enabled; false leaves the edge setting untouched.
        mSwipeBackLayout.setEnableGesture(swipeBack);
        if (swipeBack) {
            mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        }
    }

    /**
     * 设置标题、右上角样式、右上角按钮
     * 
     * @param layoutResID
     * @param titleRes
     * @param titleMode
     * @param rightRes
     * @param rightBtnClickListener
     * @param swipeBack
     */
    protected final void setContentView(int layoutResID, int titleRes, int titleMode, int rightRes,
            OnClickListener rightBtnClickListener, boolean swipeBack) {
        // Builds the shell, then applies the title and the right button; a titleRes of 0 keeps
        // whatever title text the layout defines.
        initContentView(layoutResID, swipeBack);
        if (titleRes != 0) {
            mTitleTv.setText(titleRes);
        }
        setTitleRightMode(titleMode, rightRes, rightBtnClickListener);
    }

    /**
     * 设置标题、右上角样式、右上角按钮
     * 
     * @param content
     * @param titleRes
     * @param titleMode
     * @param rightRes
     * @param rightBtnClickListener
     * @param swipeBack
     */
    protected final void setContentView(View content, int titleRes, int titleMode, int rightRes,
            OnClickListener rightBtnClickListener, boolean swipeBack) {
        // Same steps as the layout-id form, but the caller supplies a ready-made body view that is
        // attached as given.
        initContentView(content, swipeBack);
        if (titleRes != 0) {
            mTitleTv.setText(titleRes);
        }
        setTitleRightMode(titleMode, rightRes, rightBtnClickListener);
    }

    /**
     * 不设置右上角标题、设置标题文字
     * 
     * @param layoutResID
     * @param titleRes
     */
    protected final void setContentView(int layoutResID, int titleRes) {
        // Goes through the three-argument overload, so swipe-back ends up disabled and no right
        // button is shown.
        setContentView(layoutResID, titleRes, false);
    }

    /**
     * 不设置右上角标题、设置标题文字
     * 
     * @param contentView
     * @param titleRes
     */
    protected final void setContentView(View contentView, int titleRes) {
        setContentView(contentView, titleRes, MODE_NONE, 0, null, false);
    }

    /**
     * 不设置右上角标题、设置标题文字、是否可以左右滑动返回
     * 
     * @param layoutResID
     * @param titleRes
     * @param swipeBack
     */
    protected final void setContentView(int layoutResID, int titleRes, boolean swipeBack) {
        setContentView(layoutResID, titleRes, MODE_NONE, 0, null, swipeBack);
    }

    /**
     * 不设置右上角标题、设置标题文字、是否可以左右滑动返回
     * 
     * @param contentView
     * @param titleRes
     * @param swipeBack
     */
    protected final void setContentView(View contentView, int titleRes, boolean swipeBack) {
        setContentView(contentView, titleRes, MODE_NONE, 0, null, swipeBack);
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
        setContentViewWithRightImg(layoutResID, titleRes, rightImgRes, rightBtnClickListener, false);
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
            OnClickListener rightBtnClickListener, boolean swipeBack) {
        // Example: a rightImgRes of 0 still shows the image button, which keeps its layout-defined
        // drawable.
        setContentView(layoutResID, titleRes, MODE_IMAGE, rightImgRes, rightBtnClickListener, swipeBack);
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
        setContentViewWithRightText(layoutResID, titleRes, rightTextRes, rightBtnClickListener, false);
    }

    /**
     * 设置右上角标题、右上角按钮为文字按钮布局Values
     *
     * @param layoutResID
     * @param titleRes
     * @param rightTextRes
     */
    protected final void setContentViewWithRightText(int layoutResID, int titleRes, int rightTextRes,
                                                     OnClickListener rightBtnClickListener, boolean swipeBack) {
        setContentView(layoutResID, titleRes, MODE_TEXT, rightTextRes, rightBtnClickListener, swipeBack);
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
        setContentViewWithHead(layoutResID, titleRes, rightHeadRes, rightBtnClickListener, false);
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
            OnClickListener rightBtnClickListener, boolean swipeBack) {
        // MODE_HEAD shows mHeadImg and hides the unread marker; a caller that needs the marker
        // must make it visible afterwards.
        setContentView(layoutResID, titleRes, MODE_HEAD, rightHeadRes, rightBtnClickListener, swipeBack);
    }

    /**
     * 注意：与Activity自带的重载setTitle注意
     * 
     * @param title
     */
    protected final void setTitle(String title) {
        // An overload, not an override: a String argument binds here, while other CharSequence
        // values still reach Activity.setTitle. Null text, or a call made before the shell exists,
        // is ignored.
        if (title != null && mTitleTv != null) {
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
        // Overrides Activity.setTitle(int) without calling super, so only the title bar text
        // changes; an id of 0 or a missing shell is ignored.
        if (titleId != 0 && mTitleTv != null) {
            mTitleTv.setText(titleId);
        }
    }

    /**
     * Changes the text button's label whatever the current mode; it does not make the button
     * visible.
     */
    protected final void setRightBtnText(int res) {
        if (res != 0 && mRightTextBtn != null) {
            mRightTextBtn.setText(res);
        }
    }

    protected final void setRightBtnText(String res) {
        if (res != null && mRightTextBtn != null) {
            mRightTextBtn.setText(res);
        }
    }

    /**
     * For any mode other than MODE_NONE, the right area becomes visible. The listener is attached
     * only when it is non-null, so null keeps any earlier listener. The switch shows one child and
     * hides the rest, including the unread marker. A rightRes of 0 leaves that child's
     * layout-defined image or text; for example, MODE_TEXT with 0 shows mRightTextBtn with its
     * layout text. A mode outside 1 to 3 shows the area without touching its children.
     */
    protected void setTitleRightMode(int titleMode, int rightRes, OnClickListener rightBtnClickListener) {
        if (titleMode != MODE_NONE) {
            if (rightBtnClickListener != null) {
                mRightView.setOnClickListener(rightBtnClickListener);
            }
            mRightView.setVisibility(View.VISIBLE);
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
        } else {
            // MODE_NONE uses INVISIBLE rather than GONE, so the empty right area keeps its space
            // in the bar; mHeadImg is the only child reset here.
            mHeadImg.setVisibility(View.GONE);
            mRightView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs mRootView, so call it only after a setContentView variant; INVISIBLE keeps the left
     * button's space and leaves its listener in place.
     */
    protected void hideLeftBtn() {
        mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(View.INVISIBLE);
    }
}
