/*
 * Stores chat messages in one SQLite file per user, with a separate table for each friend inside
 * it. The helper hands out one DbWrapper per friend and caches it in mTableMap. Every wrapper call
 * first runs CREATE TABLE IF NOT EXISTS, so tables appear on first use and onCreate has nothing to
 * do. Writes that change rows notify the registered UpdateListeners with the user and the friend.
 * An upgrade adds the version 2 columns to each existing friend table, and close shuts every
 * cached wrapper before closing the helper.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.util.LogUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ChatDatabaseReal extends SQLiteOpenHelper{

    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "chat_%s.db";
    private static final String TABLE_FORMAT = "chat_%s";
    /**
     * msg_id is UNIQUE ON CONFLICT REPLACE, so inserting a message whose msg_id already exists
     * deletes the old row and adds a new one with a new _id instead of failing. New tables already
     * include the version 2 columns.
     */
    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS %s" +
            "(_id  INTEGER PRIMARY KEY AUTOINCREMENT," +
            "msg_id TEXT UNIQUE ON CONFLICT REPLACE," +
            "direction INTEGER," +
            "url TEXT," +
            "path TEXT," +
            "time TEXT," +
            "state INTEGER," +
            "msg TEXT," +
            "type INTEGER," + 
            "longitude REAL,"+
            "latitude REAL,"+
            "reportTime TEXT,"+
            "address TEXT,"+
            "title TEXT,"+
            "content TEXT,"+
            "target INTEGER,"+
            "contentUrl TEXT,"+
            "length INTEGER);";

    /** Columns added in database version 2 */
    public static final String ALTER_TABLE_TOV1_1 = "ALTER TABLE %s " +
            "ADD COLUMN longitude REAL";
    public static final String ALTER_TABLE_TOV1_2 = "ALTER TABLE %s " +
            "ADD COLUMN latitude REAL";
    public static final String ALTER_TABLE_TOV1_3 = "ALTER TABLE %s " +
            "ADD COLUMN reportTime TEXT";
    public static final String ALTER_TABLE_TOV1_4 = "ALTER TABLE %s " +
            "ADD COLUMN address TEXT";
    public static final String ALTER_TABLE_TOV1_5 = "ALTER TABLE %s " +
            "ADD COLUMN title TEXT";
    public static final String ALTER_TABLE_TOV1_6 = "ALTER TABLE %s " +
            "ADD COLUMN content TEXT";
    public static final String ALTER_TABLE_TOV1_7 = "ALTER TABLE %s " +
            "ADD COLUMN target INTEGER";
    public static final String ALTER_TABLE_TOV1_8 = "ALTER TABLE %s " +
            "ADD COLUMN contentUrl TEXT";

    private String mUser;
    private ConcurrentHashMap<String, ChatDatabase> mTableMap =
            new ConcurrentHashMap<String, ChatDatabase>();
    private HashSet<ChatDatabase.UpdateListener> mListeners =
            new HashSet<ChatDatabase.UpdateListener>();

    ChatDatabaseReal(Context ctx, String user) {
        super(ctx, String.format(DB_NAME, ChatDbFactory.processName(user)), null, DB_VERSION);
        mUser = user;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.e("************************数据库升级**************************");
        // Friend tables are found by their chat_ prefix, since they are created on demand and no
        // list of them is kept.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
        String cur_item;
        List<String> tables = new ArrayList<String>();
        while(cursor.moveToNext()) {
            cur_item = cursor.getString(0);
            if(null == cur_item) continue;
            if(cur_item.startsWith("chat_")) {
                tables.add(cur_item);
            }
        }
        cursor.close();

        tableLoop:
        for(String table:tables) {
            // Every version step from oldVersion to newVersion is visited. For an upgrade from 1
            // to 2, step 1 matches nothing and step 2 adds the eight columns.
            for(int i = oldVersion; i <= newVersion; ++i) {
                switch(i) {
                case 2:
                    try{
                        db.execSQL(String.format(ALTER_TABLE_TOV1_1, table));
                        db.execSQL(String.format(ALTER_TABLE_TOV1_2, table));
                        db.execSQL(String.format(ALTER_TABLE_TOV1_3, table));
                        db.execSQL(String.format(ALTER_TABLE_TOV1_4, table));
                        db.execSQL(String.format(ALTER_TABLE_TOV1_5, table));
                        db.execSQL(String.format(ALTER_TABLE_TOV1_6, table));
                        db.execSQL(String.format(ALTER_TABLE_TOV1_7, table));
                        db.execSQL(String.format(ALTER_TABLE_TOV1_8, table));
                        break;
                    }catch(Exception e) {
                        LogUtils.e("升级数据库发送错误:"+e);
                        // If any ALTER fails, for example because a table created on demand
                        // already has that column, the rest of that table's steps are skipped and
                        // the loop moves to the next table. Columns already added to that table
                        // stay.
                        continue tableLoop;
                    }
                default: break;
                }
            }
        }
    }

    @Override
    public void close() {
        // Keys are copied first because closeWrapper removes entries from mTableMap while this
        // loop runs.
        ArrayList<String> tableFriends = new ArrayList<String>(((AbstractMap<String, ChatDatabase>) mTableMap).keySet());
        for(String friend:tableFriends) {
            closeWrapper(friend);
        }
        mTableMap.clear();
        // Wrappers handed out earlier are now marked closed and throw on use; callers need new
        // ones from createDatabaseWarapper.
        super.close();
    }

    public ChatDatabase createDatabaseWarapper(String target) {
        ChatDatabase db = mTableMap.get(target);

        if(null == db) {
            // Checked again under this helper's lock, so concurrent first calls for the same
            // friend share one wrapper.
            synchronized(this) {
                db = mTableMap.get(target);
                if (null == db) {
                    db = new DbWrapper(target, this);
                    mTableMap.put(target, db);
                }
            }
        }
        return db;
    }

    private static void checkTableExists(SQLiteDatabase db, String tablename){
        String SQL_CREATE_TABLE = String.format(SQL_CREATE, tablename);
        db.execSQL(SQL_CREATE_TABLE);
    }

    private static class DbWrapper implements ChatDatabase {

        private String friend;
        private ChatDatabaseReal db;
        /**
         * Once set to true it stays true, and every later data call fails in checkCondition.
         */
        private boolean isClosed = false;
        private String tableName;

        private DbWrapper(String friend, ChatDatabaseReal db) {
            this.friend = friend;
            this.db = db;
            tableName = String.format(TABLE_FORMAT, ChatDbFactory.processName(friend));
        }

        /**
         * Runs before every data call; repeating the CREATE IF NOT EXISTS each time means no call
         * targets a missing table.
         */
        private void checkCondition() {
            if (isClosed) {
                throw new UnsupportedOperationException("Can't call query() after closed Dbwrapper");
            }
            checkTableExists(db.getWritableDatabase(), tableName);
        }

        private void close() {
            isClosed = true;
            if (null != db) {
                // The wrapper removes itself from the owner's cache, so the next
                // createDatabaseWarapper for this friend builds a new one.
                db.mTableMap.remove(friend);
            }
            db = null;
        }

        @Override
        public boolean isClosed(){
            return isClosed;
        }

        @Override
        public int delete(String where, String[] whereArgs) {
            checkCondition();
            int result = db.getWritableDatabase().delete(tableName, where, whereArgs);
            // Listeners are notified only when rows were removed; a where clause that matches
            // nothing stays silent.
            if (result > 0) {
                db.dispatchUpdateExent(friend);
            }
            return result;
        }

        @Override
        public long insert(ContentValues initialValues) {
            checkCondition();
            long result = db.getWritableDatabase().insert(tableName, null, initialValues);
            // insert returns -1 on failure, so listeners hear only about rows that were stored.
            if (result > 0) {
                db.dispatchUpdateExent(friend);
            }
            return result;
        }

        @Override
        public Cursor query(String[] projectionIn, String selection,
                String[] selectionArgs, String sortOrder, String max) {
            checkCondition();

            // A null max means no LIMIT clause; grouping and having are never used.
            return db.getReadableDatabase().query(tableName,
                    projectionIn,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    max);
        }

        @Override
        public int update(ContentValues values, String where,
                String[] whereArgs) {
            checkCondition();
            int result = db.getWritableDatabase().update(tableName, values, where, whereArgs);
            if (result > 0) {
                db.dispatchUpdateExent(friend);
            }

            return result;
        }

        @Override
        public void dropTable(){
            checkCondition();
            try{
                // Errors are swallowed; listeners are notified on success.
                db.getWritableDatabase().execSQL("DELETE FROM " + tableName);
                db.dispatchUpdateExent(friend);
            }catch(Exception e){
                // Do nothing
            }
        }

    }

    /**
     * Removing the entry here makes the second removal inside DbWrapper.close do nothing. A friend
     * with no cached wrapper is ignored.
     */
    public void closeWrapper(String friend) {
        DbWrapper db = (DbWrapper) mTableMap.remove(friend);
        if (null != db) {
            db.close();
        }
    }

    public void addListener(ChatDatabase.UpdateListener l) {
        if (null != l) {
            mListeners.add(l);
        }
    }

    public void removeListener(ChatDatabase.UpdateListener l) {
        if (null != l) {
            mListeners.remove(l);
        }
    }

    public void clearListeners() {
        mListeners.clear();
    }

    private void dispatchUpdateExent(String friend) {
        // Listeners run one after another, in HashSet order, on the thread that made the write.
        for (ChatDatabase.UpdateListener l : mListeners) {
            l.onUpdate(mUser, friend);
        }
    }

}
