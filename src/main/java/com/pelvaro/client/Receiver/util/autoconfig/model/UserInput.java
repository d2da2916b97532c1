package com.pelvaro.client.Receiver.util.autoconfig.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

/**
 * The e-mail addresses the user entered for discovery, each with the time it was entered.
 */
public final class UserInput implements BaseColumns {
    private static final String TABLE_NAME = "user_input";
    private static final String COLUMN_INPUT = "input";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
            + COLUMN_INPUT + " TEXT UNIQUE," + COLUMN_TIMESTAMP + " INTEGER)";
    static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private UserInput() {
    }

    /**
     * Records the input, or refreshes its time when it is already known; false when the write fails.
     */
    public static boolean addNew(AutoConfigDbHelper helper, String input) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INPUT, input);
        values.put(COLUMN_TIMESTAMP, System.currentTimeMillis() / 1000L);
        return helper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
