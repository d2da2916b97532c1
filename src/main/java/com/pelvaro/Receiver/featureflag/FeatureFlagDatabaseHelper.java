/*
 * Opens the SQLite database FeatureDB.db at version 1 and hands table creation and upgrade to
 * Feature, so that class alone defines the schema.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FeatureFlagDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "FeatureDB.db";
    private static final int DATABASE_VERSION = 1;

    private Context mContext;

    public FeatureFlagDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Feature.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the Feature table and loses the rows it held.
        Feature.onUpgrade(db, oldVersion, newVersion, mContext);
    }
}
