/*
 * Stores holder records, their positions and push and system messages through static helpers over
 * the xUtils DbUtils instance returned by App.getDataBase. A one-time migration,
 * convertOldDbToDbUtils, reads the legacy SQLite tables through DBHelper cursors into bean lists,
 * saves them with the ORM and copies app settings through AppSetDB, guarded by an isOld
 * shared-preference flag. The remaining methods query or write by holderId, messageId or date,
 * catch DbException, log it with FileLogger and return a sentinel (0, -1, null, false or an empty
 * list) instead of throwing. The choose column marks the current holder, which setCurrentHolder,
 * getCurrentHolder and delHolder keep pointing at one row, and writes that touch the current
 * holder notify observers of ContentUri URIs.
 */
package com.brasavel.capsule.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.constants.ContentUri;
import com.brasavel.utils.AES;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.ReservoirUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and the constructor is private, so every call goes straight to the shared
 * database from App.getDataBase.
 */
public class DBAdapter {

    private DBAdapter() {
    }

    /**
     * Opens a separate key/value preferences database at version 1, holding a single profile
     * table; in this class only convertUserToPrefs uses it.
     */
    private static class PrefsHelper extends SQLiteOpenHelper {

        PrefsHelper(Context context) {
            super(context, "com.brasavel.capsule.preferences.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets this run on a file that already has the table, and the primary
            // key gives each key at most one value.
            db.execSQL("CREATE TABLE IF NOT EXISTS profile (`key` TEXT PRIMARY KEY,`value` TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Runs only when the legacy database file exists and the isOld preference is still true, which
     * is its default when the flag was never written. A fresh install with no old file does
     * nothing, and an install that already migrated skips straight past.
     */
    public static void convertOldDbToDbUtils(Context ctx) {
        boolean isDbExit = ctx.getDatabasePath("com.brasavel.capsule.db").exists();
        boolean isOldDb = App.getSharedPrefs(ctx).getBoolean("isOld", true);

        if (isDbExit && isOldDb) {
            // The flag is cleared before any copying, so a failure further down is not retried on
            // the next launch, and a second run cannot save the same rows again.
            App.getSharedPrefs(ctx).edit().putBoolean("isOld", false).apply();
            // Built on the application context and closed in the finally block, so the legacy
            // database is released even when a read throws.
            DBHelper helper = new DBHelper(ctx.getApplicationContext());
            try {
            // Parse errors in readAllHolderBean and readAllPositions are not caught there, so they
            // are caught and logged here. Each saveAll has its own try, so a failed save of one entity type
            // still lets the later types be copied.
            List<HolderBean> holderList = new ArrayList<>();
            try {
                holderList = readAllHolderBean(helper);
            } catch (Exception e) {
                FileLogger.e("convertOldDb->HolderBean", e);
            }
            if (holderList.size() > 0) {
                try {
                    App.getDataBase(ctx).saveAll(holderList);
                } catch (DbException e) {
                   FileLogger.e("convertOldDb->HolderBean", e);
                }
            }
            List<HolderPositionDto> positionDtoList = new ArrayList<>();
            try {
                positionDtoList = readAllPositions(helper);
            } catch (Exception e) {
                FileLogger.e("convertOldDb->HolderPositionDto", e);
            }
            if (positionDtoList.size() > 0) {
                try {
                    App.getDataBase(ctx).saveAll(positionDtoList);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->HolderPositionDto", e);
                }
            }
            // Unlike the reads above, readOldPushDatas is not wrapped here, so an exception from
            // querying message_list leaves this method after the finally closes the helper.
            // readOldSystemMsgs catches its own errors and returns what it read, and both message
            // kinds are merged into one list and saved in a single call.
            List<PushMessageData> pushDatas = readOldPushDatas(helper);
            pushDatas.addAll(readOldSystemMsgs(helper));
            if (pushDatas.size() > 0) {
                try {
                    App.getDataBase(ctx).saveAll(pushDatas);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->PushMessageData", e);
                }
            }
            // readOldAppSet returns an unfilled bean when app_set has no rows; the history-line
            // flag comes from the separate capsuleset preferences file and defaults to false.
            AppSetDB.AppSetBean appset = readOldAppSet(helper);
            appset.setIsHisLine(ctx.getSharedPreferences(
                    "capsuleset", Context.MODE_PRIVATE).getBoolean("isline", false));
            AppSetDB.saveAppSet(ctx, appset);
            } finally {
                helper.close();
            }

            // File.deleteOnExit only schedules removal for a normal VM exit, so the old file can
            // still be present on the next start; the cleared isOld flag is what keeps the
            // migration from running again.
            ctx.getDatabasePath("com.brasavel.capsule.db").deleteOnExit();
        }
    }

    /**
     * Moves the profile value stored under the fixed key into shared preferences as user_data,
     * decrypting it with AES and encrypting it again before saving. If no row exists, result keeps
     * its initial value and that is encrypted and stored; if decrypt returns null, nothing is
     * written.
     */
    private static void convertUserToPrefs(Context ctx) {
        AES aes = new AES(ctx);
        String key = "jiod23";

        PrefsHelper helper = new PrefsHelper(ctx);
        // Opening the database runs onCreate on a new file, so the profile table exists before the
        // query even when the file was just created.
        SQLiteDatabase db = helper.getReadableDatabase();
        String result = "";

        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM profile WHERE `key`='" + key
                    + "'", null);

            // Only the first row is read; key is the primary key, so there is at most one match.
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
                result = aes.decrypt(result);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            App.getSharedPrefs(ctx).edit().putString("user_data", aes.encrypt(result))
                    .apply();
        }
    }

    /**
     * Maps each message_list row to a PushMessageData by column position, so the order of
     * recordArg must match the getString and getInt indexes below. holderId and messageId are
     * stored as text and parsed; a bad value is logged and leaves that field at its default while
     * the row is still kept. Returns an empty list when the cursor is null or has no rows.
     */
    private static List<PushMessageData> readOldPushDatas(DBHelper helper) {
        List<PushMessageData> datas = new ArrayList<>();

        String[] recordArg = {"holderId", "sim", "name", "longitude", "latitude",
                "date", "timelong", "flag", "isRead", "address", "ispush", "url", "type",
                "messageId", "remark"};


        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("message_list", recordArg, null, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                PushMessageData data = new PushMessageData();
                try {
                    // Long.parseLong throws for null or non-numeric text such as "12a"; catching
                    // it here keeps the rest of the row.
                    data.setHolderId(Long.parseLong(cursor.getString(0)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                data.setSim(cursor.getString(1));
                data.setName(cursor.getString(2));
                data.setLongitude(cursor.getString(3));
                data.setLatitude(cursor.getString(4));
                data.setDate(cursor.getString(5));
                data.setTimelong(cursor.getString(6));
                // Column and field names differ from here on: flag feeds state, url feeds tapeurl
                // and remark feeds msg.
                data.setState(cursor.getInt(7));
                data.setIsRead(cursor.getInt(8));
                data.setAddress(cursor.getString(9));
                data.setIspush(cursor.getInt(10));
                data.setTapeurl(cursor.getString(11));
                data.setType(cursor.getInt(12));
                try {
                    data.setMessageId(Long.parseLong(cursor.getString(13)));
                } catch (NumberFormatException e) {
                   FileLogger.e("DB", e);
                }
                data.setMsg(cursor.getString(14));

                datas.add(data);
            }
            cursor.close();
        }

        return datas;
    }

    /**
     * Reads system_msg rows into the same PushMessageData type as ordinary messages, so after
     * migration both kinds sit in one table with their own type values. Each numeric text column
     * is null-checked and parsed in its own try, so one bad value only loses that field. A query
     * failure, such as a missing table, is caught by the outer try, and the rows read before it
     * are still returned.
     */
    private static List<PushMessageData> readOldSystemMsgs(DBHelper helper) {
        List<PushMessageData> datas = new ArrayList<>();

        String[] recordArg = {"address", "barrierId", "date", "imei", "state", "latitude",
                "longitude", "memberId", "radius", "remark", "type", "messageId", "adminId",
                "adminMobile", "memberMobile"};
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query("system_msg", recordArg, null, null, null, null, null);

            while (cursor.moveToNext()) {
                PushMessageData data = new PushMessageData();
                data.setAddress(cursor.getString(0));
                try {
                    // getString gives null for a SQL NULL; checking first skips the parse, so a
                    // null barrierId stays at its default without a log entry.
                    if (cursor.getString(1) != null) {
                        data.setBarrierId(Long.parseLong(cursor.getString(1)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                data.setDate(cursor.getString(2));
                data.setImei(cursor.getString(3));
                data.setState(cursor.getInt(4));
                data.setLatitude(cursor.getString(5));
                data.setLongitude(cursor.getString(6));
                try {
                    if (cursor.getString(7) != null) {
                        data.setMemberId(Long.parseLong(cursor.getString(7)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                try {
                    if (cursor.getString(8) != null) {
                        // radius is the only column parsed as a double, for example "150.5"
                        // becomes 150.5.
                        data.setRadius(Double.parseDouble(cursor.getString(8)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                data.setRemark(cursor.getString(9));
                data.setType(cursor.getInt(10));
                try {
                    if (cursor.getString(11) != null) {

                        data.setMessageId(Long.parseLong(cursor.getString(11)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                try {
                    if (cursor.getString(12) != null) {
                        data.setAdminId(Long.parseLong(cursor.getString(12)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                data.setAdminMobile(cursor.getString(13));
                data.setMemberMobile(cursor.getString(14));
                datas.add(data);
            }
            cursor.close();
        } catch (Exception e) {
           FileLogger.e("DB", e);
        }

        return datas;
    }


    /**
     * Copies four columns of the first app_set row into the bean by name. getColumnIndex returns
     * -1 for a missing column and reading index -1 fails, so the legacy table must have all four
     * columns.
     */
    private static AppSetDB.AppSetBean readOldAppSet(DBHelper helper) {
        String sql = "select * from app_set";
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.rawQuery(sql, null);
        AppSetDB.AppSetBean bean = new AppSetDB.AppSetBean();

        // On a new cursor moveToNext lands on the first row, so a single row is read even if the
        // table holds more.
        if (c.moveToNext()) {
            int colid;
            colid = c.getColumnIndex("app_isdisturb");
            String app_isdisturb = c.getString(colid);
            bean.setApp_isdisturb(app_isdisturb);

            colid = c.getColumnIndex("app_disturb_time");
            String app_disturb_time = c.getString(colid);
            bean.setApp_disturb_time(app_disturb_time);

            colid = c.getColumnIndex("forced_ring");
            String forced_ring = c.getString(colid);
            bean.setForced_ring(forced_ring);

            colid = c.getColumnIndex("remark");
            String remark = c.getString(colid);
            bean.setRemark(remark);
        }
        c.close();
        return bean;
    }

    /**
     * Reads every position row by column index. longitude and latitude are parsed without a catch,
     * so one null or non-numeric value ends the loop with an exception and discards the rows
     * collected so far; convertOldDbToDbUtils catches that and saves no positions. The finally
     * block still closes the cursor.
     */
    private static List<HolderPositionDto> readAllPositions(DBHelper helper) {
        List<HolderPositionDto> datas = new ArrayList<>();

        String[] recordArg = {"longitude", "latitude", "date", "station", "electric",
                "outrange", "address", "locationMode", "nearPositionCount"};
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("position", recordArg, null, null, null, null, null);
        try {
        while (cursor.moveToNext()) {
            HolderPositionDto data = new HolderPositionDto();
            data.setLongitude(Double.parseDouble(cursor.getString(0)));
            data.setLatitude(Double.parseDouble(cursor.getString(1)));
            data.setDate(cursor.getString(2));
            data.setStation(cursor.getString(3));
            data.setElectric(cursor.getInt(4));
            data.setOutrange(cursor.getInt(5));
            data.setAddress(cursor.getString(6));
            data.setLocationMode(cursor.getString(7));
            // The nearPositionCount column feeds the nearbyPosition field.
            data.setNearbyPosition(cursor.getInt(8));
            datas.add(data);
        }
        } finally {
            cursor.close();
        }

        return datas;
    }

    /**
     * Reads the capsule table into HolderBean by column position, so recordArg order must match
     * the indexes below. holderId and monitorId are parsed without a catch, so one unparsable
     * value aborts the whole read and the caller saves no holders. The cursor is null-checked in
     * finally because the query itself may throw before it is assigned.
     */
    private static List<HolderBean> readAllHolderBean(DBHelper helper) {
        List<HolderBean> datas = new ArrayList<>();

        Cursor cursor = null;
        try {
            String[] recordArg = {"holderId", "frequency", "holderName", "avatar", "monitorId",
                    "choose", "sim", "admin", "imei", "deviceType", "sex", "relation", "height",
                    "weight", "grade", "birthday", "isMoveRemind", "staticopen",
                    "starthours", "endhours", "channelSms"};
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("capsule", recordArg, null, null, null, null, null);
            while (cursor.moveToNext()) {
                HolderBean data = new HolderBean();
                data.setHolderId(Long.parseLong(cursor.getString(0)));
                data.setFrequency(cursor.getInt(1));
                data.setHolderName(cursor.getString(2));
                data.setAvatar(cursor.getString(3));
                data.setMonitorId(Long.parseLong(cursor.getString(4)));
                // The choose column becomes the select flag, which later marks the current holder
                // for getCurrentHolder and setCurrentHolder.
                data.setSelect(cursor.getInt(5));
                data.setSim(cursor.getString(6));
                data.setIsAdmin(cursor.getInt(7));
                data.setImei(cursor.getString(8));
                data.setDevicetype(cursor.getString(9));
                data.setSex(cursor.getString(10));
                data.setRelation(cursor.getString(11));
                data.setHeight(cursor.getString(12));
                data.setWeight(cursor.getString(13));
                data.setGrade(cursor.getString(14));
                data.setBirthday(cursor.getString(15));
                data.setIsMoveRemind(cursor.getString(16));
                data.setStaticOpen(cursor.getString(17));
                data.setStartHours(cursor.getString(18));
                data.setEndHours(cursor.getString(19));
                data.setChannelSms(cursor.getString(20));
                datas.add(data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return datas;
    }

    /**
     * Marks messages read by matching datatime and holderId rather than the row id, writing only
     * the isRead column; every row sharing that pair is changed. Returns 1 or 0 after a
     * DbException, not a row count, and the passed bean keeps isRead set to 1 even when the write
     * fails.
     */
    public static long updateIsRead(Context ctx, PushMessageData data) {
        long result;
        try {
            data.setIsRead(1);
            App.getDataBase(ctx).update(data, WhereBuilder.b("datatime", "=",
                    data.getDatatime()).and("holderId", "=",
                    data.getHolderId()), "isRead");
            result = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            result = 0;
        }
        return result;
    }

    /**
     * Same update as updateIsRead, built from raw key values; the blank bean only carries isRead,
     * and because isRead is the only listed column its other default fields are not written.
     */
    public static long updateIsReadBy(Context ctx, String time, long holedId) {
        long result;
        try {
            PushMessageData data = new PushMessageData();
            data.setIsRead(1);
            App.getDataBase(ctx).update(data, WhereBuilder.b("datatime", "=", time)
                    .and("holderId", "=", holedId), "isRead");
            result = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            result = 0;
        }
        return result;
    }

    /**
     * Returns one holder's messages of one type, newest date first (the true flag asks for
     * descending order), or an empty list on DbException. Dates are compared as stored text, so
     * the order follows their string order.
     */
    public static List<PushMessageData> getPushMessageByType(Context ctx, long holderId, int type) {
        List<PushMessageData> datas;
        try {
            Selector selector = Selector.from(PushMessageData.class)
                    .where("holderId", "=", holderId)
                    .and("type", "=", type)
                    .orderBy("date", true);

            datas = App.getDataBase(ctx).findAll(selector);
        } catch (DbException e) {
           FileLogger.e("DB", e);
            datas = new ArrayList<>();
        }
        return datas;
    }

    /**
     * Same query without the type filter; both a null result and an exception become an empty
     * list, so this method never returns null.
     */
    public static List<PushMessageData> getPushMessageDatas(Context ctx, long holderId) {
        List<PushMessageData> datas = null;
        try {
            datas = App.getDataBase(ctx).findAll(Selector.from(PushMessageData.class)
                    .where("holderId", "=", holderId).orderBy("date"
                            , true));
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        if (datas == null) {
            datas = new ArrayList<>();
        }
        return datas;
    }

    /**
     * Newest message with ispush equal to 1 for the holder, or null when there is none or the
     * query fails.
     */
    public static PushMessageData getLastestPushMessage(Context ctx, long holderId) {
        PushMessageData bean;
        try {
            bean = App.getDataBase(ctx).findFirst(Selector.from(PushMessageData.class).where(
                    "holderId", "=", holderId).and("ispush"
                    , "=", 1).orderBy("date", true));
        } catch (DbException e) {
           FileLogger.e("DB", e);
            bean = null;
        }

        return bean;
    }

    /**
     * Looks for a duplicate by messageId alone, across all holders and types; a DbException
     * returns false, the same answer as no match.
     */
    public static boolean isHasPushMessage(Context ctx, PushMessageData datas) {
        try {
            long count = App.getDataBase(ctx).count(Selector.from(PushMessageData.class).where
                    ("messageId", "=", datas.getMessageId()));
            return count > 0;
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return false;
    }

    /**
     * Sets the address on the passed bean before the write, then stores only the address column on
     * every row with that messageId. Returns 1 or 0, not the number of rows changed, and the bean
     * keeps the new address even if the write fails.
     */
    public static long updateMessageAdress(Context ctx, String adress, PushMessageData data) {
        long count;
        data.setAddress(adress);
        try {
            App.getDataBase(ctx).update(data, WhereBuilder.b("messageId",
                    "=", data.getMessageId()), "address");
            count = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            count = 0;
        }
        return count;
    }

    /**
     * Same pattern as updateMessageAdress, writing remark and address together in one update keyed
     * by messageId.
     */
    public static long updateMessageAdressRemark(Context ctx, String message, String adress,
                                                 PushMessageData data) {
        long count;
        try {
            data.setAddress(adress);
            data.setRemark(message);
            App.getDataBase(ctx).update(data, WhereBuilder.b("messageId", "=", data
                    .getMessageId()), "remark", "address");
            count = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            count = 0;
        }
        return count;
    }

    /**
     * Deletes by messageId and holderId together, so a row with the same message id under another
     * holder is kept; 1 on success, 0 on DbException.
     */
    public static long delPushMessageDatas(Context ctx, PushMessageData bean) {
        try {
            App.getDataBase(ctx).delete(PushMessageData.class,
                    WhereBuilder.b("messageId", "=", bean.getMessageId())
                            .and("holderId", "=", bean
                                    .getHolderId()));
            return 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * All holders in stored order; a null result or a DbException becomes an empty list.
     */
    public static List<HolderBean> getHolders(Context ctx) {
        List<HolderBean> bean = null;

        try {
            bean = App.getDataBase(ctx).findAll(HolderBean.class);
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        if (bean == null) {
            bean = new ArrayList<>();
        }
        return bean;
    }

    /**
     * Orders by choose descending, so the holder marked 1 comes first; the order of the rest is
     * left to the query.
     */
    public static List<HolderBean> getHoldersByFirstCurrent(Context ctx) {
        List<HolderBean> bean = null;

        try {
            bean = App.getDataBase(ctx).findAll(Selector.from(HolderBean.class)
                    .orderBy("choose", true));
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        if (bean == null) {
            bean = new ArrayList<>();
        }
        return bean;
    }

    /**
     * Returns the first holder with choose equal to 1. When none is marked, it promotes the first
     * stored holder by setting select to 1 and saving it, so later calls find it directly. Returns
     * null when no holders exist or a DbException occurs, including one raised by that save.
     */
    public static HolderBean getCurrentHolder(Context ctx) {
        HolderBean bean = null;
        try {
            bean = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("choose", "=", 1));
            if (bean == null) {
                bean = App.getDataBase(ctx).findFirst(HolderBean.class);
                if (bean != null) {
                    bean.setSelect(1);
                    App.getDataBase(ctx).saveOrUpdate(bean);
                }
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
            bean = null;
        }
        return bean;
    }

    /**
     * Clears choose on every other holder with raw SQL, then sets it on the given one, leaving one
     * current holder. If the second write fails, no holder is marked, and the next
     * getCurrentHolder call promotes the first stored one. A null bean does nothing.
     */
    public static void setCurrentHolder(Context ctx, HolderBean bean) {
        if (bean != null) {
            bean.setSelect(1);
            try {

                // holderId is a long, so the concatenated filter is numeric; for holder 42 it
                // reads WHERE holderId!=42.
                String sql = "UPDATE " + TableUtils.getTableName(HolderBean.class) + " SET " +
                        "choose" + "=0" + "  WHERE " +
                        "holderId" + "!=" + bean.getHolderId();
                App.getDataBase(ctx).execNonQuery(sql);
                App.getDataBase(ctx).update(bean, WhereBuilder.b(
                        "holderId", "=", bean.getHolderId()),
                        "choose");
            } catch (DbException e) {
               FileLogger.e("DB", e);
            }
        }
    }

    /**
     * First holder with this holderId, or null when none matches or the query fails.
     */
    public static HolderBean getHolderById(Context ctx, long id) {
        HolderBean bean;
        try {
            bean = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class).where(
                    "holderId", "=", id));
        } catch (DbException e) {
           FileLogger.e("DB", e);
            bean = null;
        }
        return bean;
    }

    /**
     * First holder whose imei equals the given string, or null when none matches or the query
     * fails.
     */
    public static HolderBean getHolderByIMEI(Context ctx, String imei) {
        HolderBean bean;
        try {
            bean = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class).where(
                    "imei", "=", imei));
        } catch (DbException e) {
           FileLogger.e("DB", e);
            bean = null;
        }
        return bean;
    }

    /**
     * Loads the holder by the holderId passed as a string and saves it with the new avatar. When
     * no holder matches, nothing is written but res is still 1, so 1 means no DbException rather
     * than a changed row.
     */
    public static long updateCurrentHolderAvatar(Context ctx, String holderId, String avatar) {
        long res = 0;
        try {
            HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("holderId", "=", holderId));
            if (old != null) {
                old.setAvatar(avatar);
                App.getDataBase(ctx).saveOrUpdate(old);
            }
            res = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return res;
    }

    /**
     * Copies the stored row's id onto the passed bean so that saveOrUpdate changes that row
     * instead of adding a second one with the same holderId. A failed lookup is only logged and
     * the save still runs with whatever id the bean already had. Returns 1 after a successful
     * save, otherwise 0.
     */
    public static long updateCurrentHolderRelation(Context ctx, String relation, HolderBean
            holderBean) {
        long res = 0;
        try {
            HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("holderId", "=", holderBean.getHolderId()));
            if (old != null) {
                holderBean.setId(old.getId());
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        holderBean.setRelation(relation);
        try {
            App.getDataBase(ctx).saveOrUpdate(holderBean);
            res = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return res;
    }

    /**
     * Same id-copy and save pattern as updateCurrentHolderRelation, setting staticOpen, startHours
     * and endHours together so all three are stored in one write.
     */
    public static long updateCurrentHolderStaticOpen(Context ctx, String staticOpen, String
            startHours, String endHours, HolderBean holderBean) {
        long res = 0;
        try {
            HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("holderId", "=", holderBean.getHolderId()));
            if (old != null) {
                holderBean.setId(old.getId());
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        holderBean.setStaticOpen(staticOpen);
        holderBean.setStartHours(startHours);
        holderBean.setEndHours(endHours);
        try {
            App.getDataBase(ctx).saveOrUpdate(holderBean);
            res = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return res;
    }

    /**
     * Same id-copy and save pattern, storing the time zone on the whole bean.
     */
    public static long updateCurrentHolderTimeZone(Context ctx, String timeZone, HolderBean
            holderBean) {
        long res = 0;
        try {
            HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("holderId", "=", holderBean.getHolderId()));
            if (old != null) {
                holderBean.setId(old.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        holderBean.setTimeZone(timeZone);
        try {
            App.getDataBase(ctx).saveOrUpdate(holderBean);
            res = 1;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return res;
    }

    /**
     * Same id-copy and save pattern, storing aduiotype on the whole bean.
     */
    public static long updateCurrentHolderAduioType(Context ctx, String aduioType, HolderBean
            holderBean) {
        long res = 0;
        try {
            HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("holderId", "=", holderBean.getHolderId()));
            if (old != null) {
                holderBean.setId(old.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        holderBean.setAduiotype(aduioType);
        try {
            App.getDataBase(ctx).saveOrUpdate(holderBean);
            res = 1;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return res;
    }

    /**
     * Saves the full bean after copying the stored id by holderId, then sends a refresh_holder
     * broadcast with the given category. HOLDER_CONTENT_URI observers are notified only when the
     * saved holder is the current one. The getCurrentHolder call can itself promote and save a
     * holder when none is marked. Returns 1 after a successful save, 0 on DbException.
     */
    public static long updateHolder(Context ctx, HolderBean holderBean) {
        long res;
        try {
            HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("holderId", "=", holderBean.getHolderId()));
            if (old != null) {
                holderBean.setId(old.getId());
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }

        try {
            App.getDataBase(ctx).saveOrUpdate(holderBean);

            ctx.sendBroadcast(new Intent("refresh_holder").addCategory("com.brasavel" +
                    ".Watch-U"));
            boolean update = false;
            HolderBean currntHolder = getCurrentHolder(ctx);
            // Both holderIds are longs compared with ==, so holder 42 saved while 42 is current
            // triggers the notify.
            if (currntHolder != null && holderBean != null && currntHolder.getHolderId() ==
                    holderBean.getHolderId()) {
                update = true;
            }
            if (update) {
                App.appContext.getContentResolver().notifyChange(ContentUri.HOLDER_CONTENT_URI,
                        null);
            }
            res = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            res = 0;
        }
        return res;
    }

    /**
     * Writes only frequency on rows with the bean's holderId; the bean's frequency is changed
     * before the write, so it stays changed even on failure.
     */
    public static long updateFreHolder(Context ctx, HolderBean bean, int updateFreq) {
        bean.setFrequency(updateFreq);
        long res = 0;
        try {
            App.getDataBase(ctx).update(bean, WhereBuilder.b("holderId",
                    "=", bean.getHolderId()), "frequency");
            res = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return res;
    }

    /**
     * Resolves each bean's stored id by holderId first, logging a failed lookup and leaving that
     * bean as is, then saves the whole list in one saveOrUpdateAll call. The return value of 1 or
     * 0 covers only that final call, and an empty list writes nothing.
     */
    public static long updateAllHolders(Context ctx, List<HolderBean> holders) {
        long res;
        for (HolderBean holderBean : holders) {
            try {
                HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                        .where("holderId", "=", holderBean.getHolderId()));
                if (old != null) {
                    holderBean.setId(old.getId());
                }
            } catch (DbException e) {
               FileLogger.e("DB", e);
            }
        }

        try {
            App.getDataBase(ctx).saveOrUpdateAll(holders);

            res = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            res = 0;
        }
        return res;
    }

    /**
     * Removes the Reservoir cache entries for each holder under three key prefixes, for example
     * key_cache_42 for holder 42, before dropping the holder, position and message tables. The
     * holder ids are read first because the holder table is gone after the drop.
     */
    public static void delAllData(Context ctx) {
        try {
            List<HolderBean> list = getHolders(ctx);
            if (list != null && !list.isEmpty()) {
                for (HolderBean bean : list) {
                    LogUtils.e("删除【holder：" + bean.getHolderId() + "】缓存数据");
                    ReservoirUtils.getInstance().delete("key_cache_" + bean .getHolderId());
                    ReservoirUtils.getInstance().delete("rmon_cmd_sended_" + bean .getHolderId());
                    ReservoirUtils.getInstance().delete("take_pic_cmd_sended_" + bean .getHolderId());
                }
            }
                // Dropping removes the tables themselves rather than their rows, and nothing in
                // this method recreates them.
                App.getDataBase(ctx).dropTable(HolderBean.class);
                App.getDataBase(ctx).dropTable(HolderPositionDto.class);
                App.getDataBase(ctx).dropTable(PushMessageData.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Outside the try, so the settings are reset through AppSetDB even after a DbException.
        AppSetDB.saveAppSet(ctx, null);
    }

    /**
     * Deletes by holderId. If the passed bean is the current one by its own select flag, the first
     * remaining holder is marked current and saved. Returns 1, or -1 on DbException.
     */
    public static long delHolder(Context ctx, HolderBean bean) {
        long res;
        try {
            App.getDataBase(ctx).delete(HolderBean.class, WhereBuilder.b("holderId", "=",
                    bean.getHolderId()));
            if (bean.getSelect() == 1) {
                HolderBean first = App.getDataBase(ctx).findFirst(HolderBean.class);
                if (first != null) {
                    first.setSelect(1);
                    App.getDataBase(ctx).saveOrUpdate(first);
                }
            }
            res = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            res = -1;
        }
        return res;
    }

    /**
     * Dropping and then recreating empties the holder table while leaving it in place; each step
     * has its own try, so recreation runs even if the drop failed, and 1 is returned in every
     * case.
     */
    public static long deleteAllHolder(Context ctx) {
        try {
            App.getDataBase(ctx).dropTable(HolderBean.class);
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        try {
            App.getDataBase(ctx).createTableIfNotExist(HolderBean.class);
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return 1;
    }

    /**
     * Saves the list as given, with no holderId lookup, so the ids already on the beans decide
     * between insert and update.
     */
    public static void saveHolders(Context ctx, List<HolderBean> list) {
        try {
            App.getDataBase(ctx).saveOrUpdateAll(list);
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
    }

    /**
     * Saves the batch, then notifies POSITION_CONTENT_URI once if any position belongs to the
     * current holder; the loop keeps scanning after a match, but only one notify is sent.
     * getCurrentHolder catches its own errors and returns null, so -1 comes only from a failed
     * saveAll.
     */
    public static long addPositions(Context ctx, List<HolderPositionDto> positions) {
        long res;
        try {
            App.getDataBase(ctx).saveAll(positions);
            res = 1;

            boolean update = false;
            HolderBean currntHolder = getCurrentHolder(ctx);
            if (currntHolder != null && positions != null && !positions.isEmpty()) {
                for (HolderPositionDto dto : positions) {
                    if (currntHolder.getHolderId() == dto.getHolderID()) {
                        update = true;
                    }
                }
            }

            if (update) {
                App.appContext.getContentResolver().notifyChange(ContentUri.POSITION_CONTENT_URI,
                        null);
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
            res = -1;
        }
        return res;
    }

    /**
     * Single-position version of addPositions: saves the row, then notifies POSITION_CONTENT_URI
     * when its holderID is the current holder's. Returns 1, or -1 if the save throws.
     */
    public static long addHolderPosition(Context ctx, HolderPositionDto position) {
        long res;
        try {
            App.getDataBase(ctx).save(position);
            res = 1;
            boolean update = false;
            HolderBean currntHolder = getCurrentHolder(ctx);
            if (currntHolder != null && position != null && (currntHolder.getHolderId() ==
                    position.getHolderID())) {
                update = true;
            }
            if (update) {
                App.appContext.getContentResolver().notifyChange(ContentUri.POSITION_CONTENT_URI,
                        null);
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
            res = -1;
        }
        return res;
    }

    /**
     * Returns one holder's positions whose date lies strictly between stime and etime, ascending.
     * The bounds are exclusive and compared as text, so they need the same format as the stored
     * dates. A null result or a DbException gives a new empty list.
     */
    public static List<HolderPositionDto> getPositionsByDate(Context ctx, long holderID, String
            stime, String etime) {
        List<HolderPositionDto> res;
        try {
            res = App.getDataBase(ctx).findAll(Selector.from(HolderPositionDto.class).where
                    ("holderId", "=", holderID).and("date", ">", stime)
                    .and("date", "<", etime).orderBy("date"));
            if (res != null) {
                return res;
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        res = new ArrayList<>();
        return res;
    }

    /**
     * Builds a one-day window by appending " 00:00:00" and " 24:00:00" to date and takes the
     * newest row strictly inside it. As text, " 24:00:00" sorts after any real time such as "
     * 23:59:59", so the window covers the whole day except a row stamped exactly " 00:00:00".
     */
    public static HolderPositionDto getLastPositionsByDate(Context ctx, long holderID, String
            date) {
        HolderPositionDto res;
        try {
            res = App.getDataBase(ctx).findFirst(Selector.from(HolderPositionDto.class).where
                    ("holderId", "=", holderID).and("date", ">", date +
                    " 00:00:00").and("date", "<", date + " 24:00:00").orderBy
                    ("date", true));
        } catch (DbException e) {
           FileLogger.e("DB", e);
            res = null;
        }
        return res;
    }

    /**
     * Newest position for the holder by date text, or null when there is none or the query fails.
     */
    public static HolderPositionDto getLastPosition(Context ctx, long holderID) {
        HolderPositionDto res;
        try {
            res = App.getDataBase(ctx).findFirst(Selector.from(HolderPositionDto.class).where
                    ("holderId", "=", holderID).orderBy("date", true));
        } catch (DbException e) {
           FileLogger.e("DB", e);
            res = null;
        }
        return res;
    }

    /**
     * Inserts only when no stored row has this holderId. Otherwise it copies the existing id onto
     * the bean and returns it without writing any other field. saveBindingId fills in the
     * generated id, which is then returned; -1 on DbException.
     */
    public static long addHolder(Context ctx, HolderBean holderBean) {
        long id;
        try {

            HolderBean old = App.getDataBase(ctx).findFirst(Selector.from(HolderBean.class)
                    .where("holderId", "=", holderBean.getHolderId()));
            if (old != null) {
                holderBean.setId(old.getId());
                id = old.getId();
            } else {
                App.getDataBase(ctx).saveBindingId(holderBean);
                id = holderBean.getId();
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
            id = -1;
        }
        return id;
    }

    /**
     * Counts rows with the same date, then writes the bean's address to all of them, returning
     * that count. For example, 3 positions sharing one date string all get the address and 3 is
     * returned. Matching is by date alone, across holders, and a DbException returns 0.
     */
    public static long updateHolderPositionDto(Context ctx, HolderPositionDto bean) {
        long count;
        try {
            count = App.getDataBase(ctx).count(Selector.from(HolderPositionDto.class).where
                    ("date", "=", bean.getDate()));
            App.getDataBase(ctx).update(bean, WhereBuilder.b("date", "=", bean
                    .getDate()), "address");
        } catch (DbException e) {
           FileLogger.e("DB", e);
            count = 0;
        }
        return count;
    }

    /**
     * true when at least one holder row has this id; a DbException gives false.
     */
    public static boolean isHolderExits(Context ctx, long holderId) {
        try {
            long count = App.getDataBase(ctx).count(Selector.from(HolderBean.class).where
                    ("holderId", "=", holderId));
            return count > 0;
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return false;
        }
    }

    /**
     * Exact match on longitude, latitude, holderId and date; the doubles are compared by equality,
     * so only identical stored values count.
     */
    public static boolean isPositionExits(Context ctx, String date, double lon, double lat, long
            holderId) {
        try {

            long count = App
                    .getDataBase(ctx)
                    .count(Selector.from(HolderPositionDto.class)
                            .where("longitude", "=", lon)
                            .and("latitude", "=", lat)
                            .and("holderId", "=", holderId)
                            .and("date", "=", date));
            return count > 0;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            return false;
        }
    }

    /**
     * Counts unread pushed messages for one holder, those with ispush 1 and isRead 0; 0 on
     * DbException.
     */
    public static long countAllPushData(Context ctx, long holderId) {
        long count;
        try {
            count = App
                    .getDataBase(ctx)
                    .count(Selector.from(PushMessageData.class)
                            .where("ispush", "=", 1)
                            .and("isRead", "=", 0)
                            .and("holderId", "=", holderId));
        } catch (DbException e) {
           FileLogger.e("DB", e);
            count = 0;
        }
        return count;
    }

    /**
     * Counts all of the holder's messages, read or not, then marks all of them read, returning
     * that total; 5 messages with 2 unread return 5. If the count succeeds but the update throws,
     * the catch still returns 0.
     */
    public static long updatePushDataToRead(Context ctx, long holderId) {
        long count;
        try {
            PushMessageData data = new PushMessageData();
            data.setIsRead(1);
            count = App
                    .getDataBase(ctx)
                    .count(Selector.from(PushMessageData.class)
                            .where("holderId", "=", holderId));
            App.getDataBase(ctx).update(data, WhereBuilder.b("holderId", "=",
                    holderId), "isRead");
        } catch (DbException e) {
           FileLogger.e("DB", e);
            count = 0;
        }
        return count;
    }

    /**
     * Every stored message for all holders; an empty list on DbException.
     */
    public static List<PushMessageData> readPushDatas(Context ctx) {
        List<PushMessageData> datas;
        try {
            datas = App.getDataBase(ctx).findAll(PushMessageData.class);
        } catch (DbException e) {
           FileLogger.e("DB", e);
            datas = new ArrayList<>();
        }
        return datas;
    }

    /**
     * The boolean from saveBindingId becomes 1 or 0, and a DbException also gives 0.
     */
    public static long savePushData(Context ctx, PushMessageData data) {
        try {
            if (App.getDataBase(ctx).saveBindingId(data)) {
                return 1;
            }
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * Assigns every message to holderId, changing the caller's beans, then upserts each one: a
     * stored row with the same type and messageId lends its id so the save updates it. That match
     * ignores holderId, so a row under another holder with the same pair is overwritten. Each
     * message has its own try, so a failure only skips that one, and the method returns 0 in every
     * case.
     */
    public static long savePushDataList(Context ctx, List<PushMessageData> dataList, long holderId) {
        for (PushMessageData data : dataList) {
            data.setHolderId(holderId);
            try {
                PushMessageData old = App.getDataBase(ctx).findFirst(Selector.from
                        (PushMessageData.class).where( "type", "=", data.getType())
                        .and("messageId", "=", data.getMessageId()));
                if (old != null) {
                    data.setId(old.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                App.getDataBase(ctx).saveOrUpdate(data);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Writes only state to every message with this messageId, using a blank bean that carries the
     * new value; 1 or 0.
     */
    public static long updatePushDataState(Context ctx, long messageId, int state) {
        long count;
        PushMessageData data = new PushMessageData();
        data.setState(state);
        try {
            App.getDataBase(ctx).update(data, WhereBuilder.b("messageId", "=", messageId),
                    "state");
            count = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            count = 0;
        }
        return count;
    }

    /**
     * Deletes every row with this messageId, whatever its holder; 1 or 0.
     */
    public static long deletePushData(Context ctx, long messageId) {
        long count;
        try {
            App.getDataBase(ctx).delete(PushMessageData.class, WhereBuilder.b
                    ("messageId", "=", messageId));
            count = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
            count = 0;
        }
        return count;
    }

    /**
     * Deletes all messages of one holder; count stays 0 when the delete throws.
     */
    public static long deletePushDataByHolderId(Context ctx, long holderId) {
        long count = 0;
        try {
            App.getDataBase(ctx).delete(PushMessageData.class,
                    WhereBuilder.b("holderId", "=", holderId));
            count = 1;
        } catch (DbException e) {
           FileLogger.e("DB", e);
        }
        return count;
    }

    /**
     * Drops the whole message table rather than deleting its rows; a DbException is only printed.
     */
    public static void clearPushMessage(Context ctx) {
        try {
            App.getDataBase(ctx).dropTable(PushMessageData.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
