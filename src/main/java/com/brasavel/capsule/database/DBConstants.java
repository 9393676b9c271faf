/*
 * Defines the database file name, the schema version and the SQL text that DBHelper and DBUpgrade
 * execute: create statements for five tables and ALTER TABLE statements used on upgrade. Each
 * create statement describes the current columns, so a new install gets in one step what an older
 * install gets through the matching ALTER steps. Adding a column means changing both the create
 * text and an upgrade step.
 */
package com.brasavel.capsule.database;

public class DBConstants {

	public final static String DATABASE_NAME = "com.brasavel.capsule.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A higher value here
	 * makes DBHelper.onUpgrade run, and that method acts only on steps starting at 2, 3 and 12.
	 */
	public final static int DATABASE_VERSION = 16;

	public static final String CAPSULE_TABLE_NAME = "capsule";
	public static final String POSITION_TABLE_NAME = "position";
	public static final String MESSAGE_TABLE_NAME = "system_msg";
	public static final String ALL_MESSAGE_TABLE_NAME = "message_list";
	public static final String APPSET_TABLE_NAME = "app_set";

	/**
	 * The columns from sex to channelSms, and deviceType, also appear as ALTER statements below
	 * for databases created before they were added.
	 */
	public static final String TABLE_CAPSULE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CAPSULE_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "holderId TEXT,frequency INTEGER,holderName TEXT,avatar TEXT,"
			+ "monitorId TEXT,choose INTEGER,sim TEXT,admin INTEGER,imei TEXT,deviceType TEXT,"
			+ "sex TEXT,relation TEXT,height TEXT,weight TEXT,grade TEXT,birthday TEXT,isMoveRemind TEXT,staticopen TEXT,"
			+ "starthours TEXT,endhours TEXT,channelSms TEXT" + ");";
	/**
	 * Declares no primary key and a TEXT _id, so the schema itself does not reject two rows with
	 * the same _id.
	 */
	public static final String TABLE_POSITION_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ POSITION_TABLE_NAME
			+ " (_id TEXT,holderId TEXT,longitude TEXT,"
			+ "latitude TEXT,date TEXT,station TEXT," +
			"electric INTEGER,outrange INTEGER,address TEXT," +
			"locationMode TEXT,nearPositionCount INTEGER," + "quantum TEXT"
			+
			");";

	/**
	 * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so in SQLite it is the rowid, and an
	 * explicit value given on insert becomes the row id.
	 */
	public static final String TABLE_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MESSAGE_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY,"
			+ "type INTEGER,remark TEXT,address TEXT,"
			+ "longitude TEXT,latitude TEXT,radius TEXT," // 围栏半径
			+ "barrierId TEXT,memberId TEXT,date TEXT,"
			+ "state INTEGER,"
			+ "imei TEXT,messageId TEXT,adminId TEXT,adminMobile TEXT,memberMobile TEXT"
			+ ");";

	public static final String TABLE_ALL_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ ALL_MESSAGE_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "holderId TEXT,sim TEXT,"
			+ "name TEXT,longitude TEXT,latitude TEXT,date TEXT,timelong TEXT,"
			+ "flag TEXT,"
			+ "isRead INTEGER,"
			+ "address TEXT,ispush TEXT,url TEXT,type TEXT,messageId TEXT,"
			+ "remark TEXT" + ");";

	public static final String TABLE_APPSET_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ APPSET_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "app_isdisturb TEXT,app_disturb_time TEXT,forced_ring TEXT,"
			+ "remark TEXT" + ");";

	/**
	 * V3
	 */
	public final static String ALTER_TABLE_CAPSULE_TOV3_1 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN sex text";
	/**
	 * Each column gets its own statement because SQLite's ADD COLUMN takes one column at a time.
	 * Lowercase text is the same type as TEXT in the create statement.
	 */
	public final static String ALTER_TABLE_CAPSULE_TOV3_2 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN relation text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_3 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN height text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_4 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN weight text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_5 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN grade text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_6 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN birthday text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_7 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN isMoveRemind text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_8 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN staticopen text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_9 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN starthours text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_10 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN endhours text";
	public final static String ALTER_TABLE_CAPSULE_TOV3_11 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN channelSms text";

	/**
	 * V4
	 */
	public final static String ALTER_TABLE_CAPSULE_TOV4_1 = "ALTER TABLE "
			+ CAPSULE_TABLE_NAME + " ADD COLUMN deviceType text";

	/**
	 * V13
	 */
	public final static String ALTER_TABLE_CAPSULE_TOV13_1 = "ALTER TABLE "
			+ ALL_MESSAGE_TABLE_NAME + " ADD COLUMN remark text";

}
