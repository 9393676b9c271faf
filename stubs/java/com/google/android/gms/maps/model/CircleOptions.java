/* Stand-in for Google Play services' CircleOptions (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

/**
 * Defaults as in Google's map: black 10 px outline, no fill.
 */
public final class CircleOptions {
    LatLng mCenter;
    double mRadius;
    float mStrokeWidth = 10;
    int mStrokeColor = 0xff000000;
    int mFillColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /**
     * In metres.
     */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    /**
     * In screen pixels.
     */
    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
