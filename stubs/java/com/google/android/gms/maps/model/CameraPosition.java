/* Stand-in for Google Play services' CameraPosition (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks (target) and how close (zoom: the world is 256 dp wide at zoom 0 and
 * doubles with each level).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        public Builder target(LatLng location) {
            mTarget = location;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
