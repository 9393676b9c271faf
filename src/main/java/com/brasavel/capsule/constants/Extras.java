package com.brasavel.capsule.constants;

/**
 * 信息常量
 */
public class Extras {

	/**
	 * Each constant's text value, not its name, is what gets compared, so two constants with the
	 * same text would refer to the same entry.
	 */
	public static final String KEY_PREF_ACCOUNT = "pref_account";
	public static final String KEY_RECOMMEND_PIC_LIST = "recommend_pic_list";
	public static final String KEY_HOLDER_CACHE = "key_cache";
	public static final String KEY_USER_DATA = "user_data";
	public static final String KEY_LAST_VIEW_TIME = "last_view_time";
	public static final String KEY_LAST_LOCA_TIME = "last_location_time";
	public static final String KEY_STEP_VALUE = "today_step_value";
	public static final String KEY_STEP_RANK = "step_rank";
	public static final String KEY_TAKEPIC_SENDED = "take_pic_cmd_sended";
	public static final String KEY_LOAC_SENDED = "loca_cmd_sended";
	public static final String KEY_RMON_SENDED = "rmon_cmd_sended";
	public static final String KEY_FILE_UPLOAD_NUM = "file_update_num";

	public static final String EXTRA_USERNAME = "username";

	/** 密码 **/
	public static final String EXTRA_PASSWORD = "password";

	/** 注销 **/
	public static final String EXTRA_LOGOUT = "isLogout";

	/** cmd指令 **/
	public static final String EXTRAS_CMD = "cmd";

	/** 课表信息 **/
	public static final String EXTRAS_CURRICULUM = "curriculum";

	/** 亲情号码 **/
	public static final String EXTRAS_FAMILY_MEMBER = "holder_family_member";

	/** 加好友 **/
	public static final String EXTRAS_WATCH_FRIEND = "holder_friend";

	/** 手表信息 **/
	public static final String EXTRAS_HOLDER = "current_holder";

	/** 用户信息 **/
	public static final String EXTRAS_USER = "current_user";

	/** 闹钟设置 **/
	public static final String EXTRAS_ALARM = "holder_alarm";

	/** 添加设备 */
	public static final String EXTRAS_ADD_FLAG = "flag_add";

	/**
	 * These three refresh actions are short unqualified strings, unlike ACTION_REFRESH_DEVICE_LIST
	 * below, which carries a package-style prefix.
	 */
	public static final String ACTION_REFRESH_HOLDER = "refresh_holder";

	public static final String ACTION_REFRESH_RECORD = "refresh_record";

	public static final String ACTION_REFRESH_POSITION = "refresh_position";

	public final static String MAIN_CATEGORY = "com.brasavel.Watch-U";
	
	public static final String ACTION_REFRESH_DEVICE_LIST = "com.brasavel.capsule.REFRESH_DEVICE_LIST";

	/**
	 * The only non-final member: a public static that starts true and is shared by all code in the
	 * process. It has no synchronization, so reads and writes from different threads need their
	 * own ordering.
	 */
	public static boolean NEED_REFRESH = true;
}
