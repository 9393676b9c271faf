/*
 * Adds a header at index 0 and opens it by dragging down while the first PullableListView child
 * says it can pull down. onInterceptTouchEvent claims a downward drag past the slop, and
 * onTouchEvent sizes the header from it. A release at full height sets mRefreshing, holds the
 * header open and calls onRefresh, and refreshFinish closes it. While refreshing, no new drag is
 * claimed.
 */
package com.brasavel.widget.listview2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Holds a PullableListView (its child in the layout) under a header built here. Pulling the list
 * down from its top opens the header; released past the header's full height it calls
 * OnRefreshListener.onRefresh, and the header stays open until refreshFinish.
 */
public class PullToRefreshLayout extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * 手指移动距离与头部高度之比
     */
    private static final float OFFSET_RATIO = 2.5f;

    private OnRefreshListener mListener;
    private LinearLayout mHeaderLayout;
    private int mHeaderHeight;
    /**
     * This is true from a releasing pull until refreshFinish, and it blocks new drags.
     */
    private boolean mRefreshing;

    private int mTouchSlop;
    private float mLastMotionY;
    private float mStartY;
    private boolean mIsBeingDragged;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);

        mHeaderLayout = new LinearLayout(context);
        mHeaderLayout.setGravity(Gravity.CENTER);
        mHeaderLayout.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        // The layout's own children are added after the header.
        addView(mHeaderLayout, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // addView left the header VISIBLE at height 0. This call makes it GONE.
        setHeaderHeight(0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Closes the header after a refresh; result is 0 for success, anything else for a failure.
     */
    public void refreshFinish(int result) {
        // Clearing this lets the next pull start.
        mRefreshing = false;
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = mHeaderLayout.getLayoutParams();
        params.height = height;
        mHeaderLayout.setLayoutParams(params);
        mHeaderLayout.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
    }

    private boolean canPullDown() {
        // The first PullableListView child decides. With none, pulling is never allowed.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PullableListView) {
                return ((PullableListView) getChildAt(i)).canPullDown();
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is measured from the DOWN point, and only a downward move beyond the slop
                // claims the drag.
                float dy = ev.getY() - mLastMotionY;
                if (!mIsBeingDragged && !mRefreshing && dy > mTouchSlop && canPullDown()) {
                    mIsBeingDragged = true;
                    // The header height is measured from this point, so it opens from 0.
                    mStartY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the list.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsBeingDragged) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The drag distance divided by 2.5, so 150 px gives 60 px. It clamps at 0 when the
                // finger moves back up.
                setHeaderHeight((int) Math.max(0, (ev.getY() - mStartY) / OFFSET_RATIO));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                // Only an UP at full height refreshes. A CANCEL or a shorter pull closes the
                // header.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mHeaderLayout.getLayoutParams().height >= mHeaderHeight) {
                    // 刷新中保持头部展开
                    mRefreshing = true;
                    setHeaderHeight(mHeaderHeight);
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else {
                    setHeaderHeight(0);
                }
                break;
            default:
                break;
        }
        // Once dragging, every event of the gesture is consumed.
        return true;
    }
}
