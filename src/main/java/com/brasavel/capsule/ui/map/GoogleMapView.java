/*
 * Wraps the Google Maps view behind the MapInterface contract so that callers can show one live
 * position with an accuracy circle, a safety zone, or a history track, and can reverse-geocode
 * tapped points. Construction checks for the Google packages and starts async map loading;
 * onMapReady stores the GoogleMap, and until then almost every display method silently does
 * nothing because it is guarded on mGoogleMap. Display methods share mShowInfoMarker, mCircle and
 * the cached avatar icon, and each clears the map before drawing. A fused-location client feeds
 * device fixes into the default center, which is used whenever no position is being shown.
 */
package com.brasavel.capsule.ui.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts must forward their lifecycle through the onMap* methods, call setOnMapReadyListener before
 * loading ends, and create this view with an Activity context, because getActivity() casts the
 * context directly.
 */
public class GoogleMapView extends MapView implements MapInterface, GoogleMap.OnMapClickListener,
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, OnMapReadyCallback {

    /**
     * Used only as a log prefix.
     */
    private static final String TAG = GoogleMapView.class.getSimpleName();
    public static final int UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public static final int FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
    private GoogleMap mGoogleMap;

    /**
     * Avatar layout inflated once by getMakerView() and reused as a template, so its image view is
     * overwritten on each new avatar render.
     */
    private View mMakerView;
    private HistoryInterface mHistoryInterface;

    private LatLng mDefaultCenter;

    private MapOnClickListener mapOnClickListener;

    /**
     * Avatar icon cache keyed by object identity: a different HolderBean instance for the same
     * device still misses and reloads the image.
     */
    private Pair<HolderBean, BitmapDescriptor> mHeadBitmapPair;

    /**
     * The single highlighted marker whose info window is open; clearMap() and setHistoryIndex()
     * drop it before adding a new one.
     */
    private Marker mShowInfoMarker;

    private Circle mCircle;
    private BitmapDescriptor mHeadTmpBitmap;

    /**
     * True once a real position has been drawn; while false, location fixes move the camera to the
     * default center.
     */
    private boolean hasLoc;

    /**
     * Built once in initBitmapDescriptor() after MapsInitializer has run; they stay null if
     * initialization threw.
     */
    private BitmapDescriptor biDescriptor, start, end;
    private BitmapDescriptor lbsDescriptor, gpsDescriptor, wifiDescriptor;

    private GoogleApiClient mLocationClient;

    private OnMapReadyListener onMapReadyListener;

    private List<HolderPositionDto> mHisLocList;
    /**
     * Collects each history marker and each highlight marker added by setHistoryIndex().
     */
    private List<Marker> mHisMarkerList = new ArrayList<>();

    private Polyline mPolyline;

    private AddressCallback mSecZoneCallback;
    /**
     * Together with cu, makes onCameraMove() animate to the history bounds only on the first
     * camera move after moveCameraUpdate().
     */
    private boolean isMoved = false;

    private CameraUpdate cu;

    /**
     * Gates onMapClick(); false by default, so taps do nothing until setMapClickAble(true).
     */
    private boolean mapClickAble = false;

    /**
     * Cap on polyline vertices; longer histories are truncated to their first 1000 points.
     */
    private static final int MAX_POLY_POINTS = 1000;
    public static String GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending";
    public static String GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME = "com.google.android.gms";

    /**
     * Only the Context constructor exists, so every instance runs the package check and, if it
     * passes, map initialization.
     */
    public GoogleMapView(Context context) {
        super(context);
        checkGoogleService();
    }

    /**
     * Picks one of three paths: the services framework missing shows a non-cancelable install
     * prompt; the store missing shows a cancelable one; otherwise the map is initialized. In
     * either prompt branch initMap() is never called, so mGoogleMap stays null.
     */
    private void checkGoogleService() {
        if (!CommonUtils.checkPackage(getContext(), GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Install Google Service ?");
            // Non-cancelable so the user must press Install or Cancel; outside taps cannot dismiss
            // it.
            builder.setCancelable(false);
            builder.setPositiveButton("Install",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME));
                                    getContext().startActivity(intent);
                                    // The host activity is finished right after launching the
                                    // store page, so the user returns to a fresh start.
                                    getActivity().finish();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {
                            // Returning true for the back key consumes it, so back shows a toast
                            // instead of closing the dialog; other keys pass through.
                            boolean isBack = false;
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                isBack = true;
                                ToastUtil.show(getActivity(),
                                        "please install google service");
                            }
                            return isBack;
                        }
                    }
            ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (!CommonUtils.checkPackage(getActivity(), GOOGLE_PLAY_STORE_PACKAGE_NAME)) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
            builder2.setMessage("Install Google Store?");
            builder2.setCancelable(true);
            builder2.setPositiveButton("Install",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + GOOGLE_PLAY_STORE_PACKAGE_NAME));
                                    getActivity().startActivity(
                                            intent);
                                    getActivity().finish();
                                }
                            }
                    ).setOnKeyListener(
                    new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {
                            boolean isBack = false;
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                isBack = true;
                                ToastUtil.show(getActivity(),
                                        "please install google store");
                            }
                            return isBack;
                        }
                    });
            AlertDialog dialog2 = builder2.create();
            dialog2.show();
        } else {
            // Only this branch starts the map, so the framework and the store must both be
            // installed.
            initMap(getActivity());
        }
    }


    /**
     * Runs once the async map is ready; built-in location layer, zoom and my-location buttons are
     * turned off, and only the map-click listener is wired here (marker clicks are wired by
     * setHistoryPositions). The listener is notified last so it sees a usable map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMyLocationEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.setOnMapClickListener(this);

        if (onMapReadyListener != null) {
            onMapReadyListener.onMapReady();
        }
    }


    /**
     * Descriptor creation is placed after MapsInitializer.initialize because
     * BitmapDescriptorFactory needs the Maps API initialized; a failure is only printed, and
     * getMapAsync still runs.
     */
    private void initMap(Context ctx) {
        try {
            // Initializes the Maps API
            MapsInitializer.initialize(ctx);
            initBitmapDescriptor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getMapAsync(this);
    }


    private void initBitmapDescriptor() {
        // The biDescriptor null check makes the block run once per view, loading all six icons
        // together.
        if (biDescriptor == null) {
            biDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.new_position_icon);

            lbsDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_loc_lbs);
            gpsDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_loc_gps);
            wifiDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_loc_wifi);
            start = BitmapDescriptorFactory.fromResource(R.drawable.start_point);
            end = BitmapDescriptorFactory.fromResource(R.drawable.end_point);
        }
    }


    /**
     * Lifecycle forwarders: each passes the call to MapView and logs any exception instead of
     * letting it reach the host.
     */
    @Override
    public void onMapCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            LogUtils.e(TAG + "->onCreate:" + e);
        }
    }


    @Override
    public void onMapStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onMapStart:" + e);
        }
    }


    @Override
    public void onMapResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onResume:" + e);
        }
    }


    @Override
    public void onMapPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onPause:" + e);
        }
    }


    @Override
    public void onMapLowMemory() {
        try {
            super.onLowMemory();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onLowMemory:" + e);
        }
    }


    @Override
    public void onMapStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onStop:" + e);
        }
    }


    /**
     * After destroying the map, location updates are removed and the client disconnected and
     * nulled, so a later requestLocation() builds a new client.
     */
    @Override
    public void onMapDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onDestroy:" + e);
        }

        if (mLocationClient != null) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mLocationClient, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLocationClient.disconnect();
            mLocationClient = null;
        }
    }


    /**
     * Unlike the other forwarders, this call is not wrapped in a try block, so an exception
     * reaches the caller.
     */
    @Override
    public void onMapSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Throws ClassCastException if the view was created with a non-Activity context.
     */
    private Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * Does nothing until setDefaultCenter or a location fix has supplied a center and the map is
     * ready; zoom 15.5 matches the other position views.
     */
    private void moveToDefaultCenter() {
        if (mDefaultCenter != null && mGoogleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(mDefaultCenter).zoom(15.5f).build();
            mGoogleMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }
    }


    /**
     * Only stores the point; the camera moves later via moveToDefaultCenter().
     */
    @Override
    public void setDefaultCenter(double lat, double lon) {
        mDefaultCenter = new LatLng(lat, lon);
    }


    /**
     * The circle and highlight marker are released first so their fields never point at shapes
     * that mGoogleMap.clear() has just removed.
     */
    private void clearMap() {
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }

        if (mShowInfoMarker != null) {
            mShowInfoMarker.hideInfoWindow();
            mShowInfoMarker = null;
        }

        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
    }


    @Override
    public void setMapClickAble(boolean clickAble) {
        this.mapClickAble = clickAble;
    }


    @Override
    public void setMapOnClickListener(MapOnClickListener mapOnClickListener) {
        this.mapOnClickListener = mapOnClickListener;
    }


    @Override
    public void setOnMapReadyListener(OnMapReadyListener onMapReadyListener) {
        this.onMapReadyListener = onMapReadyListener;
    }


    /**
     * Ignored before the map is ready, so a type chosen early is lost.
     */
    @Override
    public void setMapType(boolean isSatellite) {
        if (mGoogleMap != null) {
            mGoogleMap
                    .setMapType(isSatellite ? GoogleMap.MAP_TYPE_SATELLITE
                            : GoogleMap.MAP_TYPE_NORMAL);
        }
    }


    @Override
    public boolean isSatelliteMap() {
        return mGoogleMap != null
                && mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
    }


    /**
     * Same as showPosistion but with a fixed small icon and radius 0, so no circle is drawn.
     */
    @Override
    public void showPosistionWithoutRadius(HolderBean device,
                                           HolderPositionDto data) {
        if (mGoogleMap != null) {
            hasLoc = true;
            showLoc(BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_small), data, 0);
        }
    }


    /**
     * Draws the device marker with its avatar and an accuracy circle. With a cached icon for this
     * same HolderBean object the marker appears at once; otherwise it appears only when the avatar
     * load completes or fails.
     */
    @Override
    public void showPosistion(HolderBean device, HolderPositionDto data) {
        if (mGoogleMap != null) {
            hasLoc = true;

            // Radius is capped at 250 m: e.g. 400 becomes 250, 120 stays 120, and 0 yields no
            // circle in showLoc().
            int temp = data.getRadius();
            if (temp > 250) {
                temp = 250;
            }
            final int radius = temp;
            if (mHeadBitmapPair != null && mHeadBitmapPair.first == device) {
                showLoc(mHeadBitmapPair.second, data, radius);
            } else {
                // Sets a default avatar first so a failed load still renders a sensible image: one
                // resource for the K7 type, one when sex is null, otherwise a boy or girl avatar.
                CircleImageView mIvhead = (CircleImageView) getMakerView().findViewById(R.id.iv_head_bg);
                mIvhead.setImageResource(App.isBabyK7(device.getDevicetype()) ? R.drawable.avatar_2_def : device.getSex() == null ? 
                        R.drawable.avatar_1_def : (device.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl));
                device.showHeadOnImageView(getContext(), mIvhead, new ImageUtils.ImageLoadCallback<ImageView>() {
                    @Override
                    public void onLoadingStarted(String url, View view) {
                    }

                    @Override
                    public void onLoadCompleted(ImageView container, String url,
                                                Bitmap bitmap, BitmapDisplayConfig config,
                                                BitmapLoadFrom fromType) {
                        // Snapshots the whole inflated marker view, not just the loaded bitmap, so
                        // the avatar frame is part of the icon; the result is cached for the next
                        // call with the same device object.
                        BitmapDescriptor mHeadBitmap = BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mMakerView));
                        mHeadBitmapPair = new Pair<>(device, mHeadBitmap);
                        showLoc(mHeadBitmapPair.second, data, radius);
                    }

                    @Override
                    public void onLoadFailed(ImageView view, String uri, Drawable failedDrawable) {
                        // On failure the default avatar set above is rendered; this icon is not
                        // cached, so the next call tries the load again.
                        mHeadTmpBitmap = BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(getMakerView()));
                        showLoc(mHeadTmpBitmap, data, radius);
                    }

                });
            }
        }
    }

    /**
     * Callers must have checked mGoogleMap. The map is cleared first, so only one position marker
     * and circle exist afterwards.
     */
    private void showLoc(BitmapDescriptor icon,
                         HolderPositionDto data, int radius) {
        clearMap();
        LatLng latLng = new LatLng(data.getLatitude(), data.getLongitude());
        // The position is stored as JSON in the snippet so onMarkerClick() can rebuild the
        // HolderPositionDto from the marker alone.
        MarkerOptions options = new MarkerOptions().position(
                latLng).snippet(JsonUtil.toJson(data)).icon(icon);
        mShowInfoMarker = mGoogleMap.addMarker(options);
        mShowInfoMarker.showInfoWindow();
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(data.getLatitude(), data.getLongitude())).zoom(15.5f)
                .build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // A radius of 0 or less means no circle; the field is nulled so clearMap() has nothing
        // stale to remove.
        if (radius > 0) {
            mCircle = mGoogleMap.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .strokeWidth(2)
                    .strokeColor(0xff02a3ec)
                    .fillColor(Color.HSVToColor(20, new float[]{220, 1, 1})));
        } else
            mCircle = null;
    }


    /**
     * 请求位置更新
     */

    @Override
    public void requestLocation() {
        // Builds the client lazily; if it is already connected updates start at once, otherwise
        // connect() leads to onConnected(), which starts them.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(getContext()).addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }

        if (mLocationClient.isConnected())
            requestLocationInternal();
        else
            mLocationClient.connect();
    }


    @Override
    public void setAddressCallback(AddressCallback mSecZoneCallback) {
        this.mSecZoneCallback = mSecZoneCallback;
    }


    @Override
    public void clear() {
        if (mGoogleMap != null)
            mGoogleMap.clear();
    }


    @Override
    public void moveToCenter(double lat, double lon) {

    }


    @Override
    public void getAddressAsync(double lat, double lon, AddressCallback mSecZoneCallback) {
        reverseLatLng(getContext(), new LatLng(lat, lon), mSecZoneCallback);
    }


    /**
     * Silently skips when not connected, so it is safe to call from both requestLocation() and
     * onConnected().
     */
    private void requestLocationInternal() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            // Asks for a fix about every 5000 ms at low-power priority, accepting fixes as often
            // as every 1000 ms if other apps request them.
            LocationRequest request = LocationRequest.create();
            request.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            // 设置最快刷新位置间隔毫秒
            request.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);

            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, request, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Draws the track through the list in order; e.g. 1500 positions draw only the first 1000
     * because of MAX_POLY_POINTS.
     */
    private void startDrawbleLine(List<HolderPositionDto> list) {
        if (mGoogleMap != null) {
            List<LatLng> points = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                if (i >= MAX_POLY_POINTS)
                    break;
                points.add(new LatLng(list.get(i).getLatitude(), list
                        .get(i).getLongitude()));
            }

            PolylineOptions mPolylineOptions = new PolylineOptions()
                    .color(getResources().getColor(R.color.history_map_line)).width(5);
            mPolylineOptions.addAll(points);
            mPolyline = mGoogleMap.addPolyline(mPolylineOptions);
        }
    }


    /**
     * The old line is removed before drawing so repeated calls never stack polylines; passing
     * false only removes the line.
     */
    @Override
    public void setHistoryPositionsLine(List<HolderPositionDto> list, boolean isLine) {
        if (isLine) {
            if (mPolyline != null)
                mPolyline.remove();
            startDrawbleLine(list);
        } else if (mPolyline != null)
            mPolyline.remove();
    }


    /**
     * Inflated without a parent, so it is never attached to a window and is only used to render
     * bitmaps.
     */
    private View getMakerView() {
        if (mMakerView == null)
            mMakerView = LayoutInflater.from(getContext()).inflate(
                    R.layout.map_k7_head_icon, null);
        return mMakerView;
    }


    /**
     * Returns an icon at once: the cached one for this device object, or a snapshot of the
     * template with the default avatar. When the real avatar loads while a highlight marker
     * exists, the cache is filled and that marker's icon is swapped, so the placeholder is
     * replaced without a redraw.
     */
    private BitmapDescriptor getCustomeBitmapDescriptor(final HolderBean device) {
        BitmapDescriptor customeBitmapDescriptor = null;

        if (mHeadBitmapPair != null && mHeadBitmapPair.first == device) {
            customeBitmapDescriptor = mHeadBitmapPair.second;
        } else {
            CircleImageView mIvhead = (CircleImageView) getMakerView().findViewById(R.id.iv_head_bg);
            mIvhead.setImageResource(App.isBabyK7(device.getDevicetype()) ? R.drawable.avatar_2_def : device.getSex() == null ? 
                    R.drawable.avatar_1_def : (device.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl));
            device.showHeadOnImageView(getContext(), mIvhead, new ImageUtils.ImageLoadCallback<ImageView>() {
                @Override
                public void onLoadingStarted(String url, View view) {
                }

                @Override
                public void onLoadCompleted(ImageView container, String url,
                                            Bitmap bitmap, BitmapDisplayConfig config,
                                            BitmapLoadFrom fromType) {
                    // If no highlight marker is present when loading finishes, nothing is cached,
                    // so the next call loads the avatar again.
                    if (mShowInfoMarker != null) {
                        mHeadBitmapPair = new Pair<>(device, BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mMakerView)));
                        if (mShowInfoMarker != null) {
                            mShowInfoMarker.setIcon(mHeadBitmapPair.second);
                        }
                    }
                }

                @Override
                public void onLoadFailed(ImageView view, String uri,
                                         Drawable failedDrawable) {
                }

            });
            // Runs right after the load is started, so this snapshot normally shows the default
            // avatar set above rather than the loaded image.
            customeBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mMakerView));
        }

        return customeBitmapDescriptor;
    }


    /**
     * Draws the device at the zone center with a circle of the given radius, uncapped unlike
     * showPosistion. Coordinates 0,0 are treated as no location: hasLoc is cleared and the camera
     * returns to the default center.
     */
    @Override
    public void showSecurityZone(HolderBean device, double lat, double lon, double radius, boolean animate) {
        if (mGoogleMap != null) {
            clearMap();
            if (lat == 0.0 && lon == 0.0) {
                hasLoc = false;
                moveToDefaultCenter();
            } else {
                hasLoc = true;
                LatLng latLng = new LatLng(lat, lon);
                // May return the placeholder icon; getCustomeBitmapDescriptor() updates
                // mShowInfoMarker once the avatar arrives, which is why the marker is stored in
                // that field.
                BitmapDescriptor mHeadBitmap = getCustomeBitmapDescriptor(device);
                MarkerOptions options = new MarkerOptions().position(
                        latLng).icon(mHeadBitmap);
                mShowInfoMarker = mGoogleMap.addMarker(options);
                mCircle = mGoogleMap.addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(radius)
                        .strokeWidth(2)
                        .strokeColor(0xff02a3ec)
                        .fillColor(Color.HSVToColor(20, new float[]{220,
                                1, 1})));
                mShowInfoMarker.showInfoWindow();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lon)).zoom(15.5f).build();
                if (animate) {
                    mGoogleMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                } else {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
    }


    /**
     * Replaces the map with a history track: start, end and per-mode markers, an optional line,
     * and a camera fitted to all points. An empty list only recenters on the default center. The
     * HistoryInterface is stored for onMarkerClick().
     */
    @Override
    public void setHistoryPositions(final HolderBean device, List<HolderPositionDto> localPositions,
                                    boolean isHisLine, HistoryInterface hi) {
        if (mGoogleMap != null) {
            mHistoryInterface = hi;
            clearMap();

            // Kept for setHistoryIndex() and the posted bounds calculation, so the caller's list
            // should not change while the history is shown.
            mHisLocList = localPositions;
            if (localPositions.size() > 0) {
                hasLoc = true;
                // Posted to run after the current work on the UI thread, by which point the camera
                // has been centred on the last point below.
                post(new Runnable() {
                    @Override
                    public void run() {
                        moveCameraUpdate();
                    }
                });

                for (int i = 0; i < localPositions.size(); i++) {
                    HolderPositionDto position = localPositions.get(i);
                    LatLng latLng = new LatLng(position.getLatitude(),
                            position.getLongitude());

                    Marker marker;
                    // The end check comes first, so a one-point history gets the end icon, not the
                    // start icon; e.g. with three points index 0 is start, 1 is mode-based and 2
                    // is end.
                    if (i == (localPositions.size() - 1)) {
                        marker = mGoogleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .snippet(JsonUtil.toJson(position))
                                .icon(end));
                    } else if (i == 0) {
                        marker = mGoogleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .snippet(JsonUtil.toJson(position))
                                .icon(start));
                    } else {
                        // Mode code 0 picks the GPS icon, 2 the WiFi icon and anything else,
                        // including the fallback value 1, the LBS icon.
                        int locMode = StringUtil.toInt(position.getLocationMode(), 1);

                        BitmapDescriptor bd;
                        switch (locMode) {
                            case 0:
                                bd = gpsDescriptor;
                                break;
                            case 2:
                                bd = wifiDescriptor;
                                break;

                            default:
                                bd = lbsDescriptor;
                                break;
                        }
                        marker = mGoogleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .snippet(JsonUtil.toJson(position))
                                .icon(bd));
                    }
                    mHisMarkerList.add(marker);
                }

                // Centres on the newest point at zoom 15.5 right away; the posted bounds update
                // can later widen the view to the whole track.
                HolderPositionDto lastPosition = localPositions.get(localPositions.size() - 1);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(
                                new LatLng(lastPosition.getLatitude(),
                                        lastPosition.getLongitude())).zoom(15.5f)
                        .build();
                mGoogleMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));

                // A line needs at least two points, so single-point histories are drawn without
                // one.
                if (isHisLine && localPositions.size() > 1) {
                    startDrawbleLine(localPositions);
                }
                // Marker clicks are wired only here, so they reach mHistoryInterface only after a
                // history has been shown.
                mGoogleMap.setOnMarkerClickListener(this);
            } else {
                moveToDefaultCenter();
            }
        }
    }


    /**
     * Builds bounds around every stored history point and stores the camera update in cu instead
     * of applying it; the move happens in onCameraMove(). Assumes mHisLocList is non-empty, as
     * setHistoryPositions ensures before posting.
     */
    private void moveCameraUpdate() {
        // 形成地图边界范围
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < mHisLocList.size(); i++) {
            HolderPositionDto position = mHisLocList.get(i);
            LatLng latLng = new LatLng(position.getLatitude(),
                    position.getLongitude());
            builder.include(latLng);
        }
        LatLngBounds bounds = builder.build();
        int padding = 25;
        // Padding of 25 pixels keeps edge markers off the screen border.
        cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        // Re-arms the one-shot animation for this history.
        isMoved = false;
        mGoogleMap.setOnCameraMoveListener(this);
    }


    /**
     * Highlights one history point with the avatar icon and keeps the current zoom; an index at or
     * past the end falls back to the last point, so e.g. index 10 on 4 points shows point 3. Only
     * the previous highlight marker is removed, not the track markers.
     */
    @Override
    public void setHistoryIndex(HolderBean device, int index) {
        if (mGoogleMap != null) {
            if (mShowInfoMarker != null) {
                mShowInfoMarker.remove();
                mShowInfoMarker = null;
            }

            if (mHisLocList != null) {
                if (index < mHisLocList.size()) {
                    LatLng latLng = new LatLng(mHisLocList.get(index).getLatitude(),
                            mHisLocList.get(index).getLongitude());
                    BitmapDescriptor mHeadBitmap = getCustomeBitmapDescriptor(device);
                    mShowInfoMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .snippet(
                                    JsonUtil.toJson(mHisLocList
                                            .get(index))).icon(mHeadBitmap));
                    // Highlight markers are tracked alongside the track markers.
                    mHisMarkerList.add(mShowInfoMarker);
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng).zoom(mGoogleMap.getCameraPosition().zoom)
                            .build();
                    mGoogleMap.moveCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                    mShowInfoMarker.showInfoWindow();
                } else {
                    LatLng latLng = new LatLng(
                            mHisLocList.get(mHisLocList.size() - 1).getLatitude(),
                            mHisLocList.get(mHisLocList.size() - 1).getLongitude());
                    BitmapDescriptor mHeadBitmap = getCustomeBitmapDescriptor(device);
                    mShowInfoMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .snippet(
                                    JsonUtil.toJson(mHisLocList
                                            .get(mHisLocList.size() - 1)))
                            .icon(mHeadBitmap));
                    mHisMarkerList.add(mShowInfoMarker);
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng).zoom(mGoogleMap.getCameraPosition().zoom)
                            .build();
                    mGoogleMap.moveCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                    mShowInfoMarker.showInfoWindow();
                }
            }
        }
    }


    /**
     * Rebuilds the position from the marker's JSON snippet. Returning false lets the map also run
     * its default behavior of centring and opening the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        HolderPositionDto holderPositionDto = JsonUtil.toBean(marker.getSnippet(), HolderPositionDto.class);
        mHistoryInterface.onClickPos(holderPositionDto);
        return false;
    }


    /**
     * animateCamera itself fires camera moves, so the isMoved flag limits the fit-to-bounds
     * animation to the first move after moveCameraUpdate().
     */
    @Override
    public void onCameraMove() {
        if (!isMoved) {
            mGoogleMap.animateCamera(cu);
            isMoved = true;
        }
    }


    /**
     * With clicks enabled, reverse geocoding is started before the generic click listener is told,
     * and each is skipped if not set.
     */
    @Override
    public void onMapClick(LatLng latlon) {
        if (mapClickAble) {
            if (mSecZoneCallback != null) {
                reverseLatLng(getContext(), latlon, mSecZoneCallback);
            }

            if (mapOnClickListener != null) {
                mapOnClickListener.onMapClick();
            }

        }
    }

    /**
     * Reverse-geocodes a point through the HTTP API and reports to the callback: onGetAddressStart
     * first, then onGetAddress with the coordinates on success, or with 0, 0, false and null on an
     * empty result, a parse error or an HTTP failure.
     */
    public static void reverseLatLng(Context ctx, final LatLng latlon,
                                     final AddressCallback mSecZoneCallback) {
        mSecZoneCallback.onGetAddressStart(latlon.latitude,
                latlon.longitude);

        // The device locale language is used; a language that upper-cases to CN is replaced with
        // zh-Hans. The unlowered value is what is sent to the API, while the lowered copy drives
        // trimming below.
        String language = ctx.getResources().getConfiguration().locale
                .getLanguage();

        if (language.toUpperCase().equals("CN"))
            language = "zh-Hans";

        final String languageStr = language.toLowerCase();

        SWHttpApi.queryAddressFromGoogle(new BaseApi.Callback() {
            @Override
            public void onSuccess(Object result, ApiEnum apiInt, Object tag) {
                try {
                    JSONArray array = new JSONObject((String) result)
                            .getJSONArray("results");
                    if (array.length() > 0) {
                        JSONObject jsonObject = array.getJSONObject(0);

                        String address = jsonObject.optString("formatted_address");
                        if (languageStr.equals("zh-hans")
                                || languageStr.equals("en")) {
                            // For zh-hans and en, the last comma part is cut: e.g. "1 Main St,
                            // Springfield, USA" becomes "1 Main St, Springfield". Without a comma,
                            // ": " is tightened to ":" and the cut is at the last space: "Foo: Bar
                            // Baz" becomes "Foo:Bar".
                            int index = address.lastIndexOf(", ");
                            if (index == -1) {
                                address = address.replace(": ", ":");
                                index = address.lastIndexOf(" ");
                            }
                            if (index != -1)
                                address = address.substring(0, index);
                        }

                        mSecZoneCallback.onGetAddress(latlon.latitude,
                                latlon.longitude, true, address);

                    } else
                        mSecZoneCallback.onGetAddress(0, 0, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    mSecZoneCallback.onGetAddress(0, 0, false, null);
                }

            }

            @Override
            public void onFailure(HttpException he, ApiEnum apiInt, Object tag) {
                mSecZoneCallback.onGetAddress(0, 0, false, null);

            }
        }, language, latlon.latitude, latlon.longitude);
    }


    /**
     * Fired after connect() from requestLocation(); starts the updates that connection was waiting
     * for.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.e(TAG + "->onConnected:" + bundle);
        requestLocationInternal();
    }


    @Override
    public void onConnectionSuspended(int cause) {
        LogUtils.e(TAG + "->onConnectionSuspended:" + cause);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.e(TAG + "->onConnectionFailed:" + connectionResult);
    }


    /**
     * Each fix becomes the new default center, but the camera follows it only while no position is
     * displayed, so fixes never pull the view away from a shown device or history.
     */
    @Override
    public void onLocationChanged(Location location) {
        setDefaultCenter(location.getLatitude(), location.getLongitude());
        if (!hasLoc)
            moveToDefaultCenter();
    }
}
