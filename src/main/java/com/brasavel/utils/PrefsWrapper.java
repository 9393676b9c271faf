/*
 * Key/value preference store backed by a one-table SQLite database, where each key is a
 * primary-key row and all values sit in a TEXT column. Every setter first tries an update and
 * inserts only when no row changed, so it acts as an upsert. String values can pass through the
 * aes helper when requested. Getters return a fixed fallback when the key is missing or any error
 * occurs. The database is opened in the constructor; if the context is null, db stays null and
 * every accessor falls into its catch and returns its fallback.
 */
package com.brasavel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrefsWrapper {
    private static final int DATABASE_VERSION = 1;
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_HOLDERDATA = "ijkd79";
    public static final String KEY_USERDATA = "jiod23";
    public static final String KEY_CALLBACK_NUMBER = "callback_number";
    public static final String KEY_CALL_TIME = "call_time";
    public static final String KEY_CALL_NUMBER = "call_number";

    private static final String DATABASE_NAME = "com.brasavel.capsule.preferences.db";
    private static final String TABLE_NAME = "profile";
    DatabaseHelper databaseHelper;
    private Context context;
    private SQLiteDatabase db;
    private AES aes;
    /**
     * True only between a successful getWritableDatabase call and close().
     */
    private boolean opened = false;

    public PrefsWrapper(Context context) {
        if (context != null) {
            this.context = context;
            databaseHelper = new DatabaseHelper(context);
            open();
        }
    }

    /**
     * open is private and only the constructor calls it, so a wrapper cannot be reopened after
     * close(). Open failures are printed, and db stays null.
     */
    private void open() {
        try {
            if (db == null || !opened) {
                if (databaseHelper != null) {
                    db = databaseHelper.getWritableDatabase();
                    opened = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, db is null; later reads return their fallbacks and writes return false through
     * their catch blocks.
     */
    public void close() {
        if (databaseHelper != null)
            databaseHelper.close();
        db = null;
        opened = false;
    }

    public boolean isOpen() {
        return opened;
    }

    /**
     * Created lazily, so the aes helper is built only when an encrypting setValue or a decrypting
     * getString runs.
     */
    private void initAES() {
        if (aes == null)
            aes = new AES(context);
    }

    /**
     * True if a row exists for the key, even when its stored value is NULL.
     */
    public boolean contains(String key) {
        boolean f = false;
        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?", new String[]{String.valueOf(key)});
            f = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Returns true only when a row was actually removed, so deleting an absent key returns false.
     */
    public boolean delete(String key) {
        try {
            if (db.delete(TABLE_NAME, "`key`=?", new String[]{String.valueOf(key)}) > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With encrypt set, the stored text is aes.encrypt(value), and getString must then be called
     * with decrypt=true to read it back. Returns true when either the update or the insert
     * succeeded.
     */
    public boolean setValue(String key, String value, boolean encrypt) {
        boolean f = false;
        try {
            if (encrypt) {
                initAES();
                value = aes.encrypt(value);
            }

            ContentValues cv = new ContentValues();
            cv.put("value", value);
            cv.put("key", key);

            // The update runs first because key is the primary key; inserting an existing key
            // would fail the constraint instead of replacing the row.
            if (db.update(TABLE_NAME, cv, "`key`=?", new String[]{String.valueOf(key)}) > 0)
                f = true;
            else
                f = false;

            // The insert runs only when the update touched no rows, meaning the key was absent or
            // the update failed; insert returns -1 on failure.
            if (!f) {
                long r = db.insert(TABLE_NAME, null, cv);
                if (r > -1)
                    f = true;
                else
                    f = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * The Boolean is stored as 1 or 0, which getBoolean reads back with getInt.
     */
    public boolean setValue(String key, boolean value) {
        boolean f = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("value", value);
            cv.put("key", key);

            if (db.update(TABLE_NAME, cv, "`key`=?", new String[]{String.valueOf(key)}) > 0)
                f = true;
            else
                f = false;

            if (!f) {
                long r = db.insert(TABLE_NAME, null, cv);
                if (r > -1)
                    f = true;
                else
                    f = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * A null Double puts SQL NULL into the row. getDouble then reads it as 0.
     */
    public boolean setValue(String key, Double value) {
        boolean f = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("value", value);
            cv.put("key", key);

            if (db.update(TABLE_NAME, cv, "`key`=?", new String[]{String.valueOf(key)}) > 0)
                f = true;
            else
                f = false;

            if (!f) {
                long r = db.insert(TABLE_NAME, null, cv);
                if (r > -1)
                    f = true;
                else
                    f = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * The float goes into the TEXT column as text and is read back by getFloat via getDouble.
     */
    public boolean setValue(String key, float value) {
        boolean f = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("value", value);
            cv.put("key", key);

            if (db.update(TABLE_NAME, cv, "`key`=?", new String[]{String.valueOf(key)}) > 0)
                f = true;
            else
                f = false;

            if (!f) {
                long r = db.insert(TABLE_NAME, null, cv);
                if (r > -1)
                    f = true;
                else
                    f = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Stored as text in the TEXT column; getInt converts it back.
     */
    public boolean setValue(String key, int value) {
        boolean f = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("value", value);
            cv.put("key", key);

            if (db.update(TABLE_NAME, cv, "`key`=?", new String[]{String.valueOf(key)}) > 0)
                f = true;
            else
                f = false;

            if (!f) {
                long r = db.insert(TABLE_NAME, null, cv);
                if (r > -1)
                    f = true;
                else
                    f = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Stored as text; getLong converts it back.
     */
    public boolean setValue(String key, long value) {
        boolean f = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("value", value);
            cv.put("key", key);

            if (db.update(TABLE_NAME, cv, "`key`=?", new String[]{String.valueOf(key)}) > 0)
                f = true;
            else
                f = false;

            if (!f) {
                long r = db.insert(TABLE_NAME, null, cv);
                if (r > -1)
                    f = true;
                else
                    f = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Returns "" when the key is missing or an error occurs. Decryption happens only when a row
     * was found.
     */
    public String getString(String key, boolean decrypt) {
        String key_ret = "";
        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?", new String[]{String.valueOf(key)});
            // The finally block closes the cursor even if decryption throws; the outer catch then
            // returns either "" or the undecrypted text, depending on where the failure happened.
            try {
                if (cursor.moveToFirst()) {
                    key_ret = cursor.getString(0);
                    if (decrypt) {
                        initAES();
                        key_ret = aes.decrypt(key_ret);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key_ret;
    }

    /**
     * Only a stored value equal to 1 counts as true. A missing key, 0, or text that does not parse
     * as a number all give false.
     */
    public Boolean getBoolean(String key) {
        Boolean bool = false;
        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?", new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                int k = cursor.getInt(0);
                bool = (k == 1 ? true : false);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bool;
    }

    public Float getFloat(String key) {
        // NaN marks a missing key or a failed read, so callers can tell it apart from a stored 0.
        Float f = Float.NaN;
        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?", new String[]{String.valueOf(key)});
            if (cursor.moveToFirst())
                f = (float) cursor.getDouble(0);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    public Integer getInt(String key) {
        // A missing key gives 0, which cannot be told apart from a stored 0.
        Integer k = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?", new String[]{String.valueOf(key)});
            if (cursor.moveToFirst())
                k = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return k;
    }

    public Long getLong(String key) {
        Long k = 0l;
        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?", new String[]{String.valueOf(key)});
            if (cursor.moveToFirst())
                k = cursor.getLong(0);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return k;
    }

    public Double getDouble(String key) {
        // A missing key, like a NULL value, gives 0.
        Double f = 0d;
        try {
            Cursor cursor = db.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?", new String[]{String.valueOf(key)});
            if (cursor.moveToFirst()) {
                f = cursor.getDouble(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Deletes every row. Returns false when the table was already empty, even though the end state
     * is the same.
     */
    public boolean resetAllDefaultValues() {
        boolean f = false;
        try {
            if (db.delete(TABLE_NAME, null, null) > 0)
                f = true;
            else
                f = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    public static final double ZERO_VALUE = 0.00000000001;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both columns have TEXT affinity, so numbers stored by the setters are kept as text
            // and converted by the Cursor getters when read.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (`key` TEXT PRIMARY KEY,`value` TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
