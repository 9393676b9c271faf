/*
 * Holds process-wide state in static fields: the HTTP header values and token restored from
 * default SharedPreferences in onCreate, the API and file hosts, the encrypted current user, a
 * list of live activities and a video-call flag. onCreate sets appContext and the headers before
 * BaseApi, the one-time database migration and JPush are initialised, so helpers that dereference
 * appContext work only after it has run. The navigation helpers pick the next screen from the
 * locally stored holders and reset the task, and exitToLogin clears the token and user, stops push
 * and finishes every tracked activity. The remaining predicates map a device-type string to its
 * features by testing membership in fixed sets of DeviceType constants.
 */
package com.brasavel.capsule.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.DbUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.push.PushUtils;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.launch.WelcomeActivity;
import com.brasavel.utils.AES;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Application：全局上下文、会话(请求头、token、当前用户)、数据库、Activity 栈和设备型号判断。
 */
public class App extends Application {

    /**
     * Null until onCreate runs; getAppSDDir and isInVoiceCalls dereference it directly, so calling
     * either before that throws a NullPointerException.
     */
    public static Context appContext;

    /** 接口地址，以 "/" 结尾，取自 R.string.api_host **/
    public static String REAL_API_HOST;
    /** 文件服务器地址，登录时返回 **/
    public static String REAL_FILE_HOST;
    /** 当前 OAuth token **/
    public static String Authorization;

    /** 版本状态："2" 未检查，"0" 无新版本，其它为新版本下载地址 **/
    public static String isHasVersion = "2";
    /** 新版本正在下载 **/
    public static boolean isDownload = false;

    /**
     * Request header values; being private, they are assigned only by setHttpData, which writes
     * all of them together with Authorization.
     */
    private static String version;
    private static String lang;
    private static String timezone;
    private static String clientId;

    /**
     * Process-wide flag written by inVideoCalls; it is not persisted, so a new process starts with
     * false.
     */
    private static boolean inVideoCall = false;

    /**
     * Tracked activities in creation order; an activity stays referenced here until
     * onActivityDestory removes it.
     */
    private static final List<Activity> activities = new ArrayList<Activity>();

    /**
     * Keys into the default SharedPreferences file; access_token and client_id are read back in
     * onCreate and access_token is removed by exitToLogin.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_FILE_URL = "fileurl";

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken first because getAppSDDir and isInVoiceCalls rely on this static rather than on a
        // passed context.
        appContext = getApplicationContext();
        REAL_API_HOST = getString(R.string.api_host);

        // 进程可能由推送直接拉起，不经过 WelcomeActivity，这里先恢复请求头和 token
        SharedPreferences prefs = getSharedPrefs(this);
        // Header values, e.g. version code 42 gives "android-42" and language zh with default
        // country CN gives "zh-CN"; a missing saved token becomes an empty string rather than
        // null.
        setHttpData("android-" + CommonUtils.getVersionCode(this),
                prefs.getString(KEY_ACCESS_TOKEN, ""),
                getResources().getConfiguration().locale.getLanguage() + "-" + Locale.getDefault().getCountry(),
                TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT),
                prefs.getString(KEY_CLIENT_ID, "YOUR_CLIENT_ID"));
        // Stays null until a file URL has been saved under "fileurl".
        REAL_FILE_HOST = prefs.getString(KEY_FILE_URL, null);

        BaseApi.init(this);
        try {
            // 旧版数据库只迁移一次，旧数据不完整时可能抛异常
            DBAdapter.convertOldDbToDbUtils(this);
        } catch (Exception e) {
            // A failed migration is only logged, so startup continues with whatever the new
            // database already holds.
            FileLogger.e("convertOldDbToDbUtils", e);
        }
        JPushInterface.init(this);
    }

    // ---------------- 请求头 ----------------

    public static void setHttpData(String version, String authorization, String lang, String timezone, String clientId) {
        // Replaces all five values at once; exitToLogin is the only other writer of Authorization
        // shown here, and it writes the public field directly.
        App.version = version;
        App.Authorization = authorization;
        App.lang = lang;
        App.timezone = timezone;
        App.clientId = clientId;
    }

    public static String getVersion() {
        return version;
    }

    public static String getAuthorization() {
        // Returns the same public static field that exitToLogin blanks, so after logout this is ""
        // rather than null.
        return Authorization;
    }

    public static String getLang() {
        return lang;
    }

    public static String getTimezone() {
        return timezone;
    }

    // ---------------- 存储 ----------------

    public static SharedPreferences getSharedPrefs(Context ctx) {
        // Always resolves through the application context, so passing an Activity or a Service
        // returns the same preferences file.
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    /**
     * 名称不能与旧数据库 com.brasavel.capsule.db 相同，迁移时要读旧文件。
     */
    public static DbUtils getDataBase(Context ctx) {
        // DbUtils.create 按数据库文件缓存实例
        return DbUtils.create(ctx.getApplicationContext(), "capsule_data.db");
    }

    /**
     * 用户以 JSON 经 AES 加密保存在 "user_data"，没有时返回 null。
     */
    public static User getUser(Context ctx) {
        // Returns null at either of two points: no stored value, or a decrypt result that is
        // empty.
        String data = getSharedPrefs(ctx).getString(Extras.KEY_USER_DATA, null);
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        String json = new AES(ctx).decrypt(data);
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        // Each call decrypts and parses again and returns a fresh object, so changes to it are not
        // stored until setUser is called.
        return JsonUtil.toBean(json, User.class);
    }

    /**
     * 保存用户；登录后的用户同时用 memberId 绑定推送别名。
     */
    public static void setUser(Context ctx, User user) {
        // Clearing the user leaves the push alias as it was; only a non-null user changes it.
        if (user == null) {
            getSharedPrefs(ctx).edit().remove(Extras.KEY_USER_DATA).apply();
            return;
        }
        getSharedPrefs(ctx).edit()
                .putString(Extras.KEY_USER_DATA, new AES(ctx).encrypt(JsonUtil.toJson(user))).apply();
        // The alias is the user id as decimal text, e.g. id 1024 gives "1024"; it is set after the
        // preference write has been queued.
        PushUtils.getInstance().setAlias(String.valueOf(user.getId()));
    }

    /**
     * 应用在外部存储上的目录(不可用时为内部目录)，不带结尾 "/"。
     */
    public static String getAppSDDir() {
        // Same lookup as getSdCardPath but through appContext, so it needs onCreate to have run.
        File dir = appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 裁剪图片的保存目录。
     */
    public static String getSdCardPath(Context ctx) {
        // Falls back to the internal files directory when external storage gives no directory, so
        // the result is never null.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    // ---------------- Activity 栈 ----------------

    public static void onActivityCreate(Activity activity) {
        // Duplicates are not checked, so adding the same activity twice needs two removals.
        activities.add(activity);
    }

    public static void onActivityDestory(Activity activity) {
        // List.remove drops only the first equal entry; an activity that was never added is
        // ignored.
        activities.remove(activity);
    }

    /**
     * 返回该类最近创建且还存活的实例，没有时返回 null。
     */
    public static Activity getActivity(Class<?> clazz) {
        // Scanning from the end returns the newest match; the class comparison is exact, so a
        // subclass instance does not match its superclass.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass() == clazz) {
                return activities.get(i);
            }
        }
        return null;
    }

    // ---------------- 页面跳转 ----------------

    /**
     * 有手表进入主界面，没有手表进入添加手表页(轮询手表列表，返回键退出登录)。
     */
    public static void startMain(Context ctx, boolean finishCaller) {
        Intent intent;
        // Reads the stored holder list at call time, so processHolderList must have saved holders
        // first for the main tab to open.
        if (DBAdapter.getHolders(ctx).isEmpty()) {
            intent = new Intent(ctx, AddCapsuleActivity.class);
            // The add page is told it cannot go back, because with the task cleared below there is
            // nothing to return to.
            intent.putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, false);
        } else {
            intent = new Intent(ctx, MainTabActivity.class);
        }
        // NEW_TASK with CLEAR_TASK makes the started page the root of a fresh task, so a
        // non-Activity context can also call this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
        // Finishing the caller happens only when asked and only when the context is an Activity.
        if (finishCaller && ctx instanceof Activity) {
            ((Activity) ctx).finish();
        }
    }

    /**
     * 清除会话、停止推送，关闭所有页面后回到登录页。
     */
    public static void exitToLogin(Context ctx) {
        // Removes the token and the user but keeps client_id and fileurl, so the next login reuses
        // them.
        getSharedPrefs(ctx).edit()
                .remove(KEY_ACCESS_TOKEN)
                .remove(Extras.KEY_USER_DATA)
                .apply();
        // The in-memory token is blanked at once because apply() writes the preferences
        // asynchronously.
        Authorization = "";
        PushUtils.getInstance().stopPush();

        // Iterates over a copy so the loop is unaffected if the list changes while activities
        // finish.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        Intent intent = new Intent(ctx, WelcomeActivity.class);
        // The flag tells the welcome page that it was reached by logging out.
        intent.putExtra(Extras.EXTRA_LOGOUT, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
        // The calling Activity is finished even if it is not in the tracked list.
        if (ctx instanceof Activity) {
            ((Activity) ctx).finish();
        }
    }

    /**
     * 当前没有手表时打开添加手表页。
     */
    public static void showAddCapsule(Context ctx) {
        Intent intent = new Intent(ctx, AddCapsuleActivity.class);
        // Android needs NEW_TASK when an activity is started from a non-Activity context such as a
        // Service or the application.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * 去掉不支持的型号并保存到本地。服务器返回的手表没有本地 id，沿用已存记录的 id 和选中状态，
     * 避免重复插入。
     */
    public static List<HolderBean> processHolderList(Context ctx, List<HolderBean> list) {
        // A null input gives null, while a list with no supported devices gives an empty list and
        // saves nothing. The beans that are kept are changed in place.
        if (list == null) {
            return null;
        }
        List<HolderBean> supported = new ArrayList<HolderBean>();
        for (HolderBean bean : list) {
            // Example: with three holders of which one type is unsupported, two are kept; if one
            // of these is already stored under its holderId, it takes the local id and selection
            // before saving.
            if (DeviceType.isSupportDevice(bean.getDevicetype())) {
                HolderBean old = DBAdapter.getHolderById(ctx, bean.getHolderId());
                if (old != null) {
                    bean.setId(old.getId());
                    bean.setSelect(old.getSelect());
                }
                supported.add(bean);
            }
        }
        // Saving happens only when at least one holder is kept, so an empty result leaves the
        // stored holders untouched.
        if (!supported.isEmpty()) {
            DBAdapter.saveHolders(ctx, supported);
            // 没有选中的手表时选中第一个
            DBAdapter.getCurrentHolder(ctx);
        }
        return supported;
    }

    // ---------------- 通话状态 ----------------

    public static void inVideoCalls(boolean inCall) {
        // Plain static write; nothing here ties it to any call lifecycle.
        inVideoCall = inCall;
    }

    public static boolean isInVideoCalls() {
        return inVideoCall;
    }

    /**
     * 手机正在通话(响铃或接通)。
     */
    public static boolean isInVoiceCalls() {
        // True while ringing or off-hook; only CALL_STATE_IDLE gives false.
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public static boolean isChineseLocale(Context ctx) {
        // Only the language is checked, so both zh-CN and zh-TW count as Chinese.
        return "zh".equals(ctx.getResources().getConfiguration().locale.getLanguage());
    }

    // ---------------- 设备型号(DeviceType) ----------------

    private static boolean isOneOf(String deviceType, String... types) {
        // Calls equals on each listed constant, so a null deviceType just compares unequal; no
        // match or no types gives false.
        for (String type : types) {
            if (type.equals(deviceType)) {
                return true;
            }
        }
        return false;
    }

    /** Candy 系列：Candy1、Candy2、Candy2C **/
    public static boolean isCandy(String deviceType) {
        // Candy2C also belongs to isGen2, so it is both a Candy and a second-generation device.
        return isOneOf(deviceType, DeviceType.DEVICE_TYPE_CANDY1, DeviceType.DEVICE_TYPE_CANDY2,
                DeviceType.DEVICE_TYPE_CANDY2C);
    }

    /** 一代：短信定位的老设备 Candy1、K1、Candy2、K2、K2C **/
    public static boolean isGen1(String deviceType) {
        // Candy2C is not in this list, so it is second generation only.
        return isOneOf(deviceType, DeviceType.DEVICE_TYPE_CANDY1, DeviceType.DEVICE_TYPE_K1,
                DeviceType.DEVICE_TYPE_CANDY2, DeviceType.DEVICE_TYPE_K2, DeviceType.DEVICE_TYPE_K2C);
    }

    /** 二代：经服务器定位和设置的设备 **/
    public static boolean isGen2(String deviceType) {
        // Adds every Baby model through isBabyWei, so any change to that set also changes chat,
        // alarm and concern-time support.
        return isOneOf(deviceType, DeviceType.DEVICE_TYPE_K1_WIFI, DeviceType.DEVICE_TYPE_CANDY2C,
                DeviceType.DEVICE_TYPE_STUDENTCARD) || isBabyWei(deviceType);
    }

    /** Baby 系列手表：K5、Q50、K6、K7、K5S、K8C、K10 **/
    public static boolean isBabyWei(String deviceType) {
        return isOneOf(deviceType, DeviceType.DEVICE_TYPE_K5, DeviceType.DEVICE_TYPE_Q50,
                DeviceType.DEVICE_TYPE_K6, DeviceType.DEVICE_TYPE_K7, DeviceType.DEVICE_TYPE_K5S,
                DeviceType.DEVICE_TYPE_K8C, DeviceType.DEVICE_TYPE_K10);
    }

    public static boolean isBabyK5(String deviceType) {
        return isOneOf(deviceType, DeviceType.DEVICE_TYPE_K5, DeviceType.DEVICE_TYPE_K5S);
    }

    public static boolean isBabyK6(String deviceType) {
        return DeviceType.DEVICE_TYPE_K6.equals(deviceType);
    }

    public static boolean isBabyK7(String deviceType) {
        return DeviceType.DEVICE_TYPE_K7.equals(deviceType);
    }

    public static boolean isBabyK8(String deviceType) {
        return DeviceType.DEVICE_TYPE_K8C.equals(deviceType);
    }

    /** 安卓智能手表(K8C) **/
    public static boolean isAndroidDevice(String deviceType) {
        // Same test as isBabyK8; both match only K8C.
        return DeviceType.DEVICE_TYPE_K8C.equals(deviceType);
    }

    /** 使用旧版消息/微聊接口，安卓手表用第二套接口 **/
    public static boolean hasMsg(String deviceType) {
        // True for any type other than K8C, including null or unknown types.
        return !isAndroidDevice(deviceType);
    }

    /** 微聊 **/
    public static boolean hasChat(String deviceType) {
        return isGen2(deviceType);
    }

    /** 计步 **/
    public static boolean hasStepCount(String deviceType) {
        // K5 and K5S are not in this list, so they show no step count even though they are Baby
        // models.
        return isOneOf(deviceType, DeviceType.DEVICE_TYPE_Q50, DeviceType.DEVICE_TYPE_K6,
                DeviceType.DEVICE_TYPE_K7, DeviceType.DEVICE_TYPE_K8C, DeviceType.DEVICE_TYPE_K10);
    }

    /** 电子围栏：所有设备 **/
    public static boolean hasGeofencing(String deviceType) {
        // The union of both generations, so any type in either list supports geofencing.
        return isGen1(deviceType) || isGen2(deviceType);
    }

    /** 亲情号码页；K1 wifi 用成员与亲情号码合并页，安卓手表没有 **/
    public static boolean hasContacts(String deviceType) {
        // Example: Candy1 gives true, K1 wifi gives false through the second check, and K8C gives
        // false through the third.
        return hasGeofencing(deviceType) && !DeviceType.DEVICE_TYPE_K1_WIFI.equals(deviceType)
                && !isAndroidDevice(deviceType);
    }

    /** 定位模式 **/
    public static boolean hasTrackingMode(String deviceType) {
        // Example: Candy1 gives true through isCandy, K5 gives true as a non-Android Gen2 device,
        // and K8C gives false.
        return isCandy(deviceType) || (isGen2(deviceType) && !isAndroidDevice(deviceType));
    }

    /** 闹钟 **/
    public static boolean hasAlarm(String deviceType) {
        return isGen2(deviceType);
    }

    /** 手表好友 **/
    public static boolean hasFriends(String deviceType) {
        return isBabyWei(deviceType);
    }

    /** 上课禁用 **/
    public static boolean hasClassMode(String deviceType) {
        // Covers K5, K5S, K6, K8C and Q50; K7 and K10 are Baby models but give false.
        return isBabyK5(deviceType) || isBabyK6(deviceType) || isBabyK8(deviceType)
                || DeviceType.DEVICE_TYPE_Q50.equals(deviceType);
    }

    /** 特别关心时段 **/
    public static boolean hasConcernTime(String deviceType) {
        return isGen2(deviceType);
    }
}
