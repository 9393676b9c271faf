package com.brasavel.capsule.ui.map;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.push.PushReceiver;
import com.brasavel.server.Store;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/** What the map tests share: the watch reporting fixes, pushes as JPush delivers them, the map on screen. */
public abstract class MapAppTest extends AppTest {
    protected static final SimpleDateFormat YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** The watch reports a fix; the answer is the push its members' phones then get (null for none). */
    @SuppressWarnings("unchecked")
    protected Map<String, String> report(Store.Watch w, Date time, double lat, double lon, String mode, int battery,
                                         int radius) throws Exception {
        return (Map<String, String>) server.call("watch/position", "imei", w.imei, "time", YMDHMS.format(time),
                "lat", String.valueOf(lat), "lon", String.valueOf(lon), "mode", mode,
                "battery", String.valueOf(battery), "radius", String.valueOf(radius));
    }

    protected static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /** A push reaching the app as JPush hands it to the app's receiver. */
    protected static void push(Map<String, String> extras) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, new Gson().toJson(extras));
        new PushReceiver().onReceive(app(), intent);
    }

    protected static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The map view in a view tree. */
    protected static GoogleMapView mapView(View root) {
        if (root instanceof GoogleMapView) {
            return (GoogleMapView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                GoogleMapView found = mapView(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the map (the Play services stand-in) holds. */
    protected static GoogleMap map(View root) {
        return ReflectionHelpers.getField(mapView(root), "mGoogleMap");
    }

    protected static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "mMarkers");
    }

    protected static List<Circle> circles(GoogleMap map) {
        return ReflectionHelpers.getField(map, "mCircles");
    }

    protected static List<Polyline> polylines(GoogleMap map) {
        return ReflectionHelpers.getField(map, "mPolylines");
    }

    /** Where a point is drawn in the map view. */
    protected static PointF onScreen(GoogleMap map, LatLng point) {
        PointF p = new PointF();
        ReflectionHelpers.callInstanceMethod(map, "toScreen", ClassParameter.from(LatLng.class, point),
                ClassParameter.from(PointF.class, p));
        return p;
    }

    /** A finger's tap at (x, y) of the view, passed down its tree as Android does. */
    protected static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    protected static void assertAt(Marker marker, double lat, double lon) {
        org.junit.Assert.assertEquals(lat, marker.getPosition().latitude, 1e-9);
        org.junit.Assert.assertEquals(lon, marker.getPosition().longitude, 1e-9);
    }
}
