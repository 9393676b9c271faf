/*
 * A family member or contact of a second-generation device; Serializable so an edit page can take
 * it from an Intent.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * 二代设备的家庭成员/联系人
 */
public class HolderMembersForBaby2 implements Serializable {
    /**
     * Server id with no setter, so a newly created contact keeps 0 until it comes back from the
     * server.
     */
    private long familyNumberId;
    /**
     * 0 家庭成员（APP 用户），1 联系人（只有电话号码）
     */
    private int type;
    private String name;
    private String mobile;
    private String email;
    /**
     * Index of the built-in avatar, used when no uploaded photo is set.
     */
    private int photoFlag;//默认头像序号
    private String photoUrl;
    /**
     * Local path of a picked photo waiting to be uploaded; photoUrl is the server copy and has no
     * setter.
     */
    private String photoPath;//本地头像文件，上传用
    /**
     * 1 管理员
     */
    private int origin;
    /**
     * "1"、"2" 为第一、二个 SOS 号码
     */
    private String sort;

    public long getFamilyNumberId() {
        return familyNumberId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(int photoFlag) {
        this.photoFlag = photoFlag;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public int getOrigin() {
        return origin;
    }

    public String getSort() {
        return sort;
    }
}
