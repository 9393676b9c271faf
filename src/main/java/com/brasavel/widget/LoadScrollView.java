package com.brasavel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that asks its listener for more data when it is scrolled to the bottom, unless a
 * load is already marked as running with setLoading(true).
 */
public class LoadScrollView extends ScrollView {

    public interface OnLoadDataListener {
        void onLoadMore();
    }

    private OnLoadDataListener mListener;
    private boolean isLoading;

    public LoadScrollView(Context context) {
        super(context);
    }

    public LoadScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadDataListener(OnLoadDataListener listener) {
        mListener = listener;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(0);
        // 滑到底部
        if (child != null && t > oldt && t + getHeight() >= child.getMeasuredHeight()
                && !isLoading && mListener != null) {
            mListener.onLoadMore();
        }
    }
}
