/*
 * The constructor adds two hidden full-width views to the window's decor view. One is pinned to
 * the top at the status bar height, the other to the bottom at the navigation bar height. Callers
 * then show each view separately and colour both with one call.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 透明状态栏/导航栏下面垫一块着色的 View，颜色与标题栏一致。
 */
public class SystemBarTintManager {

    private final View mStatusBarTintView;
    private final View mNavBarTintView;

    /**
     * The decor view is a FrameLayout, so FrameLayout params with gravity decide where each tint
     * view sits.
     */
    public SystemBarTintManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        Resources res = activity.getResources();

        mStatusBarTintView = new View(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getSystemDimension(res, "status_bar_height"));
        statusParams.gravity = Gravity.TOP;
        mStatusBarTintView.setVisibility(View.GONE);
        // Added after the existing content, so it is drawn on top of it along the top edge.
        decorView.addView(mStatusBarTintView, statusParams);

        mNavBarTintView = new View(activity);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getSystemDimension(res, "navigation_bar_height"));
        navParams.gravity = Gravity.BOTTOM;
        mNavBarTintView.setVisibility(View.GONE);
        decorView.addView(mNavBarTintView, navParams);
    }

    /**
     * Looks the size up by name among the platform's dimen resources; if the resource is missing,
     * the result is 0 and that tint view gets no height.
     */
    private static int getSystemDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTintColor(int color) {
        mStatusBarTintView.setBackgroundColor(color);
        mNavBarTintView.setBackgroundColor(color);
    }
}
