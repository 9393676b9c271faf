/*
 * Holds the detailed profile of one holder: ids, avatar, name, birthday, SIM, an admin flag as a
 * boolean, device settings and body data. from builds one of these from a HolderBean, and copyTo
 * writes a subset back, converting admin between a boolean and the 0/1 int; the two methods do not
 * cover the same fields. getDatils and getDatils1 flatten fields into comma-joined strings.
 * showHeadOnImageView shows fullAvatar or a default drawable chosen by gender.
 */
package com.brasavel.capsule.bean;

import android.content.Context;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;

import java.io.Serializable;

public class HolderDetailBean implements Serializable {

    private static final long serialVersionUID = -1142397586358580661L;
    /**
     * Same string as HolderBean.F_HOLDER_ID.
     */
    public static final String HOLDER_ID = "holderId";
    /**
     * deviceId and qrcode change only through their setters; from never fills them and copyTo
     * never reads them.
     */
    private long deviceId;
    private long holderId;
    private long monitorId;
    private String avatar;
    private String fullAvatar;
    private String birthday;
    private String grade;
    private String imei;
    /**
     * A boolean here, whereas HolderBean keeps an int. from maps only the int 1 to true, and
     * copyTo maps back to 1 or 0.
     */
    private boolean isAdmin;
    private String name;
    private String qrcode;
    private int frequency;
    private String timeZone;
    private String sim;
    private String deviceType;
    private String audioTypes;
    private String relation;
    private String channelSms;
    private int isPlayswitch;

    private String gender;
    private String height;
    private String weight;
    private String isMoveRemind;

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Unlike HolderBean.getChannelSms, this returns null when unset. A bean built by from still
     * gets "0", because the HolderBean getter supplies it.
     */
    public String getChannelSms() {
        return channelSms;
    }

    public void setChannelSms(String channelSms) {
        this.channelSms = channelSms;
    }

    /**
     * Accessor pair for audioTypes, which from and copyTo both carry across.
     */
    public String getAduiotype() {
        return audioTypes;
    }

    public void setAduiotype(String aduiotype) {
        this.audioTypes = aduiotype;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getIsMoveRemind() {
        return isMoveRemind;
    }

    public void setIsMoveRemind(String isMoveRemind) {
        this.isMoveRemind = isMoveRemind;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public int getIsPlayswitch() {
        return isPlayswitch;
    }

    public void setIsPlayswitch(int isPlayswitch) {
        this.isPlayswitch = isPlayswitch;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFullAvatar() {
        return fullAvatar;
    }

    public void setFullAvatar(String fullAvatar) {
        this.fullAvatar = fullAvatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public long getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(long monitorId) {
        this.monitorId = monitorId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    /**
     * Same rule as HolderBean.isBoy: null, "male" or "男" count as a boy, and anything else as a
     * girl.
     */
    public boolean isBoy() {
        return gender == null || gender.equals("male") || gender.equals("男");
    }

    /**
     * Unlike the HolderBean version, this never consults deviceType. An empty fullAvatar always
     * gives the boy or girl drawable from isBoy, and a non-empty one goes to
     * ImageUtils.displayImage.
     */
    public void showHeadOnImageView(final Context ctx, final ImageView v) {
        if (StringUtil.isEmpty(getFullAvatar())) {
            if (isBoy()) {
                v.setImageResource(R.drawable.avatar_1_holder_boy);
            } else {
                v.setImageResource(R.drawable.avatar_1_holder_girl);
            }
        } else {
            ImageUtils.displayImage(ctx, v, getFullAvatar());
        }
    }

    /**
     * Joins fourteen values with commas in a fixed order; nulls appear as "null" and isAdmin as
     * "true" or "false". For example, avatar "a.png" and name "Tom", with everything else unset
     * and numbers at 0, give "a.png,Tom,null,null,false,0,0,0,null,null,null,null,null,null".
     */
    public String getDatils() {
        return getAvatar() + "," + getName() + "," + getBirthday() + "," + getSim() + "," + isAdmin() + "," + getFrequency() + "," + getIsPlayswitch() + "," + getMonitorId() + "," + getImei() + "," + getGender() + "," + getHeight() + "," + getWeight() + "," + getGrade() + "," + getRelation();
    }

    /**
     * Joins seventeen values: the fourteen of getDatils with isMoveRemind inserted before
     * relation, then audioTypes and channelSms appended. The positions in the two strings
     * therefore differ after grade.
     */
    public String getDatils1() {
        return getAvatar() + "," + getName() + "," + getBirthday() + "," + getSim() + "," + isAdmin() + "," + getFrequency() + "," + getIsPlayswitch() + "," + getMonitorId() + "," + getImei() + "," + getGender() + "," + getHeight() + "," + getWeight() + "," + getGrade() + "," + getIsMoveRemind() + "," + getRelation() + "," + getAduiotype() + "," + getChannelSms();
    }

    /**
     * Only the listed fields are copied. timeZone, isMoveRemind, isPlayswitch, qrcode and deviceId
     * stay null or 0 on the result.
     */
    public static HolderDetailBean from(HolderBean holderBean) {
        // holderBean must not be null, since its getters are called directly.
        HolderDetailBean bean = new HolderDetailBean();
        bean.avatar = holderBean.getAvatar();
        bean.fullAvatar = holderBean.getFullAvatar();
        bean.birthday = holderBean.getBirthday();
        bean.grade = holderBean.getGrade();
        bean.weight = holderBean.getWeight();
        bean.height = holderBean.getHeight();
        bean.holderId = holderBean.getHolderId();
        bean.monitorId = holderBean.getMonitorId();
        bean.imei = holderBean.getImei();
        // Only the int value IS_ADMIN (1) becomes true; any other value becomes false.
        bean.isAdmin = holderBean.getIsAdmin() == HolderBean.IS_ADMIN;
        bean.name = holderBean.getHolderName();
        bean.sim = holderBean.getSim();
        bean.frequency = holderBean.getFrequency();
        bean.deviceType = holderBean.getDevicetype();
        bean.channelSms = holderBean.getChannelSms();
        bean.gender = holderBean.getSex();
        bean.relation = holderBean.getRelation();
        bean.audioTypes = holderBean.getAduiotype();

        return bean;
    }

    /**
     * Overwrites fourteen fields on the target, null values included, and leaves avatar,
     * deviceType, relation, channelSms, timeZone, isMoveRemind and the rest of the HolderBean as
     * they were. name goes to holderName and gender to sex. So from followed by copyTo does not
     * carry back avatar, deviceType, relation or channelSms.
     */
    public void copyTo(HolderBean holderBean) {
        holderBean.setBirthday(getBirthday());
        holderBean.setGrade(getGrade());
        holderBean.setWeight(getWeight());
        holderBean.setHeight(getHeight());
        holderBean.setHolderId(getHolderId());
        holderBean.setMonitorId(getMonitorId());
        holderBean.setImei(getImei());
        // true becomes IS_ADMIN (1) and false becomes 0, the inverse of the mapping in from.
        holderBean.setIsAdmin(isAdmin() ? HolderBean.IS_ADMIN : 0);
        holderBean.setHolderName(getName());
        holderBean.setSim(getSim());
        holderBean.setFrequency(getFrequency());
        holderBean.setSex(getGender());
        holderBean.setAduiotype(getAduiotype());
        holderBean.setFullAvatar(getFullAvatar());
    }

    /**
     * Prints all fields, including those that from leaves at null or 0.
     */
    @Override
    public String toString() {
        return "HolderDetailBean{" +
                "deviceId=" + deviceId +
                ", holderId=" + holderId +
                ", monitorId=" + monitorId +
                ", avatar='" + avatar + '\'' +
                ", fullAvatar='" + fullAvatar + '\'' +
                ", birthday='" + birthday + '\'' +
                ", grade='" + grade + '\'' +
                ", imei='" + imei + '\'' +
                ", isAdmin=" + isAdmin +
                ", name='" + name + '\'' +
                ", qrcode='" + qrcode + '\'' +
                ", frequency=" + frequency +
                ", timeZone='" + timeZone + '\'' +
                ", sim='" + sim + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", audioTypes='" + audioTypes + '\'' +
                ", relation='" + relation + '\'' +
                ", channelSms='" + channelSms + '\'' +
                ", isPlayswitch=" + isPlayswitch +
                ", gender='" + gender + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", isMoveRemind='" + isMoveRemind + '\'' +
                '}';
    }
}
