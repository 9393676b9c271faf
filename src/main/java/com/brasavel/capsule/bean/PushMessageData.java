/*
 * A push or system message stored in one local table. The static isSaveMsg decides by command code
 * whether a message is kept at all, while hasDetail and isPushMsg read the stored type and ispush
 * of a saved message. Fields cover every message kind, so most stay unset for any one type.
 */
package com.brasavel.capsule.bean;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

/**
 * 消息：推送消息和系统消息都存在这张表里
 */
public class PushMessageData implements Serializable {

    /**
     * transient keeps the local row id out of Java serialization and out of Gson, so a message
     * parsed from the server never carries a row id.
     */
    @Id
    private transient long id;
    /**
     * holderId and messageId link the row to the device and to the server message; memberId and
     * adminId name the two sides of a follow request.
     */
    private long holderId;
    private long messageId;
    private long memberId;
    private long adminId;
    private long barrierId;//围栏id
    /**
     * 消息类型，即推送的 cmd
     */
    private int type;
    /**
     * 申请关注的处理状态：0 未处理，1 已同意，-1 已拒绝
     */
    private int state;
    /**
     * An int, not a boolean; this class does not define the values, it only stores them.
     */
    private int isRead;
    /**
     * 1 表示推送消息，否则为系统消息
     */
    private int ispush;
    private String name;
    private String imei;
    private String sim;
    private String address;
    /**
     * Kept as strings as they arrive, unlike the double coordinates of HolderPositionDto; callers
     * must parse them before using a map.
     */
    private String latitude;
    private String longitude;
    /**
     * Fence radius as a double, while HolderPositionDto keeps its accuracy radius as an int.
     */
    private double radius;//围栏半径
    /**
     * Two separate time strings; this class does not convert or compare them.
     */
    private String date;
    private String datatime;
    private String timelong;
    private String msg;
    private String remark;
    private String adminMobile;
    private String memberMobile;
    /**
     * Recording URL fields; tapeurl has only a setter, and fullTapUrl is the one that can be read
     * back.
     */
    private String tapeurl;
    private String fullTapUrl;

    /**
     * 消息列表显示的类型才保存，聊天(2)等不保存
     */
    public static boolean isSaveMsg(int cmd) {
        // Decides by command code alone, before any object exists. Example: cmd 2 gives false so
        // the message is not stored, cmd 13 gives true, and every code not listed falls to default
        // and gives false.
        switch (cmd) {
            case 1:
            case 4:
            case 5:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 52:
            case 53:
                return true;
            default:
                return false;
        }
    }

    /**
     * 带位置的消息，可以在地图上查看
     */
    public boolean hasDetail() {
        // Uses the stored type. Each code here is also in isSaveMsg, so any saved message can be
        // tested; e.g. type 12 gives true and type 13 gives false.
        switch (type) {
            case 12:
            case 14:
            case 15:
            case 17:
            case 20:
            case 24:
            case 25:
            case 26:
                return true;
            default:
                return false;
        }
    }

    public boolean isPushMsg() {
        // Only the value 1 counts; 0 or any other value means a system message.
        return ispush == 1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getAdminId() {
        return adminId;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public void setBarrierId(long barrierId) {
        this.barrierId = barrierId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIspush(int ispush) {
        this.ispush = ispush;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDatatime() {
        return datatime;
    }

    public void setDatatime(String datatime) {
        this.datatime = datatime;
    }

    public void setTimelong(String timelong) {
        this.timelong = timelong;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAdminMobile() {
        return adminMobile;
    }

    public void setAdminMobile(String adminMobile) {
        this.adminMobile = adminMobile;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public void setTapeurl(String tapeurl) {
        this.tapeurl = tapeurl;
    }

    public String getFullTapUrl() {
        return fullTapUrl;
    }

    public void setFullTapUrl(String fullTapUrl) {
        this.fullTapUrl = fullTapUrl;
    }
}
