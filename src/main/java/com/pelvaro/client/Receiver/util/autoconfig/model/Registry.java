/*
 * Stores the state of the last discovery in a single row of the registry table and loads it back.
 * Every save writes the row with the fixed id 1 and replaces whatever was there, so the table
 * holds at most that one row when only this class writes it. load reads that row into a new
 * object. Callers set fields through the setters and then call save, because changes to a loaded
 * object reach the database only through save. getAllConfigURIsFromDb reads the config store
 * column on its own.
 */
package com.pelvaro.client.Receiver.util.autoconfig.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvaro.client.Receiver.util.ReceiverUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The one row of the autoconfig database that tells what the last discovery found: the user's
 * input, the config store, the periodic schedule and the cloud migration target.
 */
public class Registry implements RegistryNotion, BaseColumns {
    private static final String TABLE_NAME = "registry";
    /**
     * The fixed id of the only row that save writes; load looks up exactly this id.
     */
    private static final long ROW_ID = 1;
    private static final String COLUMN_INPUT = "input";
    private static final String COLUMN_CONFIG_STORE_URL = "config_store_url";
    private static final String COLUMN_USER_INPUT_TIMESTAMP = "user_input_timestamp";
    private static final String COLUMN_SCHEDULED = "scheduled";
    private static final String COLUMN_SCHEDULED_TIMESTAMP = "scheduled_timestamp";
    private static final String COLUMN_MIGRATION_URL = "migration_url";
    private static final String COLUMN_STORE_FRONT_VALID_UNTIL = "store_front_valid_until";
    /**
     * The scheduled flag is kept as an INTEGER of 0 or 1, and the two times as INTEGER columns.
     */
    static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY,"
            + COLUMN_INPUT + " TEXT," + COLUMN_CONFIG_STORE_URL + " TEXT," + COLUMN_USER_INPUT_TIMESTAMP + " INTEGER,"
            + COLUMN_SCHEDULED + " INTEGER," + COLUMN_SCHEDULED_TIMESTAMP + " INTEGER," + COLUMN_MIGRATION_URL + " TEXT,"
            + COLUMN_STORE_FRONT_VALID_UNTIL + " TEXT)";
    /**
     * Drops the table with all its data; the helper runs this before recreating the tables on
     * upgrade or reset.
     */
    static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private String input;
    private String configStoreUrl;
    private long userInputTimestamp;
    private boolean scheduled;
    private long scheduledTimestamp;
    private String migrationUrl;
    private String storeFrontValidUntil;

    /**
     * The saved registry, or an empty one when nothing was saved yet.
     */
    public static Registry load(AutoConfigDbHelper helper) {
        Registry registry = new Registry();
        // Selects by id with a bound argument, and the try-with-resources closes the cursor on
        // every path.
        try (Cursor c = helper.getReadableDatabase().query(TABLE_NAME, null, _ID + " = ?",
                new String[]{String.valueOf(ROW_ID)}, null, null, null)) {
            // With no row saved, the fields stay at their Java defaults: null text, zero times and
            // not scheduled.
            if (c.moveToFirst()) {
                registry.input = c.getString(c.getColumnIndexOrThrow(COLUMN_INPUT));
                registry.configStoreUrl = c.getString(c.getColumnIndexOrThrow(COLUMN_CONFIG_STORE_URL));
                registry.userInputTimestamp = c.getLong(c.getColumnIndexOrThrow(COLUMN_USER_INPUT_TIMESTAMP));
                // Any stored value other than 1 reads back as not scheduled.
                registry.scheduled = c.getInt(c.getColumnIndexOrThrow(COLUMN_SCHEDULED)) == 1;
                registry.scheduledTimestamp = c.getLong(c.getColumnIndexOrThrow(COLUMN_SCHEDULED_TIMESTAMP));
                registry.migrationUrl = c.getString(c.getColumnIndexOrThrow(COLUMN_MIGRATION_URL));
                registry.storeFrontValidUntil = c.getString(c.getColumnIndexOrThrow(COLUMN_STORE_FRONT_VALID_UNTIL));
            }
        }
        return registry;
    }

    /**
     * The config store URLs that discovery saved, as https origins.
     */
    public static List<URI> getAllConfigURIsFromDb(AutoConfigDbHelper helper) {
        List<URI> uris = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query(TABLE_NAME, new String[]{COLUMN_CONFIG_STORE_URL},
                null, null, null, null, null)) {
            // Walks every row although save writes only one, and skips rows whose URL is null or
            // empty.
            while (c.moveToNext()) {
                String url = c.getString(0);
                if (!TextUtils.isEmpty(url)) {
                    uris.add(ReceiverUtils.toHttpsOrigin(url));
                }
            }
        }
        return uris;
    }

    public boolean save(AutoConfigDbHelper helper) {
        ContentValues values = new ContentValues();
        // Putting the fixed id makes the insert hit the existing row, and CONFLICT_REPLACE swaps
        // it for this one.
        values.put(_ID, ROW_ID);
        values.put(COLUMN_INPUT, input);
        values.put(COLUMN_CONFIG_STORE_URL, configStoreUrl);
        values.put(COLUMN_USER_INPUT_TIMESTAMP, userInputTimestamp);
        // Stored as 1 or 0 to match the read in load.
        values.put(COLUMN_SCHEDULED, scheduled ? 1 : 0);
        values.put(COLUMN_SCHEDULED_TIMESTAMP, scheduledTimestamp);
        values.put(COLUMN_MIGRATION_URL, migrationUrl);
        values.put(COLUMN_STORE_FRONT_VALID_UNTIL, storeFrontValidUntil);
        // True when SQLite accepted the row, since insertWithOnConflict returns -1 on error.
        return helper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    @Override
    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    @Override
    public String getConfigStoreUrl() {
        return configStoreUrl;
    }

    public void setConfigStoreUrl(String configStoreUrl) {
        this.configStoreUrl = configStoreUrl;
    }

    public void setUserInputTimestamp(long userInputTimestamp) {
        this.userInputTimestamp = userInputTimestamp;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void setScheduledTimestamp(long scheduledTimestamp) {
        this.scheduledTimestamp = scheduledTimestamp;
    }

    public String getMigrationUrl() {
        return migrationUrl;
    }

    public void setMigrationUrl(String migrationUrl) {
        this.migrationUrl = migrationUrl;
    }

    public String getStoreFrontValidUntil() {
        return storeFrontValidUntil;
    }

    public void setStoreFrontValidUntil(String storeFrontValidUntil) {
        this.storeFrontValidUntil = storeFrontValidUntil;
    }
}
