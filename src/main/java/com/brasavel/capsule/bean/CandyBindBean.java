/*
 * Result of binding a device: the holder id, a numeric device type and whether the user is admin.
 */
package com.brasavel.capsule.bean;

/**
 * 绑定设备返回结果
 */
public class CandyBindBean {
    private long id;//holderId
    /**
     * An int here, while the App device checks take a String, so it needs converting before those
     * checks.
     */
    private int deviceType;
    private boolean isAdmin;

    public long getId() {
        return id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
