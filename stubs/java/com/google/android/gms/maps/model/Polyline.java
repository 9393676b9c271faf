/* Stand-in for Google Play services' Polyline (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mOwner;
    private final View mMapView;
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /**
     * Made by the map: owner is the map's line list, mapView redraws on a change.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner, View mapView) {
        mOwner = owner;
        mMapView = mapView;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public void remove() {
        mOwner.remove(this);
        mMapView.invalidate();
    }
}
