package com.brasavel.capsule.ui.map;

import android.os.Bundle;

import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;

import java.util.List;

/**
 * Map view abstraction used by MapFragment. The host forwards each fragment lifecycle event to the
 * matching onMap* method. MapFragment casts implementations to View and adds them to its layout.
 */
public interface MapInterface {

    /**
     * Called from onCreateView with the fragment's saved state, before any other map call.
     */
    public void onMapCreate(Bundle savedInstanceState);

    public void onMapStart();

    public void onMapStop();

    public void onMapResume();

    public void onMapPause();

    public void onMapLowMemory();

    /**
     * Receives the fragment's outState so the map can restore itself in onMapCreate.
     */
    public void onMapSaveInstanceState(Bundle outState);

    public void onMapDestroy();

    /**
     * 展示Map为卫星模式显示
     *
     * @param ismapsat 卫星模式为true
     */
    public void setMapType(boolean ismapsat);

    /**
     * MapFragment reads this to decide which type setMapType switches to next.
     */
    public boolean isSatelliteMap();

    /**
     * MapFragment installs this only together with setMapClickAble(true).
     */
    public interface MapOnClickListener {
        public void onMapClick();
    }

    public void setMapOnClickListener(MapOnClickListener listener);

    /**
     * 是否将点击Map设置为可用
     *
     * @param set 可用为true
     */
    public void setMapClickAble(boolean set);

    /**
     * 设置MAP地图回调
     *
     * @param mapReady
     */
    public void setOnMapReadyListener(OnMapReadyListener mapReady);

    /**
     * Map地图创建完成之后的回调
     */
    public interface OnMapReadyListener {
        /**
         * MapFragment redraws the holder's position here, but only once its views are ready and
         * visible.
         */
        public void onMapReady();
    }

    /**
     * 地图清空
     */
    public void clear();

    /**
     * 请求设备位置
     */
    public void requestLocation();
    
    /**
     * 在地图上显示手表最后位置（带半径）
     * @param holder 手表信息
     * @param pd 手表位置信息
     */
    public void showPosistion(HolderBean holder, HolderPositionDto pd);

    /**
     * 在地图上显示手表最后位置（不带半径）
     * @param holder 手表信息
     * @param pd 手表位置信息
     */
    public void showPosistionWithoutRadius(HolderBean holder, HolderPositionDto pd);

    /**
     * 在地图上展示历史轨迹
     *
     * @param holder         手表
     * @param dots           点集合
     * @param showPoint      是否显示点
     * @param infoWindowShow InfoWindowShow实现类
     */
    public void setHistoryPositions(HolderBean holder, List<HolderPositionDto> dots, boolean showPoint, HistoryInterface infoWindowShow);

    /**
     * 在地图上展示历史轨迹线
     *
     * @param dots 点集合
     */
    public void setHistoryPositionsLine(List<HolderPositionDto> dots, boolean showPoint);

    /**
     * Receives the tapped point of a history track drawn by setHistoryPositions.
     */
    public interface HistoryInterface {

        public void onClickPos(HolderPositionDto holderPositionDto);
    }

    /**
     * 设置历史点
     *
     * @param index 点index
     */
    public void setHistoryIndex(HolderBean mSelectHolder, int index);

    /**
     * 移动到中心
     */
    public void moveToCenter(double lat, double lon);

    /**
     * 设置MapCenter默认中心位置
     */
    public void setDefaultCenter(double lat, double lon);

    /**
     * 异步获取地址
     */
    public void getAddressAsync(double lat, double lon, AddressCallback callback);

    public void setAddressCallback(AddressCallback callback);

    /**
     * 地址变化回调
     */
    public interface AddressCallback {
        /**
         * Both callbacks carry the requested coordinates, so the caller can tell which lookup they
         * belong to.
         */
        public void onGetAddressStart(double lat, double lon);

        public void onGetAddress(double lat, double lon, boolean isSuccess, String addr);
    }

    /**
     * 地图Fence Mark
     *
     * @param holder
     * @param lat    纬度
     * @param lon    经度
     * @param p      范围
     */
    public void showSecurityZone(HolderBean holder, double lat, double lon, double p, boolean move);
}
