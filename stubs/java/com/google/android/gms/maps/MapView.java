/* Stand-in for Google Play services' MapView (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that shows a {@link GoogleMap}. As with Google's MapView, the host passes its
 * lifecycle on; the map exists from onCreate, and getMapAsync calls back on the main thread once
 * it does.
 */
public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "map_camera_latitude";
    private static final String KEY_LONGITUDE = "map_camera_longitude";
    private static final String KEY_ZOOM = "map_camera_zoom";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMap mMap;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Makes the map, with the camera saved by onSaveInstanceState if there is one.
     */
    public void onCreate(Bundle savedInstanceState) {
        mMap = new GoogleMap(this);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                            savedInstanceState.getDouble(KEY_LONGITUDE)))
                    .zoom(savedInstanceState.getFloat(KEY_ZOOM)).build()));
        }
        for (OnMapReadyCallback callback : mPending) {
            deliver(callback);
        }
        mPending.clear();
    }

    // Nothing runs in the background of this map, so start, resume, pause, stop and low memory
    // have nothing to do.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * Drops every overlay and any callback not yet delivered.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mPending.clear();
        if (mMap != null) {
            mMap.clear();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mMap != null) {
            CameraPosition camera = mMap.getCameraPosition();
            outState.putDouble(KEY_LATITUDE, camera.target.latitude);
            outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
            outState.putFloat(KEY_ZOOM, camera.zoom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMap != null) {
            mMap.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMap != null) {
            return mMap.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
