/* Stand-in for Google Play services' OnMapReadyCallback (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
