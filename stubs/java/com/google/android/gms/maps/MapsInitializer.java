/* Stand-in for Google Play services' MapsInitializer (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Google's map loads its code from Google Play services here. The stand-in needs nothing
     * loaded: marker images are read from the app's resources when first drawn.
     */
    public static void initialize(Context context) {
    }
}
