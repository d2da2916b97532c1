package com.pelvaro.client.Receiver.util.autoconfig.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

/**
 * The autoconfig database: the preference metadata that configuration wrote, the registry of the
 * last discovery and the e-mail inputs the user gave.
 */
public class AutoConfigDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "autoconfig.db";
    private static final int DATABASE_VERSION = 1;
    private final Gson gson = new Gson();

    public AutoConfigDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PreferenceMetaData.SQL_CREATE_ENTRIES);
        db.execSQL(Registry.SQL_CREATE_ENTRIES);
        db.execSQL(UserInput.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(PreferenceMetaData.SQL_DELETE_ENTRIES);
        db.execSQL(Registry.SQL_DELETE_ENTRIES);
        db.execSQL(UserInput.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Forgets all that configuration wrote: the preference metadata, the registry and the inputs.
     */
    public void deleteConfigEntries(SQLiteDatabase db) {
        db.execSQL(PreferenceMetaData.SQL_DELETE_ENTRIES);
        db.execSQL(Registry.SQL_DELETE_ENTRIES);
        db.execSQL(UserInput.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
