/*
 * A vertical layout of header, refreshable view and footer, driven by one state field.
 * onInterceptTouchEvent claims a vertical drag once it passes the touch slop, the state is idle,
 * and the subclass reports the view at its top (pull down) or end (pull up). onTouchEvent then
 * sizes the header or footer from the drag distance. On release, a header or footer that reached
 * full height starts a refresh or load through startRefreshing or startLoading, which keep it open
 * and call the listener. The matching complete call closes it. Subclasses also call startLoading
 * when scroll load is on.
 */
package com.brasavel.widget.listview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Column of a header, the refreshable view and a footer. Pulling down at the top of the view
 * (pull refresh) or, when enabled, pulling up at its end (pull load) opens the header or footer;
 * released past its full height it starts a refresh or a load and calls the OnRefreshListener
 * until onPullDownRefreshComplete / onPullUpRefreshComplete. The header and footer are siblings of
 * the refreshable view, not part of it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * One call is made per refresh or load started. Until the matching complete method is called,
     * no other pull, refresh or load can begin.
     */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * 手指移动距离与头部高度之比
     */
    private static final float OFFSET_RATIO = 2.5f;

    /**
     * A drag can only begin from STATE_NONE. The PULL states last while a finger drags, and
     * REFRESHING or LOADING last until the matching complete call.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_PULL_DOWN = 1;
    private static final int STATE_PULL_UP = 2;
    private static final int STATE_REFRESHING = 3;
    private static final int STATE_LOADING = 4;

    private OnRefreshListener<T> mRefreshListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mScrollLoadEnabled = false;
    /**
     * When false, it blocks both pull up and startLoading.
     */
    private boolean mHasMoreData = true;
    private int mState = STATE_NONE;

    private T mRefreshableView;
    private LinearLayout mHeaderLayout;
    private LinearLayout mFooterLayout;
    private TextView mLastUpdatedText;
    /**
     * Full header and footer height, 60 dp. A pull must reach it to trigger anything.
     */
    private int mIndicatorHeight;

    private int mTouchSlop;
    private float mLastMotionY;
    /**
     * mLastMotionY holds the DOWN position used for the slop test, and mStartY holds where the
     * drag was claimed, from which the header or footer height is measured.
     */
    private float mStartY;
    private boolean mIsBeingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mIndicatorHeight = (int) (60 * getResources().getDisplayMetrics().density);

        mHeaderLayout = createIndicator(context, true);
        // This runs inside the base constructor, so subclass fields set in their declarations or
        // constructor are not yet assigned when it is called.
        mRefreshableView = createRefreshableView(context, attrs);
        mFooterLayout = createIndicator(context, false);
        addView(mHeaderLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Height 0 with weight 1 gives the view all the space the header and footer leave.
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooterLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // addView left both indicators VISIBLE at height 0. This call makes them GONE.
        setIndicatorHeight(mHeaderLayout, 0);
        setIndicatorHeight(mFooterLayout, 0);
    }

    /**
     * The view inside; called once from the constructor.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Subclasses report whether the content is scrolled to its top, where pull down may start.
     */
    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    private LinearLayout createIndicator(Context context, boolean header) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        layout.addView(progressBar);
        if (header) {
            // Only the header gets the label. setLastUpdatedLabel depends on this field being set
            // here.
            mLastUpdatedText = new TextView(context);
            mLastUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mLastUpdatedText.setTextColor(0xFF999999);
            mLastUpdatedText.setPadding((int) (10 * getResources().getDisplayMetrics().density), 0, 0, 0);
            mLastUpdatedText.setVisibility(View.GONE);
            layout.addView(mLastUpdatedText);
        }
        return layout;
    }

    /**
     * A closed header or footer is GONE, so its progress does not spin unseen.
     */
    private void setIndicatorHeight(View indicator, int height) {
        // The params come from addView, so this may only be called after the indicator has been
        // added.
        ViewGroup.LayoutParams params = indicator.getLayoutParams();
        params.height = height;
        indicator.setLayoutParams(params);
        indicator.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    /**
     * Loads more as soon as the refreshable view is scrolled to its end.
     */
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
    }

    protected boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    /**
     * False stops loading more, by scrolling or by pulling up.
     */
    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
    }

    protected boolean hasMoreData() {
        return mHasMoreData;
    }

    /**
     * Text shown beside the header's progress, e.g. when the list was last updated.
     */
    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdatedText.setText(label);
        // An empty or null label hides the text.
        mLastUpdatedText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the header and starts a refresh after delayMillis, as a pull would.
     */
    public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
        // The posted runnable runs on the UI thread after the delay. If a refresh or load is
        // running by then, startRefreshing ignores it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing();
            }
        }, delayMillis);
    }

    private void startRefreshing() {
        // A second trigger while busy is dropped, so refresh and load never overlap.
        if (mState == STATE_REFRESHING || mState == STATE_LOADING) {
            return;
        }
        mState = STATE_REFRESHING;
        // The header stays at full height until onPullDownRefreshComplete.
        setIndicatorHeight(mHeaderLayout, mIndicatorHeight);
        if (mRefreshListener != null) {
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    /**
     * Starts loading more; does nothing while a refresh or load runs or when there is no more
     * data.
     */
    protected void startLoading() {
        if (mState == STATE_REFRESHING || mState == STATE_LOADING || !mHasMoreData) {
            return;
        }
        mState = STATE_LOADING;
        setIndicatorHeight(mFooterLayout, mIndicatorHeight);
        if (mRefreshListener != null) {
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    public void onPullDownRefreshComplete() {
        // This has an effect only while refreshing, so calling it after a load or twice does
        // nothing.
        if (mState == STATE_REFRESHING) {
            mState = STATE_NONE;
            setIndicatorHeight(mHeaderLayout, 0);
        }
    }

    public void onPullUpRefreshComplete() {
        if (mState == STATE_LOADING) {
            mState = STATE_NONE;
            setIndicatorHeight(mFooterLayout, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // UP or CANCEL ends any drag. Returning false leaves the event to the child.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsBeingDragged = false;
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // The slop test measures from here, because mLastMotionY is not updated on MOVE.
            mLastMotionY = ev.getY();
            mIsBeingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged
                && (mState == STATE_NONE)) {
            // A positive dy means the finger moved down. For example, with a slop of 16, a dy of
            // 20 at the top of the list gives PULL_DOWN.
            float dy = ev.getY() - mLastMotionY;
            if (Math.abs(dy) > mTouchSlop) {
                if (dy > 0 && mPullRefreshEnabled && isReadyForPullDown()) {
                    mState = STATE_PULL_DOWN;
                } else if (dy < 0 && mPullLoadEnabled && mHasMoreData && isReadyForPullUp()) {
                    mState = STATE_PULL_UP;
                } else {
                    // For the wrong direction or a view that is not ready, the gesture is not
                    // claimed, and later MOVEs are tested again against the DOWN point.
                    return false;
                }
                mIsBeingDragged = true;
                // The drag is measured from the move that crossed the slop, so the header opens
                // from 0 rather than jumping by the slop.
                mStartY = ev.getY();
            }
        }
        // Returning true takes the rest of the gesture from the child view.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsBeingDragged) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_PULL_DOWN) {
                    // The height is the drag distance divided by 2.5, so 150 px of drag gives 60
                    // px. It clamps at 0 when the finger moves back past the start.
                    setIndicatorHeight(mHeaderLayout, (int) Math.max(0, (ev.getY() - mStartY) / OFFSET_RATIO));
                } else if (mState == STATE_PULL_UP) {
                    setIndicatorHeight(mFooterLayout, (int) Math.max(0, (mStartY - ev.getY()) / OFFSET_RATIO));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (mState == STATE_PULL_DOWN) {
                    // This is read before the header is closed, because closing resets the height.
                    // CANCEL never triggers a refresh.
                    boolean release = up && mHeaderLayout.getLayoutParams().height >= mIndicatorHeight;
                    mState = STATE_NONE;
                    // Every pull closes first. startRefreshing then reopens the header at full
                    // height.
                    setIndicatorHeight(mHeaderLayout, 0);
                    if (release) {
                        startRefreshing();
                    }
                } else if (mState == STATE_PULL_UP) {
                    boolean release = up && mFooterLayout.getLayoutParams().height >= mIndicatorHeight;
                    mState = STATE_NONE;
                    // Closed before startLoading. startLoading reopens the footer only if there is
                    // more data and nothing is running.
                    setIndicatorHeight(mFooterLayout, 0);
                    if (release) {
                        startLoading();
                    }
                }
                return true;
            default:
                // Other actions, such as a second pointer, are consumed while dragging.
                return true;
        }
    }
}
