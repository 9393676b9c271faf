/*
 * Result of an update check.
 */
package com.brasavel.capsule.bean;

/**
 * 检查更新结果
 */
public class CheckUpdateBean {
    /**
     * 0 表示已是最新版本
     */
    private int status;
    /**
     * The new version's download URL and release notes, only meaningful when status is not 0.
     */
    private String download;//下载地址
    private String content;//更新说明

    public int getStatus() {
        return status;
    }

    public String getDownload() {
        return download;
    }

    public String getContent() {
        return content;
    }
}
