/* Stand-in for Google Play services' GoogleMap (the real map needs Google Play services), written from the callers. */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map a {@link MapView} shows. It keeps markers, circles, lines, the map type and the
 * camera, and draws them plainly in the view: a light ground (dark for satellite) with a tile
 * grid, projected with Web Mercator around the camera target (the world is 256 dp wide at zoom 0).
 * A tap on a marker goes to the marker click listener, anywhere else to the map click listener
 * with the point under the finger; a drag pans the camera. Camera moves are reported to the
 * camera move listener afterwards on the main thread.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int TILE_DP = 256;
    private static final int DOT_DP = 6;
    private static final double EARTH_RADIUS_M = 6378137.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView mView;
    private final float mDensity;
    private final int mTouchSlop;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final PointF mPoint = new PointF();
    private final RectF mRect = new RectF();

    private CameraPosition mCamera = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraMoveListener mCameraMoveListener;

    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    private final Runnable mNotifyCameraMove = new Runnable() {
        @Override
        public void run() {
            if (mCameraMoveListener != null) {
                mCameraMoveListener.onCameraMove();
            }
        }
    };

    GoogleMap(MapView view) {
        mView = view;
        mDensity = view.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /**
         * Return false to let the map centre on the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * This map draws no my-location dot; it only keeps the choice.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mCameraMoveListener = listener;
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public int getMapType() {
        return mMapType;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition camera = update.apply(mView.getWidth(), mView.getHeight(), tileSize());
        setCamera(camera.target, camera.zoom);
    }

    /**
     * Goes straight to the new camera, without the animation of Google's map.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mView);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles, mView);
        mCircles.add(circle);
        mView.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines, mView);
        mPolylines.add(polyline);
        mView.invalidate();
        return polyline;
    }

    /**
     * Removes every marker, circle and line.
     */
    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
        mView.invalidate();
    }

    private void setCamera(LatLng target, float zoom) {
        mCamera = new CameraPosition.Builder().target(target)
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom))).build();
        mView.invalidate();
        mHandler.removeCallbacks(mNotifyCameraMove);
        mHandler.post(mNotifyCameraMove);
    }

    // Web Mercator: the world as a unit square, x east from -180°, y south from 85.05°N.
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeAt(double worldY) {
        return 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((worldY - 0.5) * 2 * Math.PI)));
    }

    private float tileSize() {
        return TILE_DP * mDensity;
    }

    private double worldSize() {
        return tileSize() * Math.pow(2, mCamera.zoom);
    }

    private void toScreen(LatLng point, PointF out) {
        double size = worldSize();
        double dx = worldX(point.longitude) - worldX(mCamera.target.longitude);
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        out.x = (float) (mView.getWidth() / 2f + dx * size);
        out.y = (float) (mView.getHeight() / 2f
                + (worldY(point.latitude) - worldY(mCamera.target.latitude)) * size);
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(mCamera.target.longitude) + (x - mView.getWidth() / 2f) / size;
        double wy = worldY(mCamera.target.latitude) + (y - mView.getHeight() / 2f) / size;
        return new LatLng(latitudeAt(wy), wx * 360.0 - 180.0);
    }

    /**
     * Puts the marker's screen box in mRect: its icon with the bottom centre on the position, or
     * a dot. Returns the icon, or null for a dot.
     */
    private Bitmap markerBox(Marker marker) {
        toScreen(marker.getPosition(), mPoint);
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(mView.getResources());
        if (icon != null) {
            mRect.set(mPoint.x - icon.getWidth() / 2f, mPoint.y - icon.getHeight(),
                    mPoint.x + icon.getWidth() / 2f, mPoint.y);
        } else {
            float r = DOT_DP * mDensity;
            mRect.set(mPoint.x - r, mPoint.y - r, mPoint.x + r, mPoint.y + r);
        }
        return icon;
    }

    void draw(Canvas canvas) {
        int width = mView.getWidth();
        int height = mView.getHeight();
        boolean satellite = mMapType == MAP_TYPE_SATELLITE;
        canvas.drawColor(satellite ? 0xff3e4b3a : 0xfff2efe9);

        // The tile grid shows the ground move under a pan.
        float tile = tileSize();
        double size = worldSize();
        float left = (float) (((width / 2f - worldX(mCamera.target.longitude) * size) % tile + tile) % tile);
        float top = (float) (((height / 2f - worldY(mCamera.target.latitude) * size) % tile + tile) % tile);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(satellite ? 0x33ffffff : 0x1f000000);
        for (float x = left; x < width; x += tile) {
            canvas.drawLine(x, 0, x, height, mPaint);
        }
        for (float y = top; y < height; y += tile) {
            canvas.drawLine(0, y, width, y, mPaint);
        }

        for (Circle circle : mCircles) {
            toScreen(circle.getCenter(), mPoint);
            double metresPerPixel = 2 * Math.PI * EARTH_RADIUS_M
                    * Math.cos(Math.toRadians(circle.getCenter().latitude)) / size;
            float r = (float) (circle.getRadius() / metresPerPixel);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(circle.getFillColor());
            canvas.drawCircle(mPoint.x, mPoint.y, r, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(circle.getStrokeWidth());
            mPaint.setColor(circle.getStrokeColor());
            canvas.drawCircle(mPoint.x, mPoint.y, r, mPaint);
        }

        for (Polyline polyline : mPolylines) {
            mPath.rewind();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                toScreen(points.get(i), mPoint);
                if (i == 0) {
                    mPath.moveTo(mPoint.x, mPoint.y);
                } else {
                    mPath.lineTo(mPoint.x, mPoint.y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(polyline.getWidth());
            mPaint.setColor(polyline.getColor());
            canvas.drawPath(mPath, mPaint);
        }

        for (Marker marker : mMarkers) {
            Bitmap icon = markerBox(marker);
            if (icon != null) {
                mPaint.setColor(0xffffffff); // opaque: the paint keeps the alpha of what was drawn last
                canvas.drawBitmap(icon, null, mRect, mPaint);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xffe53935);
                canvas.drawOval(mRect, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(2 * mDensity);
                mPaint.setColor(0xffffffff);
                canvas.drawOval(mRect, mPaint);
            }
        }
    }

    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The ground follows the finger: the new centre is where the old centre
                    // was, less the finger's move.
                    setCamera(fromScreen(mView.getWidth() / 2f + mLastX - x,
                            mView.getHeight() / 2f + mLastY - y), mCamera.zoom);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    tap(x, y);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The topmost marker whose box (widened by the touch slop) holds the tap takes it; a marker
     * listener that returns false, or none, lets the map centre on the marker. Elsewhere the map
     * click listener gets the point under the finger.
     */
    private void tap(float x, float y) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            markerBox(marker);
            mRect.inset(-mTouchSlop, -mTouchSlop);
            if (mRect.contains(x, y)) {
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    setCamera(marker.getPosition(), mCamera.zoom);
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(fromScreen(x, y));
        }
    }
}
