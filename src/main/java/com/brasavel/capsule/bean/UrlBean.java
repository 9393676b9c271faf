/*
 * Read-only server-address parameters fetched by GET_URL. Every value, the port included, stays a
 * String as sent, so any numeric use must parse it first.
 */
package com.brasavel.capsule.bean;

/**
 * 设备短信设置服务器地址用的参数
 */
public class UrlBean {
    private String ip;
    private String port;
    private String channel;
    private String channel_sms;//发送短信的号码通道
    private String devicetype;

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannel_sms() {
        return channel_sms;
    }

    public String getDevicetype() {
        return devicetype;
    }
}
