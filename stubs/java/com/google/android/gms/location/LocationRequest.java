/* Stand-in for Google Play services' LocationRequest (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.location;

/**
 * How often and how precisely to locate. Defaults as in Google's request: every hour, no faster
 * than every ten minutes, balanced power.
 */
public final class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    long mInterval = 3600000;
    long mFastestInterval = 600000;
    int mPriority = 102;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
