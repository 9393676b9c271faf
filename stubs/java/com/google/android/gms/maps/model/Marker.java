/* Stand-in for Google Play services' Marker (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * A marker on the map, drawn with its icon (bottom centre on the position) or as a red dot
 * without one.
 */
public final class Marker {
    private final List<Marker> mOwner;
    private final View mMapView;
    private final LatLng mPosition;
    private final String mSnippet;
    private BitmapDescriptor mIcon;

    /**
     * Made by the map: owner is the map's marker list, mapView redraws on a change.
     */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        mOwner = owner;
        mMapView = mapView;
        mPosition = options.mPosition;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * For the map's drawing.
     */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mMapView.invalidate();
    }

    /**
     * Google's map shows an info window only for a marker with a title; no caller sets one, so
     * there is nothing to show.
     */
    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        mOwner.remove(this);
        mMapView.invalidate();
    }
}
