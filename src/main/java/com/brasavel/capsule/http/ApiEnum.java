/*
 * Catalogue of server calls: each constant binds a relative path, an xUtils HttpMethod and a Gson
 * TypeToken that describes the response body. Callers take getUrl(), getMethod() and
 * getTypeToken() from a constant to send a request and parse its reply. Result handlers tell calls
 * apart by comparing constants, as MainTabActivity does with GET_HOLDER_LIST.
 * QUERY_LOCATION_FROM_GOOGLE resolves against a geocoding URL resource instead of
 * App.REAL_API_HOST. UPLOAD_FILE, DOWNLOAD_FILE and QUERY_LOCATION_FROM_GOOGLE are typed as a bare
 * String, so their results are not envelopes.
 */
package com.brasavel.capsule.http;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.AlarmId;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.BabyCenterTopBean;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.CandyBindBean;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.HolderMembersDto;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.QRCodeInfo;
import com.brasavel.capsule.bean.RecommendInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.StepCount;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.capsule.bean.UrlBean;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.bean.WiFiInfo;

import java.util.List;

/**
 * 服务器接口：相对路径(拼在 App.REAL_API_HOST 之后)、请求方式和返回数据的类型。
 * 读取 getObject() 的接口用具体类型，其余用 ReturnBean&lt;Object&gt;。
 */
public enum ApiEnum {

    // ---------- 账号 ----------
    INIT_TOKEN("member/initToken", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * Each token is an anonymous TypeToken subclass (the trailing {}), and Gson reads the type
     * argument from that subclass's superclass. This is how a type such as ReturnBean<Object>
     * keeps its parameter after erasure.
     */
    REGISTER("member/register", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * Parses into the same Oauth2LoginBean as OAUTH2_LOGIN, so a field change in that bean affects
     * both the login reply and the profile read.
     */
    GET_USERINFO("member/info", HttpMethod.GET, new TypeToken<ReturnBean<Oauth2LoginBean>>() {}),
    /**
     * For ReturnBean<Object> entries, getObject() is whatever Gson builds for an Object target: a
     * LinkedTreeMap for a JSON object, a List for an array, a Double for any number. Reading
     * fields means casting those forms or re-parsing.
     */
    UPDATE_USERINFO("member/update", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    GET_CHECK_CODE("member/checkCode", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    GET_GOOGLECHECK_CODE("member/emailCode", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    MODIFY_PASSWORD("member/resetPassword", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    OAUTH2_LOGIN("oauth/token", HttpMethod.POST, new TypeToken<ReturnBean<Oauth2LoginBean>>() {}),

    // ---------- 应用 ----------
    CHECK_UPDATE("app/checkUpdate", HttpMethod.GET, new TypeToken<ReturnBean<CheckUpdateBean>>() {}),
    FEEDBACK("app/feedback", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 文件 ----------
    GET_QINIU_TOKEN("file/uploadToken", HttpMethod.GET, new TypeToken<ReturnBean<String>>() {}),
    /** 上传结果直接读原始字符串 */
    UPLOAD_FILE("file/upload", HttpMethod.POST, new TypeToken<String>() {}),
    /**
     * Unlike UPLOAD_FILE, this file call is parsed as an envelope, so its code and message can be
     * checked.
     */
    SEND_CHAT_FILE("file/chatFile", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /** 下载地址由调用方给出 */
    DOWNLOAD_FILE("file/download", HttpMethod.GET, new TypeToken<String>() {}),

    // ---------- 手表 ----------
    GET_HOLDER_LIST("holder/list", HttpMethod.GET, new TypeToken<ReturnBean<List<HolderBean>>>() {}),
    /**
     * Returns one HolderDetailBean, not the list that holder/list gives.
     */
    GET_HOLDER_DETAIL("holder/detail", HttpMethod.GET, new TypeToken<ReturnBean<HolderDetailBean>>() {}),
    ADD_HOLDER_INFO("holder/add", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /** 返回新的头像地址 */
    UPDATE_HOLDER_INFO("holder/update", HttpMethod.POST, new TypeToken<ReturnBean<String>>() {}),
    /** 返回新手表的 holderId */
    BOUND_DEVICE("holder/bind", HttpMethod.POST, new TypeToken<ReturnBean<Long>>() {}),
    /**
     * Parses into CandyBindBean, whereas BOUND_DEVICE returns just a Long. Gson reads a JSON
     * number into that Long, and a fractional or out-of-range number makes parsing fail.
     */
    BIND_BABYWEI2("holder/bindCode", HttpMethod.POST, new TypeToken<ReturnBean<CandyBindBean>>() {}),
    UNBOUND_DEVICE("holder/unbind", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    HAS_ADMIN("holder/hasAdmin", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    APPLY_FOLLOW("holder/applyFollow", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    AGREE_APPLY("holder/agreeApply", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    PASS_APPLY("holder/passApply", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    AGREE_REFUSE("holder/refuseApply", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    CANCEL_FOLLOW("holder/cancelFollow", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    INVITE_FOLLOW("holder/invite", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * UrlBean keeps ip, port and channel values as strings exactly as received.
     */
    GET_URL("holder/serverUrl", HttpMethod.GET, new TypeToken<ReturnBean<UrlBean>>() {}),
    /**
     * Both code lookups are GETs whose object is a single String read through getObject().
     */
    GET_REGIST_CODE("holder/registCode", HttpMethod.GET, new TypeToken<ReturnBean<String>>() {}),
    GET_LOCATION_CODE("holder/locationCode", HttpMethod.GET, new TypeToken<ReturnBean<String>>() {}),
    /**
     * The QR reply is parsed into QRCodeInfo with its bind code and IMEI.
     */
    GET_QR_CODE_2("holder/qrCode", HttpMethod.GET, new TypeToken<ReturnBean<QRCodeInfo>>() {}),
    UPDATE_SIM("holder/sim", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    LOCATION_FREQ("holder/frequency", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    SET_MOVE_REMIND("holder/moveRemind", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    SET_STATIC_OPEN("holder/staticOpen", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    SET_AUDIO_TYPE("holder/audioType", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    SET_TIME_ZONE("holder/timeZone", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * Typed as a list of TimeZone, so each entry's name and gmt can be read directly;
     * SET_TIME_ZONE above stays untyped.
     */
    GET_TIMEZONE_LIST("holder/timeZoneList", HttpMethod.GET, new TypeToken<ReturnBean<List<TimeZone>>>() {}),
    /**
     * Settings are read as one HolderSetting, while SET_DEVICE_PARAM writes come back untyped.
     */
    GET_DEVICE_PARAMS("holder/params", HttpMethod.GET, new TypeToken<ReturnBean<HolderSetting>>() {}),
    SET_DEVICE_PARAM("holder/setParam", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * Device commands share the holder/cmd/ prefix and are POSTs whose reply object is left
     * untyped.
     */
    CMD_RMON("holder/cmd/rmon", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    CMD_TAKE_PIC("holder/cmd/takePic", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    GET_DISCOVER_LIST("holder/discover", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 家庭成员 / 手表好友 ----------
    GET_FOLLOW_MEMBER("follow/list", HttpMethod.GET, new TypeToken<ReturnBean<List<HolderMembersDto>>>() {}),
    DEL_ATTENTION("follow/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * The FOR_BABY2 entries use their own paths and HolderMembersForBaby2 instead of
     * HolderMembersDto, so the two member lists are not interchangeable.
     */
    GET_FOLLOW_MEMBER_FOR_BABY2("follow/members", HttpMethod.GET, new TypeToken<ReturnBean<List<HolderMembersForBaby2>>>() {}),
    ADD_FOLLOW_MEMBER_FOR_BABY2("follow/addMember", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    DELETE_FOLLOW_MEMBER_FOR_BABY2("follow/deleteMember", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    UPDATE_FOLLOW_MEMBER_FOR_BABY2("follow/updateMember", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    GET_WATCH_FRIEND_LIST("friend/list", HttpMethod.GET, new TypeToken<ReturnBean<List<WatchFriendBean>>>() {}),
    UPDATE_WATCH_FRIEND("friend/update", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    DETELE_WATCH_FRIEND("friend/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- SOS / 亲情号码 ----------
    SOS_SET("sos/set", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * SOS_LIST and GET_SOSNUMBERLIST are both GETs under sos/, but only the second is parsed into
     * SOSNumberBean items. SOS_LIST's object stays in Gson's generic form.
     */
    SOS_LIST("sos/list", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    GET_SOSNUMBERLIST("sos/numbers", HttpMethod.GET, new TypeToken<ReturnBean<List<SOSNumberBean>>>() {}),
    ADD_SOSNUMBER("sos/addNumber", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    DEL_SOSNUMBER("sos/deleteNumber", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    SET_SOSNUMBERINDEX("sos/setIndex", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    EDITOR_SOS_ADMIN("sos/editAdmin", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 位置 ----------
    GET_HOLDER_POSITION("position/list", HttpMethod.GET, new TypeToken<ReturnBean<List<HolderPositionDto>>>() {}),
    /**
     * Returns a single Baby2MainData. The next entry, despite its name, is a POST with an untyped
     * reply.
     */
    BABY2_GET_MAIN("position/main", HttpMethod.GET, new TypeToken<ReturnBean<Baby2MainData>>() {}),
    BABY2_GET_LAST_LOC("position/locate", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /** 完整地址来自 R.string.geocode_url，占位符依次为 lat、lon、language */
    QUERY_LOCATION_FROM_GOOGLE("?latlng=%s,%s&language=%s", HttpMethod.GET, new TypeToken<String>() {}),
    /**
     * The care log and record deletion use the record/ prefix, not position/, though they are
     * listed in this group.
     */
    GET_CARE_LOG("record/list", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    DELETE_RECORD("record/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 电子围栏 ----------
    GET_SECURITY_ZONE("zone/list", HttpMethod.GET, new TypeToken<ReturnBean<List<SecurityZoneBean>>>() {}),
    /** 返回 barrierId */
    SET_SECURITY_ZONE("zone/add", HttpMethod.POST, new TypeToken<ReturnBean<String>>() {}),
    /**
     * Typed the same as SET_SECURITY_ZONE, with a String object.
     */
    EDITOR_SECURITY_ZONE("zone/update", HttpMethod.POST, new TypeToken<ReturnBean<String>>() {}),
    OPERATE_SECURITY_ZONE("zone/operate", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    DELETE_SECURITY_ZONE("zone/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 消息 ----------
    GET_ALERT_MSG("message/system", HttpMethod.GET, new TypeToken<ReturnBean<List<PushMessageData>>>() {}),
    DEL_SYSMSG("message/deleteSystem", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * Push and system messages both parse into PushMessageData lists; only their paths differ.
     */
    GET_PUSH_MESSAGE("message/push", HttpMethod.GET, new TypeToken<ReturnBean<List<PushMessageData>>>() {}),
    DEL_PUSH_MESSAGE("message/deletePush", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 微聊 ----------
    SEND_CHAT_MSG("chat/send", HttpMethod.POST, new TypeToken<ReturnBean<ChatMsgBean>>() {}),
    /**
     * The 2 variants hit separate paths but parse into the same ChatMsgBean types as the
     * originals, so one handler can read either reply.
     */
    SEND_CHAT_MSG2("chat/send2", HttpMethod.POST, new TypeToken<ReturnBean<ChatMsgBean>>() {}),
    GET_CHAT_LIST("chat/list", HttpMethod.GET, new TypeToken<ReturnBean<List<ChatMsgBean>>>() {}),
    GET_CHAT_LIST2("chat/list2", HttpMethod.GET, new TypeToken<ReturnBean<List<ChatMsgBean>>>() {}),

    // ---------- 闹钟 ----------
    HOLDERALARM_CREATE("alarm/create", HttpMethod.POST, new TypeToken<ReturnBean<AlarmId>>() {}),
    /**
     * Among the alarm writes, only create returns data (an AlarmId); update, delete and status
     * replies are untyped.
     */
    HOLDERALARM_UPDATE("alarm/update", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    HOLDERALARM_GET("alarm/list", HttpMethod.GET, new TypeToken<ReturnBean<List<AlarmInfoBean>>>() {}),
    HOLDERALARM_DELETE("alarm/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    HOLDERALARM_UPDATESTATUS("alarm/status", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- Wi-Fi ----------
    GET_HOLDER_WIFI_LIST("wifi/list", HttpMethod.GET, new TypeToken<ReturnBean<List<WiFiInfo>>>() {}),
    /** 返回 wifiId */
    ADD_HOLDER_WIFI("wifi/add", HttpMethod.POST, new TypeToken<ReturnBean<Long>>() {}),
    /**
     * Of the Wi-Fi writes, only add returns data, the wifiId as a Long.
     */
    UPDATE_HOLDER_WIFI("wifi/update", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    DELETE_HOLDER_WIFI("wifi/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 课表 / 上课禁用 / 特别关心时段 ----------
    GET_CURRICULUM("curriculum/get", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    SET_CURRICULUM("curriculum/set", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    SET_DISABLE_IN_CLASS("classMode/set", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * Class-mode and care-time reads both parse into TimeRangeSetting, so a change to that bean
     * affects both.
     */
    GET_DISABLE_IN_CLASS("classMode/get", HttpMethod.GET, new TypeToken<ReturnBean<TimeRangeSetting>>() {}),
    SET_CARE_TIME_RANGE("careTime/set", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    GET_CARE_TIME_RANGE("careTime/get", HttpMethod.GET, new TypeToken<ReturnBean<TimeRangeSetting>>() {}),

    // ---------- 照片 / 拍拍 ----------
    GET_BABY_PICTURE_LIST("picture/list", HttpMethod.GET, new TypeToken<ReturnBean<List<BabyPictureBean>>>() {}),
    GET_RECOMMEND("picture/recommend", HttpMethod.GET, new TypeToken<ReturnBean<RecommendInfo>>() {}),
    /**
     * picture/dayMore yields a single BabyPictureBean, not a list like picture/list.
     */
    GET_BABY_DAY_MORE_PICTURE("picture/dayMore", HttpMethod.GET, new TypeToken<ReturnBean<BabyPictureBean>>() {}),
    FAVOR_DAY_PICTURE("picture/favorDay", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    DELETE_BABY_PICTURE("picture/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * Sharing returns a PaipaiPictureBean, while the other paipai writes are untyped.
     */
    SHARE_TO_PAIPAI("paipai/share", HttpMethod.POST, new TypeToken<ReturnBean<PaipaiPictureBean>>() {}),
    GET_PAIPAI_LIST("paipai/list", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    GET_BABY_ZONE_LIST("paipai/zone", HttpMethod.GET, new TypeToken<ReturnBean<List<BabyZonePictureBean>>>() {}),
    GET_PAIPAI_SHOW_TOP_LIST("paipai/top", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    VIEW_SINGLE_PICTURE("paipai/view", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    FAVOR_SHOW_PICTURE("paipai/favor", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    BABY_CENTER_TOP("paipai/centerTop", HttpMethod.GET, new TypeToken<ReturnBean<BabyCenterTopBean>>() {}),
    DELETE_PAIPAI_PICTURE("paipai/delete", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 视频通话 ----------
    SEND_VIDEO_REQUEST("video/request", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    SEND_VIDEO_RECORD("video/record", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),

    // ---------- 运动 ----------
    GET_SPORT_DATA("sport/data", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    GET_HIS_SPORT_DATA("sport/history", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    GET_SPORT_GOAL("sport/goal", HttpMethod.GET, new TypeToken<ReturnBean<Object>>() {}),
    UPDATE_SPORT_GOAL("sport/updateGoal", HttpMethod.POST, new TypeToken<ReturnBean<Object>>() {}),
    /**
     * The semicolon ends the constant list. New endpoints go before it, each with a path, a method
     * and a TypeToken.
     */
    SPORT_COUNT("sport/count", HttpMethod.GET, new TypeToken<ReturnBean<StepCount>>() {});

    /**
     * Final and set once in the constructor, so each constant's path, method and token stay fixed
     * for the life of the process.
     */
    private final String path;
    private final HttpMethod method;
    /**
     * Declared with a wildcard, so callers must cast the parsed result to the type named in the
     * constant. For example, GET_HOLDER_LIST's object is cast to List<HolderBean>.
     */
    private final TypeToken<?> typeToken;

    ApiEnum(String path, HttpMethod method, TypeToken<?> typeToken) {
        this.path = path;
        this.method = method;
        this.typeToken = typeToken;
    }

    /**
     * 每次调用时拼接，所以 App.REAL_API_HOST 在 App.onCreate 里设置后即生效。
     */
    public String getUrl() {
        // Identity comparison is enough, because each enum constant is a single instance.
        if (this == QUERY_LOCATION_FROM_GOOGLE) {
            // Reads the resource through App.appContext on each call, so that context must be set
            // first. The returned string still holds the three %s placeholders from path.
            return App.appContext.getString(R.string.geocode_url) + path;
        }
        // Plain concatenation with no separator added. Paths carry no leading slash, so the host
        // string must supply the join, e.g. a host ending in / followed by holder/list.
        return App.REAL_API_HOST + path;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public TypeToken<?> getTypeToken() {
        return typeToken;
    }
}
