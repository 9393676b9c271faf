/*
 * Geofence record used by the zone endpoints: a named circle given by latitude, longitude and a
 * radius in metres, plus hour and weekday strings kept as sent. It is Serializable, so it can be
 * put into an Intent or Bundle, and barrierId is the only field with a setter.
 */
package com.brasavel.capsule.bean;

import android.content.Context;

import com.brasavel.capsule.R;

import java.io.Serializable;

/**
 * 安全区域（电子围栏）
 */
public class SecurityZoneBean implements Serializable {
    private String barrierId;
    private String railName;//名称
    private String address;
    private double radius;//半径(米)
    private double latitude;
    private double longitude;
    private String startHours;
    private String endHours;
    private String weekTime;

    public String getBarrierId() {
        return barrierId;
    }

    public void setBarrierId(String barrierId) {
        this.barrierId = barrierId;
    }

    public String getRailName() {
        return railName;
    }

    public String getAddress() {
        return address;
    }

    public double getRadius() {
        return radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStartHours() {
        return startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public String getWeekTime() {
        return weekTime;
    }

    public boolean isHome(Context context) {
        return isHome(context, railName);
    }

    /**
     * 名称为“家”的区域
     */
    public static boolean isHome(Context context, String name) {
        // Compares with the localized sec_home string, so the result depends on the device
        // language; a zone with a null railName gives false, because equals(null) is false.
        return context.getString(R.string.sec_home).equals(name);
    }
}
