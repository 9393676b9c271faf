/*
 * Server data for the home page of one holder: today's step value and rank, plus the latest
 * position fields.
 */
package com.brasavel.capsule.bean;

/**
 * 首页数据：计步和最新位置
 */
public class Baby2MainData {
    private long holderId;
    private int stepValue;//今日步数
    private int rank;//步数排名
    private double latitude;
    private double longitude;
    private int electric;
    private String address;
    private String locationMode;
    private String date;
    private int radius;

    public long getHolderId() {
        return holderId;
    }

    public int getStepValue() {
        return stepValue;
    }

    public int getRank() {
        return rank;
    }

    public HolderPositionDto convertToHolderPosition() {
        // Copies only the position fields into a new HolderPositionDto; step value and rank are
        // dropped, and the local id keeps its default of 0. Example: holderId 7 with radius 50
        // gives a position whose getHolderID is 7 and getRadius is 50.
        HolderPositionDto position = new HolderPositionDto();
        position.setHolderID(holderId);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setElectric(electric);
        position.setAddress(address);
        position.setLocationMode(locationMode);
        position.setDate(date);
        position.setRadius(radius);
        return position;
    }
}
