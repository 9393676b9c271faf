/*
 * Opens the app's SQLite database. On first use it runs every create statement, and for older
 * files it steps through DBUpgrade one version at a time.
 */
package com.brasavel.capsule.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brasavel.utils.FileLogger;

public class DBHelper extends SQLiteOpenHelper {

	DBHelper(Context context) {
		super(context, DBConstants.DATABASE_NAME, null,
				DBConstants.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// 设备表
			db.execSQL(DBConstants.TABLE_CAPSULE_CREATE);
			// 位置表
			db.execSQL(DBConstants.TABLE_POSITION_CREATE);
			// 消息表
			db.execSQL(DBConstants.TABLE_MESSAGE_CREATE);
			// appSet表
			db.execSQL(DBConstants.TABLE_APPSET_CREATE);
			// 消息列表
			db.execSQL(DBConstants.TABLE_ALL_MESSAGE_CREATE);

		} catch (Exception e) {
			FileLogger.e("DB", e);
			// Rethrowing makes opening the database fail instead of continuing with some tables
			// missing.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For oldVersion 2 and newVersion 16, i runs from 2 to 15: i=2 upgrades to 3, i=3 to 4 and
		// i=12 to 13, and the rest do nothing.
		for (int i = oldVersion; i < newVersion; i++) {
			try {
				switch (i) {
				case 2:
					// 从2升3
					DBUpgrade.upgradeToVersion3(db);
					break;
				case 3:
					DBUpgrade.upgradeToVersion4(db);
					break;
				case 12:
					// 现版本12，新版本13
					DBUpgrade.upgradeToVersion13(db);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// A failed step is logged and the later steps still run.
				FileLogger.e("DB", e);
			}
		}
	}
}
