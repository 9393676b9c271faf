/*
 * One location point of a holder, parsed from the server and stored locally, with its time,
 * battery, address, fix mode and accuracy radius.
 */
package com.brasavel.capsule.bean;

import com.lidroid.xutils.db.annotation.Id;

/**
 * 设备的一个定位点
 */
public class HolderPositionDto {

    @Id
    private transient long id;
    private long holderId;
    private double latitude;
    private double longitude;
    private String date;//yyyy-MM-dd HH:mm:ss
    /**
     * Write-only fields: station, outrange and nearbyPosition have setters but no getters.
     */
    private String station;
    private int electric;//电量
    private int outrange;
    /**
     * Address text as given; there is no lookup here.
     */
    private String address;
    /**
     * 定位方式：0 GPS，1 基站，2 WiFi
     */
    private String locationMode;
    /**
     * Only set, never read in this class.
     */
    private int nearbyPosition;
    private int radius;//精度半径(米)

    /**
     * The accessor spells ID in capitals while the field is holderId, so parsing fills the field
     * by its own name.
     */
    public long getHolderID() {
        return holderId;
    }

    public void setHolderID(long holderId) {
        this.holderId = holderId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public int getElectric() {
        return electric;
    }

    public void setElectric(int electric) {
        this.electric = electric;
    }

    public void setOutrange(int outrange) {
        this.outrange = outrange;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    public void setNearbyPosition(int nearbyPosition) {
        this.nearbyPosition = nearbyPosition;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
