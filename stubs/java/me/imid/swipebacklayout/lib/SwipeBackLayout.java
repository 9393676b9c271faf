/* Stand-in for SwipeBackLayout's SwipeBackLayout (not served by Maven Central / native only), written from the callers. */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the activity's content. A horizontal drag that starts at a tracked edge moves the
 * content with the finger; let go past a third of the width (or flung right) and the activity
 * finishes, otherwise the content slides back.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;

    private static final float FINISH_FRACTION = 0.3f;
    private static final int EDGE_SIZE_DP = 20;
    private static final int FLING_DP_PER_S = 400;

    private boolean mEnable = true;
    private int mEdgeFlags = EDGE_LEFT;
    private final int mEdgeSize;
    private final int mTouchSlop;
    private final int mFlingVelocity;

    private boolean mTracking;// 按下点在边缘
    private boolean mDragging;// 已开始拖动
    private float mDownX, mDownY;
    private VelocityTracker mVelocityTracker;

    public SwipeBackLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mEdgeSize = (int) (EDGE_SIZE_DP * density + 0.5f);
        mFlingVelocity = (int) (FLING_DP_PER_S * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handle(ev) && mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handle(ev);
    }

    /** Returns true while this layout wants the gesture. */
    private boolean handle(MotionEvent ev) {
        View content = content();
        if (!mEnable || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Only the left edge starts a drag in this stub, so any other bits in mEdgeFlags are
            // ignored, unlike the library, which can also track the right and bottom edges when
            // their flags are set.
            mTracking = (mEdgeFlags & EDGE_LEFT) != 0 && ev.getX() <= mEdgeSize;
            mDragging = false;
            mDownX = ev.getX();
            mDownY = ev.getY();
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
            }
            mVelocityTracker = mTracking ? VelocityTracker.obtain() : null;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mTracking) {
                return false;
            }
            float dx = ev.getX() - mDownX;
            if (!mDragging) {
                // 移动超过触摸阈值后才判断：向右为主算滑动返回，否则放弃
                float ady = Math.abs(ev.getY() - mDownY);
                if (Math.max(Math.abs(dx), ady) <= mTouchSlop) {
                    break;
                }
                if (dx <= ady) {
                    mTracking = false;
                    return false;
                }
                mDragging = true;
            }
            content.setTranslationX(Math.max(0, dx));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                mVelocityTracker.addMovement(ev);
                mVelocityTracker.computeCurrentVelocity(1000);
                boolean fling = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mVelocityTracker.getXVelocity() > mFlingVelocity;
                settle(content, fling || content.getTranslationX() > getWidth() * FINISH_FRACTION);
            }
            mTracking = false;
            mDragging = false;
            return false;
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
        return mTracking;
    }

    /**
     * This stub only animates the content's translation and draws no edge shadow or scrim behind
     * it during the drag, unlike the library's layout, which paints both as the content slides.
     */
    private void settle(View content, boolean finish) {
        if (finish) {
            content.animate().translationX(getWidth()).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity) getContext();
                    if (!activity.isFinishing()) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }).start();
        } else {
            content.animate().translationX(0).setDuration(200).start();
        }
    }
}
