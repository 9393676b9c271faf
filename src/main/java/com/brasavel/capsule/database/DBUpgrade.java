/*
 * Holds the schema steps that DBHelper.onUpgrade calls, each issuing its SQL in order on the open
 * database passed in.
 */
package com.brasavel.capsule.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * Database Upgrade
 * 
 */
public class DBUpgrade {

	/**
	 * Dropping app_set and message_list before recreating them discards any rows they held. If one
	 * ALTER throws, for example on a column that already exists, the later ones here are skipped.
	 */
	public static void upgradeToVersion3(SQLiteDatabase db) {

		// 新建app_set表
		db.execSQL("DROP TABLE IF EXISTS " + DBConstants.APPSET_TABLE_NAME);
		db.execSQL(DBConstants.TABLE_APPSET_CREATE);

		// 新建消息列表
		db.execSQL("DROP TABLE IF EXISTS " + DBConstants.ALL_MESSAGE_TABLE_NAME);
		db.execSQL(DBConstants.TABLE_ALL_MESSAGE_CREATE);

		// 更改capsule表
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_1);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_2);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_3);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_4);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_5);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_6);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_7);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_8);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_9);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_10);
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV3_11);

	}

	public static void upgradeToVersion4(SQLiteDatabase db) {
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV4_1);
	}

	/**
	 * Adds remark to message_list, the table named by ALL_MESSAGE_TABLE_NAME.
	 */
	public static void upgradeToVersion13(SQLiteDatabase db) {
		db.execSQL(DBConstants.ALTER_TABLE_CAPSULE_TOV13_1);
	}
}
