/* Stand-in for SwipeBackLayout's SwipeBackActivity (not served by Maven Central / native only), written from the callers. */
package me.imid.swipebacklayout.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * After onPostCreate the decor view's content sits inside a SwipeBackLayout, which does the
 * edge swipe that finishes this activity.
 */
public class SwipeBackActivity extends FragmentActivity {
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        if (mSwipeBackLayout.getParent() == null && decor.getChildCount() > 0) {
            View decorChild = decor.getChildAt(0);
            decor.removeView(decorChild);
            mSwipeBackLayout.addView(decorChild);
            decor.addView(mSwipeBackLayout);
        }
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }
}
