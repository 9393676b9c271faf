/*
 * A baby zone photo with its like count and the viewer's like state; Serializable so it can be
 * passed in an Intent or Bundle.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * 宝贝空间照片
 */
public class BabyZonePictureBean implements Serializable {
    private long paipaiId;
    private String fileId;
    private String title;
    private String url;//原图
    private String thumbnailUrl;//缩略图
    private int zanNum;//点赞数
    /**
     * Changed with setUpvote together with setZanNum, which only stores a value; the count is not
     * adjusted here.
     */
    private boolean isUpvote;//是否已点赞
    /**
     * Read-only; there is no setter, so it comes only from parsing.
     */
    private boolean isSpaceAdmin;//是否空间管理员

    public long getPaipaiId() {
        return paipaiId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getZanNum() {
        return zanNum;
    }

    public void setZanNum(int zanNum) {
        this.zanNum = zanNum;
    }

    public boolean isUpvote() {
        return isUpvote;
    }

    public void setUpvote(boolean upvote) {
        isUpvote = upvote;
    }

    public boolean isSpaceAdmin() {
        return isSpaceAdmin;
    }
}
