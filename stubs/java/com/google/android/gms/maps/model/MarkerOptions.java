/* Stand-in for Google Play services' MarkerOptions (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    String mSnippet;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng latlng) {
        mPosition = latlng;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
