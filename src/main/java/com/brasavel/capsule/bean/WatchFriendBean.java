/*
 * Serializable watch-friend entry from the friend list. The IM ids and mobile are read-only. nick
 * and photoFlag are the only fields with setters, so they are the ones a local edit can change.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * 手表好友
 */
public class WatchFriendBean implements Serializable {
    private String imUserID;
    private String imFriendID;
    private String nick;
    private String mobile;
    private int photoFlag;//默认头像序号

    public String getImUserID() {
        return imUserID;
    }

    public String getImFriendID() {
        return imFriendID;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getMobile() {
        return mobile;
    }

    public int getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(int photoFlag) {
        this.photoFlag = photoFlag;
    }
}
