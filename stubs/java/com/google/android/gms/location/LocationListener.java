/* Stand-in for Google Play services' LocationListener (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
