/*
 * Read-only payload for the picture recommend endpoint: the watch's holderId, a count of new
 * photos, and their image addresses.
 */
package com.brasavel.capsule.bean;

/**
 * 首页推荐图片
 */
public class RecommendInfo {
    private long holderId;
    private int fileUpdateNum;//新照片数量
    private String[] fileList;//图片地址

    public long getHolderId() {
        return holderId;
    }

    public int getFileUpdateNum() {
        return fileUpdateNum;
    }

    public String[] getFileList() {
        return fileList;
    }
}
