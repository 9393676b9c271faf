/* Stand-in for Google Play services' PolylineOptions (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Defaults as in Google's map: black, 10 px wide.
 */
public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xff000000;
    float mWidth = 10;

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /**
     * In screen pixels.
     */
    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }
}
