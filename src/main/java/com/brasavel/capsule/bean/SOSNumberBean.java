/*
 * Read-only family-number entry from the SOS numbers list. origin and sort are small integer codes
 * whose meanings are given on the fields, so compare them with those values rather than treating
 * them as counts.
 */
package com.brasavel.capsule.bean;

/**
 * 亲情号码
 */
public class SOSNumberBean {
    private long familyNumberId;
    private String name;
    private String mobile;
    /**
     * 0 亲情号码，1 管理员，2 关注者
     */
    private int origin;
    /**
     * SOS 号码位置：0 不是 SOS 号码，1、2 为第一、二个 SOS 号码
     */
    private int sort;
    private String relation;

    public long getFamilyNumberId() {
        return familyNumberId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public int getOrigin() {
        return origin;
    }

    public int getSort() {
        return sort;
    }

    public String getRelation() {
        return relation;
    }
}
