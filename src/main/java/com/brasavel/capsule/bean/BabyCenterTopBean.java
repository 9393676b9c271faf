/*
 * Read-only header data for the baby zone page: background image, avatar, name, age, description
 * and view count.
 */
package com.brasavel.capsule.bean;

/**
 * 宝贝空间头部信息
 */
public class BabyCenterTopBean {
    private String url;//背景图
    private String avatar;//头像
    private String name;
    /**
     * Callers must treat 0 as unknown rather than as an age.
     */
    private int age;//0 表示未知
    private String desc;
    private int veiwNum;//浏览次数

    public String getUrl() {
        return url;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public String getDesc() {
        return desc;
    }

    public int getVeiwNum() {
        return veiwNum;
    }
}
