/*
 * Per-holder home-page data stored locally, covering the recommended pictures, new file count,
 * last view and location times, and step data.
 */
package com.brasavel.capsule.bean;

/**
 * 首页按设备缓存的数据
 */
public class HolderCache {
    /**
     * The setter keeps the caller's array without copying, so later changes to that array show
     * through here.
     */
    private String[] recommendPicList;
    private int fileUpdateNum;
    /**
     * Two stored timestamps; this class does no comparison or unit conversion on them.
     */
    private long lastViewTime;
    private long lastLocationTime;
    /**
     * Write-only here; there are no getters for the step value or rank.
     */
    private int todayStepValue;
    private int stepRank;

    public String[] getRecommendPicList() {
        return recommendPicList;
    }

    public void setRecommendPicList(String[] recommendPicList) {
        this.recommendPicList = recommendPicList;
    }

    public int getFileUpdateNum() {
        return fileUpdateNum;
    }

    public void setFileUpdateNum(int fileUpdateNum) {
        this.fileUpdateNum = fileUpdateNum;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    public void setLastLocationTime(long lastLocationTime) {
        this.lastLocationTime = lastLocationTime;
    }

    public void setTodayStepValue(int todayStepValue) {
        this.todayStepValue = todayStepValue;
    }

    public void setStepRank(int stepRank) {
        this.stepRank = stepRank;
    }
}
