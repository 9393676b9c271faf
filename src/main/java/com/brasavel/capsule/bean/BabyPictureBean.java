/*
 * Groups the pictures of one day for one holder: the day string, a list of picture entries, a
 * count, a flag and an upvote state, with no logic beyond getters, setters and toString. dayNum is
 * set on its own and is not derived from the size of fileList.
 */
package com.brasavel.capsule.bean;

import java.util.ArrayList;

/**
 * 宝贝照片管理Bean
 */
public class BabyPictureBean {
    private long holderId;
    private String day;//日期
    private ArrayList<DayPictureBean> fileList;//照片数据
    private int dayNum;//图片数量
    private int dayMoreFlag;
    private boolean isUpvote;

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public ArrayList<DayPictureBean> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<DayPictureBean> fileList) {
        this.fileList = fileList;
    }

    public int getDayNum() {
        return dayNum;
    }

    public void setDayNum(int dayNum) {
        this.dayNum = dayNum;
    }

    public int getDayMoreFlag() {
        return dayMoreFlag;
    }

    public void setDayMoreFlag(int dayMoreFlag) {
        this.dayMoreFlag = dayMoreFlag;
    }

    public boolean isUpvote() {
        return isUpvote;
    }

    public void setUpvote(boolean upvote) {
        isUpvote = upvote;
    }


    @Override
    public String toString() {
        // fileList is printed through ArrayList's own toString, which shows each DayPictureBean's
        // toString, or "null" when no list is set.
        return "BabyPictureBean{" +
                "holderId=" + holderId +
                ", day='" + day + '\'' +
                ", fileList=" + fileList +
                ", dayNum=" + dayNum +
                ", dayMoreFlag=" + dayMoreFlag +
                ", isUpvote=" + isUpvote +
                '}';
    }
}
