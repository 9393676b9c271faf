/*
 * One time-zone list entry: a display name and its gmt text.
 */
package com.brasavel.capsule.bean;

/**
 * 时区
 */
public class TimeZone {
    private String name;
    private String gmt;

    public String getName() {
        return name;
    }

    public String getGmt() {
        return gmt;
    }
}
