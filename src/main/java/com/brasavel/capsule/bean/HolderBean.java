/*
 * Describes one holder device and its wearer: ids, name, avatars, SIM, IMEI, admin and selection
 * state, profile data such as gender, height and birthday, and device settings such as staticOpen,
 * startHours, endHours, SMS channel and time zone. The same F_ key strings are used by
 * getContentValues for database values, by toJson for a JSON string, and by the column annotation
 * on select. fromJson rebuilds a bean through JsonUtil. showHeadOnImageView picks a built-in
 * avatar from device type and gender when fullAvatar is empty, and otherwise loads fullAvatar
 * through ImageUtils.
 */
package com.brasavel.capsule.bean;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class HolderBean implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized beans readable after compatible field changes;
     * changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5599126479062783752L;


    /**
     * 声音类型标识
     */
    public static final String AUDIO_TYPES_NORMAL = "1";
    public static final String AUDIO_TYPES_VIBRATE = "2";
    public static final String AUDIO_TYPES_SILENCE = "3";
    public static final String REFRESH_HOLDER = "refresh_holder";

    public static final String DEVICE_TYPE_CAPSULE = "1";
    public static final String DEVICE_TYPE_WATCH = "2";


    public static final int IS_ADMIN = 1;

    /**
     * Key names shared by getContentValues and toJson. F_FULLAVATAR is used only in toJson, and
     * F_ID in neither of them.
     */
    public static final String F_ID = "_id";
    public static final String F_HOLDER_ID = "holderId";
    public static final String F_FREQUENCY = "frequency";
    public static final String F_HOLDER_NAME = "holderName";
    public static final String F_AVATAR = "avatar";
    public static final String F_FULLAVATAR = "fullAvatar";

    public static final String F_MONITOR_ID = "monitorId";
    public static final String F_CHOOSE = "choose";
    public static final String F_SIM = "sim";
    public static final String F_ADMIN = "admin";
    public static final String F_IMEI = "imei";
    public static final String F_STATICOPEN = "staticopen";
    public static final String F_STARTHOURS = "starthours";
    public static final String F_EDNHOURS = "endhours";
    public static final String F_CHANNEL_SMS = "channelSms";
    public static final String F_TYPE = "deviceType";
    public static final String F_SEX = "sex";
    public static final String F_GRADE = "grade";
    public static final String F_HEIGHT = "height";
    public static final String F_WEIGHT = "weight";
    public static final String F_BIRTHAY = "birthday";
    public static final String F_RELATION = "relation";
    public static final String F_ISMOVEREMIND = "isMoveRemind";
    public static final String F_TIME_ZONE = "timeZone";


    @Id
    private transient long id;
    private long holderId;
    private int frequency;
    private String holderName;
    private String avatar;
    private String fullAvatar;
    private long monitorId;
    /**
     * Stored under the column name "choose" rather than the field name, which matches the F_CHOOSE
     * key that getContentValues and toJson use for this value.
     */
    @Column(column = F_CHOOSE)
    private int select;
    private String sim;
    private int isAdmin;
    private String imei;
    private String deviceType;

    private String gender;
    private String height;
    private String weight;
    private String grade;
    private String relation;
    private String birthday;
    private String isMoveRemind;
    private String audioTypes;
    private String staticOpen;
    private String startHours;
    private String endHours;
    private String channelSms;
    private String timeZone;

    /**
     * answer, saleChannel and isPlayswitch live only in memory behind their accessors; neither
     * getContentValues nor toJson writes any of them.
     */
    private int answer;
    private String saleChannel;
    private int isPlayswitch;

    /**
     * Starts at 0 and changes only through its setter; it is not part of getContentValues or
     * toJson.
     */
    private int isHashead = 0;

    public String getSaleChannel() {
        return saleChannel;
    }

    public void setSaleChannel(String saleChannel) {
        this.saleChannel = saleChannel;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    /**
     * Treats answer 0 as auto answer and any other value as not, so a new bean with the default 0
     * reports true.
     */
    public boolean isAutoAnswer() {
        return answer == 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Falls back to "0" when channelSms is null, so callers, getContentValues, toJson and
     * HolderDetailBean.from never get null from here.
     */
    public String getChannelSms() {
        return channelSms == null ? "0" : channelSms;
    }

    public void setChannelSms(String channel_sms) {
        this.channelSms = channel_sms;
    }

    /**
     * Accessor pair for audioTypes. Values are not checked against the AUDIO_TYPES_ constants, and
     * neither getContentValues nor toJson writes audioTypes.
     */
    public String getAduiotype() {
        return audioTypes;
    }

    public void setAduiotype(String aduiotype) {
        this.audioTypes = aduiotype;
    }

    public String getStaticOpen() {
        return staticOpen;
    }

    public void setStaticOpen(String staticOpen) {
        this.staticOpen = staticOpen;
    }

    public String getStartHours() {
        return startHours;
    }

    public void setStartHours(String startHours) {
        this.startHours = startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public void setEndHours(String endHours) {
        this.endHours = endHours;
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

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getSex() {
        return gender;
    }

    public void setSex(String sex) {
        this.gender = sex;
    }

    public String getFullAvatar() {
        return fullAvatar;
    }

    public void setFullAvatar(String fullAvatar) {
        this.fullAvatar = fullAvatar;
    }

    /**
     * A null gender counts as a boy, as do exact, case-sensitive matches of "male" or "男". Every
     * other value, including SEX_FEMALE and "Male", counts as a girl.
     */
    public boolean isBoy() {
        return gender == null || gender.equals("male") || gender.equals("男");
    }

    public static final String SEX_MALE = "male";
    public static final String SEX_FEMALE = "woman";

    public int getIsPlayswitch() {
        return isPlayswitch;
    }

    public void setIsPlayswitch(int isPlayswitch) {
        this.isPlayswitch = isPlayswitch;
    }

    public String getDevicetype() {
        return deviceType;
    }

    public void setDevicetype(String devicetype) {
        this.deviceType = devicetype;
    }

    public int getIsHashead() {
        return isHashead;
    }

    public void setIsHashead(int isHashead) {
        this.isHashead = isHashead;
    }


    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getIsMoveRemind() {
        return isMoveRemind;
    }

    public void setIsMoveRemind(String isMoveRemind) {
        this.isMoveRemind = isMoveRemind;
    }


    /**
     * holderId and monitorId are stored as decimal strings; for example, 1024 becomes "1024". The
     * fields up to weight are put even when null. relation, isMoveRemind, birthday, staticOpen,
     * startHours, endHours and timeZone are added only when set, so their keys are absent rather
     * than null. fullAvatar, audioTypes, answer, saleChannel, isPlayswitch, isHashead and id are
     * never included.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(F_HOLDER_ID, getHolderId() + "");
        cv.put(F_FREQUENCY, getFrequency());
        cv.put(F_HOLDER_NAME, getHolderName());
        cv.put(F_AVATAR, getAvatar());
        cv.put(F_MONITOR_ID, getMonitorId() + "");
        cv.put(F_CHOOSE, getSelect());
        cv.put(F_SIM, getSim());
        cv.put(F_ADMIN, getIsAdmin());
        cv.put(F_IMEI, getImei());
        cv.put(F_TYPE, getDevicetype());
        cv.put(F_SEX, getSex());
        if (getRelation() != null) {
            cv.put(F_RELATION, getRelation());
        }
        cv.put(F_HEIGHT, getHeight());
        cv.put(F_GRADE, getGrade());
        cv.put(F_WEIGHT, getWeight());
        if (getIsMoveRemind() != null) {
            cv.put(F_ISMOVEREMIND, getIsMoveRemind());
        }
        if (getBirthday() != null) {
            cv.put(F_BIRTHAY, getBirthday());
        }
        if (getStaticOpen() != null) {
            cv.put(F_STATICOPEN, getStaticOpen());
        }
        if (getStartHours() != null) {
            cv.put(F_STARTHOURS, getStartHours());
        }
        if (getEndHours() != null) {
            cv.put(F_EDNHOURS, getEndHours());
        }
        // getChannelSms never returns null, so this key is always present, holding "0" when
        // channelSms is unset.
        if (getChannelSms() != null) {
            cv.put(F_CHANNEL_SMS, getChannelSms());
        }

        if (getTimeZone() != null) {
            cv.put(F_TIME_ZONE, getTimeZone());
        }
        return cv;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    /**
     * True only when isAdmin is exactly IS_ADMIN (1); 0, 2 or any other value gives false.
     */
    public boolean isAdmin() {
        return isAdmin == IS_ADMIN;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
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

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    /**
     * Any exception from parsing is swallowed and null is returned, so callers must check for null
     * whenever the input cannot be parsed.
     */
    public static HolderBean fromJson(String json) {
        HolderBean b = null;
        try {
            b = JsonUtil.toBean(json, HolderBean.class);
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * When StringUtil reports fullAvatar empty, the image is set at once from resources.
     * App.isBabyK7 on deviceType selects one shared default; otherwise isBoy picks the boy or girl
     * drawable. A non-empty fullAvatar is handed to ImageUtils.displayImage instead.
     */
    public void showHeadOnImageView(final Context ctx, final ImageView v) {
        if (StringUtil.isEmpty(getFullAvatar())) {
            if (isBoy()) {
                v.setImageResource(App.isBabyK7(getDevicetype()) ? R.drawable.avatar_2_def : R.drawable.avatar_1_holder_boy);
            } else {
                v.setImageResource(App.isBabyK7(getDevicetype()) ? R.drawable.avatar_2_def : R.drawable.avatar_1_holder_girl);
            }
        } else {
            ImageUtils.displayImage(ctx, v, getFullAvatar());
        }
    }

    /**
     * Uses the same fallback as the two-argument overload, but the given callback also receives
     * the outcome: it is passed to ImageUtils on the loading path.
     */
    public void showHeadOnImageView(final Context ctx, final ImageView v, ImageUtils.ImageLoadCallback<ImageView> bimpLoadCallBack) {
        if (StringUtil.isEmpty(getFullAvatar())) {
            if (isBoy()) {
                v.setImageResource(App.isBabyK7(getDevicetype()) ? R.drawable.avatar_2_def : R.drawable.avatar_1_holder_boy);
            } else {
                v.setImageResource(App.isBabyK7(getDevicetype()) ? R.drawable.avatar_2_def : R.drawable.avatar_1_holder_girl);
            }
            // The callback is told of a failure right after the default drawable is set, so
            // callers can react as they would to a failed load. The callback is dereferenced here,
            // so it must not be null on this path.
            bimpLoadCallBack.onLoadFailed(v, null, null);
        } else {
            ImageUtils.displayImage(ctx, v, getFullAvatar(), bimpLoadCallBack);
            // The avatar URL is logged at error level on every load.
            LogUtils.e(getFullAvatar());
        }
    }

    /**
     * Writes holderId and monitorId as JSON numbers, unlike the string form in getContentValues,
     * and includes fullAvatar, which getContentValues leaves out. org.json's put with a null value
     * removes the key, so unset strings are absent from the output. If a put throws, the stack
     * trace is printed and the keys added so far are still returned.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(F_HOLDER_ID, getHolderId());
            jsonObject.put(F_FREQUENCY, getFrequency());
            jsonObject.put(F_HOLDER_NAME, getHolderName());
            jsonObject.put(F_AVATAR, getAvatar());
            jsonObject.put(F_FULLAVATAR, getFullAvatar());
            jsonObject.put(F_MONITOR_ID, getMonitorId());
            jsonObject.put(F_CHOOSE, getSelect());
            jsonObject.put(F_SIM, getSim());
            jsonObject.put(F_ADMIN, getIsAdmin());
            jsonObject.put(F_IMEI, getImei());
            jsonObject.put(F_TYPE, getDevicetype());
            jsonObject.put(F_SEX, getSex());
            jsonObject.put(F_RELATION, getRelation());
            jsonObject.put(F_HEIGHT, getHeight());
            jsonObject.put(F_GRADE, getGrade());
            jsonObject.put(F_WEIGHT, getWeight());
            jsonObject.put(F_ISMOVEREMIND, getIsMoveRemind());
            jsonObject.put(F_BIRTHAY, getBirthday());
            jsonObject.put(F_STATICOPEN, getStaticOpen());
            jsonObject.put(F_STARTHOURS, getStartHours());
            jsonObject.put(F_EDNHOURS, getEndHours());
            jsonObject.put(F_CHANNEL_SMS, getChannelSms());
            jsonObject.put(F_TIME_ZONE, getTimeZone());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Prints every field, including id and the ones toJson omits, with strings quoted and nulls
     * shown as null.
     */
    @Override
    public String toString() {
        return "HolderBean{" +
                "id=" + id +
                ", holderId=" + holderId +
                ", frequency=" + frequency +
                ", holderName='" + holderName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", fullAvatar='" + fullAvatar + '\'' +
                ", monitorId=" + monitorId +
                ", select=" + select +
                ", sim='" + sim + '\'' +
                ", isAdmin=" + isAdmin +
                ", imei='" + imei + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", gender='" + gender + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", grade='" + grade + '\'' +
                ", relation='" + relation + '\'' +
                ", birthday='" + birthday + '\'' +
                ", isMoveRemind='" + isMoveRemind + '\'' +
                ", audioTypes='" + audioTypes + '\'' +
                ", staticOpen='" + staticOpen + '\'' +
                ", startHours='" + startHours + '\'' +
                ", endHours='" + endHours + '\'' +
                ", channelSms='" + channelSms + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", answer=" + answer +
                ", saleChannel='" + saleChannel + '\'' +
                ", isPlayswitch=" + isPlayswitch +
                ", isHashead=" + isHashead +
                '}';
    }
}
