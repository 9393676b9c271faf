/* Stand-in for Google Play services' BitmapDescriptor (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * An image for a marker: a bitmap, or a drawable resource drawn into a bitmap on first use.
 */
public final class BitmapDescriptor {
    private static final int NO_SIZE_DP = 24;

    private final int mResId;
    private Bitmap mBitmap;

    BitmapDescriptor(int resId, Bitmap bitmap) {
        mResId = resId;
        mBitmap = bitmap;
    }

    /**
     * For the map's drawing. A drawable without its own size (a colour, a shape) is drawn 24 dp
     * square.
     */
    public Bitmap getBitmap(Resources res) {
        if (mBitmap == null && mResId != 0) {
            Drawable drawable = res.getDrawable(mResId, null);
            int side = Math.round(NO_SIZE_DP * res.getDisplayMetrics().density);
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : side;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : side;
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(mBitmap));
        }
        return mBitmap;
    }
}
