/*
 * Places a menu view and a content view at the same origin, the menu narrower than the container
 * by a fixed strip, and slides the content right with translationX to uncover the menu. A single
 * offset, clamped between 0 and the menu width, drives both the content's translation and the
 * menu's visibility; animations, drags and layout all set it through setOffset. mMenuShowing holds
 * the target state, and onLayout applies it again whenever no drag or animation is active.
 * onInterceptTouchEvent and onTouchEvent share the down position, the velocity tracker and the
 * tracking and dragging flags.
 */
package com.brasavel.widget.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * 侧滑菜单：菜单（behind view）在内容（above view）下面，靠左放置。打开时内容向右移开菜单宽度，
 * 露出菜单；关闭时内容回到原位。从左边缘向右拖可打开，菜单打开时点按或向左拖动内容可关闭。
 */
public class SlidingMenu extends ViewGroup {
    /** 菜单打开时内容仍露出的宽度 */
    private static final int CONTENT_VISIBLE_DP = 64;
    /** 左边缘可拖出菜单的宽度 */
    private static final int EDGE_DP = 24;
    /**
     * Time in ms for a slide across the full menu width; shorter slides get a proportional share.
     */
    private static final int ANIM_DURATION = 250;

    private View mMenu;
    private View mContent;

    /**
     * Set in onMeasure. It stays 0 until the first measure, which blocks tracking and makes
     * smoothSlideTo leave the positioning to layout.
     */
    private int mMenuWidth;
    /** 内容当前的水平位移，0 为关闭，mMenuWidth 为打开 */
    private float mOffset;
    /**
     * The target state: it changes as soon as a slide starts, not when the slide ends.
     */
    private boolean mMenuShowing;
    private ValueAnimator mAnimator;

    private final int mContentVisibleWidth;
    private final int mEdgeWidth;
    private final int mTouchSlop;
    /**
     * Set to four times the system minimum, so only a clear flick decides the direction on
     * release.
     */
    private final int mMinFlingVelocity;

    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    /** 本次触摸是否可以拖动菜单 */
    private boolean mTracking;
    /**
     * True once a move past the slop in the allowed direction has begun moving the content.
     */
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 64 dp at density 2.625
        // gives 168 px.
        mContentVisibleWidth = (int) (CONTENT_VISIBLE_DP * density + 0.5f);
        mEdgeWidth = (int) (EDGE_DP * density + 0.5f);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * 设置菜单视图（放在内容下面）
     */
    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        // Index 0 puts the menu first among the children, so the content added after it draws on
        // top.
        addView(mMenu, 0);
        // Visibility follows the current offset, so a menu set while closed stays hidden behind
        // the content.
        mMenu.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置内容视图
     */
    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(mContent);
        // Carries over the current offset, so a new content view keeps the menu open or closed as
        // it was.
        mContent.setTranslationX(mOffset);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        smoothSlideTo(true);
    }

    public void showContent() {
        smoothSlideTo(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The menu leaves the strip for the content uncovered, e.g. a 1080 px width and a 168 px
        // strip give a 912 px menu; a view narrower than the strip gets 0.
        mMenuWidth = Math.max(0, width - mContentVisibleWidth);
        if (mMenu != null) {
            // Both children are forced to exact sizes whatever their own layout params ask for.
            mMenu.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (mMenu != null) {
            mMenu.layout(0, 0, mMenuWidth, height);
        }
        if (mContent != null) {
            mContent.layout(0, 0, r - l, height);
        }
        // 尺寸变化（或首次布局）后按当前状态摆放内容
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
            // Skipped during a drag or a running animation so that a layout pass doesn't make the
            // content jump; at other times a width change keeps an open menu fully open at the new
            // width.
            setOffset(mMenuShowing ? mMenuWidth : 0);
        }
    }

    private void setOffset(float offset) {
        // Clamping stops a drag past either end at the closed or the fully open position.
        mOffset = Math.max(0, Math.min(mMenuWidth, offset));
        if (mContent != null) {
            mContent.setTranslationX(mOffset);
        }
        if (mMenu != null) {
            // At offset 0 the menu is hidden, so it neither draws nor receives touches under the
            // closed content.
            mMenu.setVisibility(mOffset > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void smoothSlideTo(boolean showMenu) {
        // Set before animating, so isMenuShowing and toggle see the new target at once and
        // onLayout uses it if the slide is deferred.
        mMenuShowing = showMenu;
        if (mAnimator != null) {
            // Cancelling leaves mOffset where the old animation stopped, and the new slide starts
            // from there.
            mAnimator.cancel();
        }
        if (mMenuWidth == 0) {
            // 还没有布局，onLayout 会按 mMenuShowing 摆放
            requestLayout();
            return;
        }
        float target = showMenu ? mMenuWidth : 0;
        // Already there: setOffset still refreshes the menu's visibility, and no zero-length
        // animation starts.
        if (mOffset == target) {
            setOffset(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        // Duration scales with distance, e.g. closing from offset 456 with a 912 px menu takes 250
        // × 456 / 912 = 125 ms.
        mAnimator.setDuration((long) (ANIM_DURATION * Math.abs(target - mOffset) / mMenuWidth));
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    /**
     * 菜单关闭时只有从左边缘开始的触摸可以拖动；菜单打开时落在内容上的触摸都归菜单处理。
     */
    private boolean canTrack(float x) {
        // When open, x >= mOffset means the touch landed on the shifted content rather than on the
        // uncovered menu.
        return mMenuShowing ? x >= mOffset : x <= mEdgeWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down arrives here first, so tracking starts even when a child takes the
                // gesture.
                startTracking(ev);
                // 菜单打开时内容不接收触摸，点按即关闭
                return mTracking && mMenuShowing;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (mTracking && !mDragging) {
                    checkDragStart(ev);
                }
                // Once a drag starts, returning true takes the rest of the gesture from the
                // children.
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Without a drag a child had the gesture, so tracking and the velocity tracker are
                // released here.
                if (!mDragging) {
                    endTracking();
                }
                return mDragging;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 子视图不处理按下时直接到这里
                startTracking(ev);
                // Returning false when not tracking lets the down go on to other views.
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return false;
                }
                trackVelocity(ev);
                if (!mDragging) {
                    checkDragStart(ev);
                }
                if (mDragging) {
                    // Moves by the change since the last event, not since the down, so clamping at
                    // an end doesn't build up lag when the finger turns back.
                    setOffset(mOffset + ev.getX() - mLastX);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mTracking) {
                    return false;
                }
                trackVelocity(ev);
                if (mDragging) {
                    // Velocity in px per second; a positive x value means rightward.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    mDragging = false;
                    // A fast flick decides the direction even after a short drag; otherwise the
                    // nearer end wins, e.g. offset 500 of a 912 px menu is past 456 and opens.
                    if (velocity > mMinFlingVelocity) {
                        showMenu();
                    } else if (velocity < -mMinFlingVelocity) {
                        showContent();
                    } else {
                        smoothSlideTo(mOffset > mMenuWidth / 2f);
                    }
                } else if (mMenuShowing) {
                    // A tap on the content while the menu is open closes the menu.
                    showContent();
                }
                endTracking();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // A cancelled drag goes back to the state it started from.
                    smoothSlideTo(mMenuShowing);
                }
                endTracking();
                return true;
        }
        // Other actions, such as a second pointer going down, report whether this gesture is being
        // tracked.
        return mTracking;
    }

    private void startTracking(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mDragging = false;
        // No tracking before the first measure, or for a down outside the left edge or the shifted
        // content.
        mTracking = mMenuWidth > 0 && canTrack(mDownX);
        if (mVelocityTracker == null) {
            // One tracker per gesture, obtained when needed and recycled in endTracking.
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Horizontal distance must pass the slop and beat the vertical distance, so vertical
        // scrolling in the content is left alone.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            // 关闭时只能向右拖开，打开时只能向左拖回
            if ((!mMenuShowing && dx > 0) || (mMenuShowing && dx < 0)) {
                mDragging = true;
                // Restarting from the current x keeps the slop distance from being applied as a
                // sudden jump.
                mLastX = ev.getX();
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                // Keeps ancestors from intercepting the rest of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                // A move in the wrong direction ends tracking for the rest of this gesture.
                mTracking = false;
            }
        }
    }

    private void endTracking() {
        mTracking = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
