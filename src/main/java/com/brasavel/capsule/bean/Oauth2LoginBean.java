/*
 * The login and user-info response: token, upload token, file host and the member's profile
 * fields.
 */
package com.brasavel.capsule.bean;

/**
 * 登录(OAUTH2_LOGIN)与用户信息(GET_USERINFO)接口返回的数据。
 */
public class Oauth2LoginBean {

    /**
     * The field and getter keep the underscore so the name matches the JSON key.
     */
    private String access_token;
    private String upToken;
    /**
     * File server host for later file URLs.
     */
    private String fileUrl;
    private long memberId;
    private String nickName;
    private String mobile;
    private String avatar;
    private String gender;
    private String tel;

    /**
     * No setters anywhere, so every value comes only from parsing the response.
     */
    public String getAccess_token() {
        return access_token;
    }

    public String getUpToken() {
        return upToken;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public long getMemberId() {
        return memberId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getGender() {
        return gender;
    }

    public String getTel() {
        return tel;
    }
}
