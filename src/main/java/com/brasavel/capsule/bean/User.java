/*
 * Mutable account record for the logged-in parent, filled through setters. It is Serializable, so
 * it can be stored and passed as an extra, as MainTabActivity does for SettingFrag. gender and
 * alias have setters but no getters, so nothing here reads them back.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * 当前登录的用户(家长账号)，由 App.setUser 加密保存。
 */
public class User implements Serializable {

    /**
     * Fixed at 1, so previously serialized users stay readable only while field names and types
     * remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /** 账号id(memberId) **/
    private long id;
    /** 登录账号，'@' 以 '$' 保存 **/
    private String mobile;
    private String nickName;
    private String avatar;
    /** 本人手机号 **/
    private String tel;
    /** 登录密码的 MD5 **/
    private String password;
    private String gender;
    private String alias;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
