/* Stand-in for Google Play services' FusedLocationProviderApi (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location updates from Android's LocationManager: the network provider for a low-power request,
 * GPS otherwise, every interval, never closer together than the fastest interval. The newest last
 * known fix of the enabled providers is passed on first, on the main thread. Without the location
 * permission LocationManager throws SecurityException, which reaches the caller.
 */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mRelays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        LocationManager manager = (LocationManager) client.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // A second request for the same listener replaces the first.
        removeLocationUpdates(client, listener);

        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }

        final android.location.LocationListener relay = new android.location.LocationListener() {
            private long mLastTime = -1;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (mLastTime != -1 && now - mLastTime < request.mFastestInterval) {
                    return;
                }
                mLastTime = now;
                listener.onLocationChanged(location);
            }
        };
        String provider = request.mPriority == LocationRequest.PRIORITY_LOW_POWER
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        manager.requestLocationUpdates(provider, request.mInterval, 0, relay, Looper.getMainLooper());
        mRelays.put(listener, relay);

        if (last != null) {
            final Location first = last;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mRelays.get(listener) == relay) {
                        relay.onLocationChanged(first);
                    }
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = mRelays.remove(listener);
        if (relay != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(relay);
        }
    }
}
