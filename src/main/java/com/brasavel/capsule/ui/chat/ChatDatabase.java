/*
 * Declares the contract for one conversation's message store, together with shared constants:
 * message type codes, drawable arrays for the emoji and sticker pickers, column names, and the
 * values stored in the direction and state columns. ChatDatabaseReal implements it with one
 * instance per friend table, and ChatDbFactory hands those instances out. The query, insert,
 * update and delete methods mirror SQLiteDatabase's but take no table argument, because each
 * instance is bound to one table. UpdateListener is how callers learn of changes made through any
 * instance.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.brasavel.capsule.R;

import java.util.ArrayList;

public interface ChatDatabase {

    /**
     * Message type values stored in the {@link ChatConstants#MSG_TYPE} column.
     */
    public static final int MSG_TYPE_TEXT = 0x0;
    public static final int MSG_TYPE_AMR = 0x1; // Audio message type
    public static final int MSG_TYPE_EXPRE = 0x2;
    public static final int MSG_TYPE_SOS_AMR = 0x3;
    public static final int MSG_TYPE_SOS_ADDRESS = 0x4;
    public static final int MSG_TYPE_STICKER = 0x5; // Sticker message type
    public static final int MSG_TYPE_STATIC_IMAGE = 0x6;
    public static final int MSG_TYPE_EMOJI = 0x7;
    public static final int MSG_TYPE_OUT_SAFE_ZONE = 0x8;
    public static final int MSG_TYPE_NOTIFY = 0x9;
    public static final int MSG_TYPE_POWER_OFF_LOCATION = 0xa;
    public static final int MSG_TYPE_LITTLE_POWER = 0xb;
    public static final int MSG_TYPE_NEW_FOLLOWER = 0xc;
    public static final int MSG_TYPE_WATCH_FRIEND = 0xd;
    /**
     * Codes run from 0x0 to 0xd and then jump to 0x14; no values in between are defined here.
     */
    public static final int MSG_TYPE_SYSTEM_MSG = 0x14;

    /** The emoji resources */
    public static final int[] emoji_list = new int[]{
        R.drawable.chat_emoji_1,
        R.drawable.chat_emoji_2,
        R.drawable.chat_emoji_3,
        R.drawable.chat_emoji_4,

        R.drawable.chat_emoji_5,
        R.drawable.chat_emoji_6,
        R.drawable.chat_emoji_7,
        R.drawable.chat_emoji_8,

        R.drawable.chat_emoji_9,
        R.drawable.chat_emoji_10,
        R.drawable.chat_emoji_11,
        R.drawable.chat_emoji_12,

        R.drawable.chat_emoji_13,
        R.drawable.chat_emoji_14,
        R.drawable.chat_emoji_15,
        R.drawable.chat_emoji_16,

        R.drawable.chat_emoji_17,
        R.drawable.chat_emoji_18,
    };

    /** The first sticker set resources */
    public static final int[] sticker_1_list = new int[] {
        R.drawable.chat_sticker_1_1,
        R.drawable.chat_sticker_1_2,
        R.drawable.chat_sticker_1_3,
        R.drawable.chat_sticker_1_4,

        R.drawable.chat_sticker_1_5,
        R.drawable.chat_sticker_1_6,
        R.drawable.chat_sticker_1_7,
        R.drawable.chat_sticker_1_8,

        R.drawable.chat_sticker_1_9,
        R.drawable.chat_sticker_1_10,
        R.drawable.chat_sticker_1_11,
        R.drawable.chat_sticker_1_12,

        R.drawable.chat_sticker_1_13,
        R.drawable.chat_sticker_1_14,
        R.drawable.chat_sticker_1_15,
        R.drawable.chat_sticker_1_16,
    }; 

    /**
     * Like the first set, it has sixteen entries, so an index that is valid in one set is valid in
     * the other.
     */
    public static final int[] sticker_2_list = new int[] {
        R.drawable.chat_sticker_2_1,
        R.drawable.chat_sticker_2_2,
        R.drawable.chat_sticker_2_3,
        R.drawable.chat_sticker_2_4,

        R.drawable.chat_sticker_2_5,
        R.drawable.chat_sticker_2_6,
        R.drawable.chat_sticker_2_7,
        R.drawable.chat_sticker_2_8,

        R.drawable.chat_sticker_2_9,
        R.drawable.chat_sticker_2_10,
        R.drawable.chat_sticker_2_11,
        R.drawable.chat_sticker_2_12,

        R.drawable.chat_sticker_2_13,
        R.drawable.chat_sticker_2_14,
        R.drawable.chat_sticker_2_15,
        R.drawable.chat_sticker_2_16,
    };

    /**
     * where and whereArgs follow SQLiteDatabase.delete, and the result is the number of rows
     * removed from this instance's table.
     */
    public int delete(String where, String[] whereArgs);
    public long insert(ContentValues initialValues);
    public Cursor query(String[] projectionIn, String selection,
            String[] selectionArgs, String sortOrder, String max);
    public int update(ContentValues values, String where, String[] whereArgs);
    public boolean isClosed();
    /**
     * In the shown implementation this removes every row but keeps the table itself.
     */
    public void dropTable();

    /**
     * _ID comes from BaseColumns and is the autoincrement primary key; every other name here is a
     * column in ChatDatabaseReal's CREATE statement.
     */
    public static class ChatConstants implements BaseColumns {
        public static final String MSG_ID = "msg_id";
        public static final String TIME = "time";
        public static final String CONTENT_URL = "contentUrl";
        public static final String URL = "url";
        public static final String MSG_TYPE = "type"; // message type, voice, text and so on
        public static final String DIRECTION = "direction";
        public static final String STATE = "state";
        public static final String PATH = "path";
        public static final String MSG = "msg";
        public static final String LENGTH = "length";

        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String REPORT_TIME = "reportTime";
        public static final String ADDRESS = "address";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String TARGET = "target";

        /**
         * The direction column takes one of these two values.
         */
        public static final int DIRECTION_IN = 0;
        public static final int DIRECTION_OUT = 1;

        // state for audio download
        public static final int STATE_DOWNLOADING = 0;
        /**
         * The download codes (0 to 3) and the send codes (4 to 6) share the state column without
         * overlapping, so one integer also tells which group a row's state belongs to.
         */
        public static final int STATE_DOWNLOAD_FAILED = 1;
        public static final int STATE_DOWNLOAD = 2;
        public static final int STATE_UNREAD = 3;  

        // state for audio send
        public static final int STATE_SENDING = 4;
        public static final int STATE_SENDED = 5;
        public static final int STATE_SEND_FAILED = 6;  

        /**
         * Returns a new list on each call, so callers may change it. It names five columns:
         * msg_id, direction, time, state and length.
         */
        public static ArrayList<String> getRequiredColumns() {
            ArrayList<String> tableColumns = new ArrayList<String>();
            tableColumns.add(MSG_ID);
            tableColumns.add(DIRECTION);
            tableColumns.add(TIME);
            tableColumns.add(STATE);
            tableColumns.add(LENGTH);
            return tableColumns;
        }
    }

    public interface UpdateListener {
        /**
         * ChatDatabaseReal calls this synchronously on the writing thread, passing its own user
         * and the friend whose table changed. It runs after any delete, insert or update that
         * touched at least one row, and after every dropTable.
         */
        public void onUpdate(String user, String friend);
    }

}
