/*
 * A photo in the paipai show, with its ids, name, URL, title and description.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * 拍拍秀照片
 */
public class PaipaiPictureBean implements Serializable {
    /**
     * Here paipaiId is a String, while BabyZonePictureBean keeps it as a long.
     */
    private String paipaiId;
    private String fileId;
    private String name;
    private String url;
    private String title;
    private String desc;

    public String getPaipaiId() {
        return paipaiId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
