/*
 * A follower of a first-generation device, with mobile, nickname, admin flag and relation.
 */
package com.brasavel.capsule.bean;

/**
 * 一代设备的关注者
 */
public class HolderMembersDto {
    private String mobile;
    private String nickName;
    /**
     * Read-only and set only by parsing, like the other fields here.
     */
    private boolean isAdmin;
    private String relation;

    public String getMobile() {
        return mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public String getRelation() {
        return relation;
    }
}
