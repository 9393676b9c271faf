/*
 * Provides static helpers that read display metrics and scale sizes from a fixed design width. It
 * guesses keyboard visibility from the window's visible frame, and renders views into ARGB bitmaps
 * either after a forced measure and layout or at their current laid-out size.
 */
package com.brasavel.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * 屏幕尺寸、单位换算和视图截图。
 */
public class ScreenUtils {

    /** 字号按 720 像素宽的设计稿换算 **/
    private static final float DESIGN_WIDTH = 720f;

    public static int dpToPxInt(Context context, int dp) {
        return CommonUtils.dip2px(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 设计稿字号(像素)按当前屏宽换算。
     */
    public static int getfontsize(Context context, int size) {
        // size times width is an int product before the float division; for example, 28 on a
        // 1080-pixel-wide screen gives 28 * 1080 / 720 = 42.
        return (int) (size * getScreenWidth(context) / DESIGN_WIDTH);
    }

    /**
     * 软键盘是否弹出：窗口可见区域比根视图矮出 100dp 以上。
     */
    public static boolean softInputActive(Context context) {
        // An Activity is needed to reach the window; any other context reports the keyboard as
        // hidden.
        if (!(context instanceof Activity)) {
            return false;
        }
        View decor = ((Activity) context).getWindow().getDecorView();
        Rect rect = new Rect();
        decor.getWindowVisibleDisplayFrame(rect);
        // Height covered below the visible frame; for example, a 2000-pixel root with a visible
        // bottom at 1200 leaves 800 hidden, well over 100dp.
        int hidden = decor.getRootView().getHeight() - rect.bottom;
        return hidden > dpToPxInt(context, 100);
    }

    /**
     * 未加入界面的视图(如地图标记)先测量布局再绘制。
     */
    public static Bitmap getBitmapFromView(View view) {
        // UNSPECIFIED lets the view take its own preferred size; a detached view has no size until
        // it is measured and laid out, so drawing it earlier would give nothing.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 截取已显示视图的当前画面。
     */
    public static Bitmap takeScreenShot(View view) {
        // Uses the current laid-out size; createBitmap throws IllegalArgumentException if either
        // side is 0, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
