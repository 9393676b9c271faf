/*
 * One photo in the baby photo list, with a client-side selection flag.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * 宝贝照片中的一张
 */
public class DayPictureBean implements Serializable {
    private String fileId;
    private String url;//原图
    private String thumbnailUrl;//缩略图
    /**
     * Upload time as a long; the unit is not fixed in this class.
     */
    private long uploadTime;//上传时间
    /**
     * Never set by parsing, so it starts false; as a non-transient field it still travels when the
     * object is serialized.
     */
    private boolean selected;//是否选中，只在客户端使用

    public String getFileId() {
        return fileId;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
