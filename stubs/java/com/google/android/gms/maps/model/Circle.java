/* Stand-in for Google Play services' Circle (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Circle {
    private final List<Circle> mOwner;
    private final View mMapView;
    private final CircleOptions mOptions;

    /**
     * Made by the map: owner is the map's circle list, mapView redraws on a change.
     */
    public Circle(CircleOptions options, List<Circle> owner, View mapView) {
        mOwner = owner;
        mMapView = mapView;
        mOptions = options;
    }

    public LatLng getCenter() {
        return mOptions.mCenter;
    }

    public double getRadius() {
        return mOptions.mRadius;
    }

    public float getStrokeWidth() {
        return mOptions.mStrokeWidth;
    }

    public int getStrokeColor() {
        return mOptions.mStrokeColor;
    }

    public int getFillColor() {
        return mOptions.mFillColor;
    }

    public void remove() {
        mOwner.remove(this);
        mMapView.invalidate();
    }
}
