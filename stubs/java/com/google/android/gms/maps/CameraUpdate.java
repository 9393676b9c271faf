/* Stand-in for Google Play services' CameraUpdate (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a camera position, or bounds to fit into the map less a padding on each side.
 */
public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera this update leads to on a map of width x height pixels whose world is tileSize
     * pixels wide at zoom 0. Fitting bounds needs a laid-out map, as in Google's map.
     */
    CameraPosition apply(int width, int height, float tileSize) {
        if (mBounds == null) {
            return mPosition;
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Layout has not yet occurred for the map view.");
        }
        double west = GoogleMap.worldX(mBounds.southwest.longitude);
        double east = GoogleMap.worldX(mBounds.northeast.longitude);
        double north = GoogleMap.worldY(mBounds.northeast.latitude);
        double south = GoogleMap.worldY(mBounds.southwest.latitude);
        double scale = Math.min((width - 2 * mPadding) / ((east - west) * tileSize),
                (height - 2 * mPadding) / ((south - north) * tileSize));
        LatLng center = new LatLng(GoogleMap.latitudeAt((north + south) / 2),
                (mBounds.southwest.longitude + mBounds.northeast.longitude) / 2);
        return new CameraPosition.Builder().target(center)
                .zoom((float) (Math.log(scale) / Math.log(2))).build();
    }
}
