/* Stand-in for Google Play services' UiSettings (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps;

/**
 * The stand-in draws no zoom buttons and no my-location button, so these only keep the choice.
 */
public final class UiSettings {
    private boolean mZoomControlsEnabled = true;
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
