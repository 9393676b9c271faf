/*
 * Holds a device's bind code and IMEI; it has only getters, so deserialization fills its fields.
 */
package com.brasavel.capsule.bean;

/**
 * 设备二维码信息
 */
public class QRCodeInfo {
    private String bindCode;//绑定码
    private String imei;

    public String getBindCode() {
        return bindCode;
    }

    public String getImei() {
        return imei;
    }
}
