/*
 * Maps one feature flag row of the SQLite table Feature to a Java object and back, and reads or
 * writes such rows through the feature flag content provider. onCreate and onUpgrade build the
 * table for the database helper. toContentValues and restore convert between fields and columns,
 * writing Boolean values as two marker strings so they can share a text column with String values.
 * getFeatures reads every row for one client key into a map keyed by feature name. addSaveOps
 * queues an insert or an update for a batch and records the batch index of an insert in
 * mBackReference.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.HashMap;

public class Feature {
    private static final String TAG = "Feature";

    public static final String TABLE_NAME = "Feature";
    /**
     * The table is addressed as the provider's base URI with the path segment /feature appended.
     */
    public static final Uri CONTENT_URI = Uri.parse(FeatureFlagContentProvider.CONTENT_URI + "/feature");

    public static final String ID = "_id";
    public static final String FEATURE_NAME = "feature_name";
    public static final String FEATURE_VALUE = "value";
    public static final String FEATURE_FLAGS = "flags";
    public static final String CLIENT_KEY = "ClientKey";

    /**
     * The column order here must match the *_COLUMN_INDEX constants below, because restore reads
     * the cursor by position and not by column name.
     */
    public static final String[] CONTENT_PROJECTION = {
            ID,
            FEATURE_NAME,
            FEATURE_VALUE,
            FEATURE_FLAGS,
            CLIENT_KEY
    };
    /**
     * mId keeps this value until restore reads a row id from a cursor; isSaved and addSaveOps use
     * it to choose between an insert and an update.
     */
    public static final int NOT_SAVED = -1;
    public static final int DEFAULT_BACK_REFERENCE = -1;
    public static final int ID_COLUMN_INDEX = 0;
    public static final int NAME_COLUMN_INDEX = 1;
    public static final int VALUE_COLUMN_INDEX = 2;
    public static final int FLAGS_COLUMN_INDEX = 3;
    public static final int CLIENT_KEY_COLUMN_INDEX = 4;

    /**
     * Bits kept in mFlags: bit 0 marks a UI feature and bit 1 records that the feature was
     * enabled, so both set gives 3.
     */
    public static final int FLAG_UI_FEATURE = 1;
    public static final int FLAG_WAS_ENABLED = 1 << 1;

    /**
     * These strings are written to the value column in place of Boolean values, and restore turns
     * exactly these strings back into Boolean, so a String value equal to either one is read back
     * as a Boolean.
     */
    private static final String BOOLEAN_TRUE = "LaunchDarkly.Boolean.True";
    private static final String BOOLEAN_FALSE = "LaunchDarkly.Boolean.False";

    // non-persisted fields
    public transient int mBackReference = DEFAULT_BACK_REFERENCE;

    // persisted fields
    public long mId = NOT_SAVED;
    public String mFeatureName;
    public Object mFeatureValue; // This should be Boolean or String
    public int mFlags;                 // FLAG_UI_FEATURE and FLAG_WAS_ENABLED bits
    public String mClientKey;           // Associated clientkey

    public Feature() {

    }

    public static void onCreate(SQLiteDatabase db) {
        // The value column is text whatever the Java type of the value, and the id is assigned by
        // SQLite.
        final String columns = " (" +
                ID + " integer primary key autoincrement, " +
                FEATURE_NAME + " text, " +
                FEATURE_VALUE + " text, " +
                FEATURE_FLAGS + " integer, " +
                CLIENT_KEY + " text " +
                ");";

        db.execSQL("create table " + TABLE_NAME + columns);
    }

    public static void onUpgrade(
            SQLiteDatabase db,
            int oldVersion,
            int newVersion,
            Context context) {
        // Drops the table with every stored feature and recreates it empty; the version numbers
        // and the context are not used.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * _id is not put, so an insert lets SQLite assign it and an update leaves it unchanged.
     */
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();

        cv.put(FEATURE_NAME, mFeatureName);

        // A null value is logged and stored as a null column; any type other than Boolean or
        // String throws IllegalArgumentException and nothing is returned.
        String strFeatureValue = null;
        if (mFeatureValue != null) {
            if (mFeatureValue instanceof Boolean)
                strFeatureValue = ((Boolean) mFeatureValue).booleanValue() ? BOOLEAN_TRUE : BOOLEAN_FALSE;
            else if (mFeatureValue instanceof String)
                strFeatureValue = (String) mFeatureValue;
            else
                throw new IllegalArgumentException("mFeatureValue is neither Boolean nor String");
        } else {
            Log.w(TAG, "mFeatureValue is null for Feature : " + mFeatureName);
        }
        cv.put(FEATURE_VALUE, strFeatureValue);

        cv.put(FEATURE_FLAGS, mFlags);

        cv.put(CLIENT_KEY, mClientKey);
        return cv;
    }

    /**
     * Expects a cursor positioned on a row queried with CONTENT_PROJECTION; a value other than the
     * two marker strings, null included, is kept as a String.
     */
    public void restore(Cursor c) {
        mId = c.getLong(ID_COLUMN_INDEX);
        mFeatureName = c.getString(NAME_COLUMN_INDEX);
        final String strFeatureValue = c.getString(VALUE_COLUMN_INDEX);
        if (BOOLEAN_TRUE.equals(strFeatureValue)) {
            mFeatureValue = Boolean.TRUE;
        } else if (BOOLEAN_FALSE.equals(strFeatureValue)) {
            mFeatureValue = Boolean.FALSE;
        } else {
            mFeatureValue = strFeatureValue;
        }
        mFlags = c.getInt(FLAGS_COLUMN_INDEX);
        mClientKey = c.getString(CLIENT_KEY_COLUMN_INDEX);
    }

    /**
     * Returns an empty map when nothing matches or the query returns a null cursor. When two rows
     * share a feature name, the later row read replaces the earlier one. The finally block closes
     * the cursor even if restore throws.
     */
    public static HashMap<String, Feature> getFeatures(String _clientKey, Context context) {
        final HashMap<String, Feature> featureMap = new HashMap<>();
        final String selection = CLIENT_KEY + " = ?";
        final String[] selectionARgs = {""};
        selectionARgs[0] = _clientKey;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    Feature.CONTENT_URI,
                    Feature.CONTENT_PROJECTION,
                    selection,
                    selectionARgs,
                    null);
            if (c != null && c.moveToFirst()) {
                do {
                    final Feature feature = new Feature();
                    feature.restore(c);
                    featureMap.put(feature.mFeatureName, feature);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();

        }
        return featureMap;
    }

    /**
     * An update selects its row by _id. When enableBackRef is set on an insert, mBackReference
     * becomes the index of this operation in the list, so later operations in the same batch can
     * refer to the new row; for example, an insert added to a list that already holds 2 operations
     * gets index 2. In every other case mBackReference is reset to -1.
     */
    public void addSaveOps(ArrayList<ContentProviderOperation> operations, boolean enableBackRef) {
        final boolean isInsert = !isSaved();
        ContentProviderOperation.Builder builder;

        if (isInsert) {
            builder = ContentProviderOperation.newInsert(CONTENT_URI);
        } else {
            builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                    .withSelection(ID + "= ?", new String[]{Long.toString(mId)});
        }

        operations.add(builder.withValues(toContentValues()).build());

        if (isInsert && (enableBackRef == true)) {
            mBackReference = operations.size() - 1;
        } else {
            mBackReference = DEFAULT_BACK_REFERENCE;
        }

    }

    public boolean isUIFeature() {
        return (mFlags & FLAG_UI_FEATURE) != 0;
    }

    /**
     * Sets or clears only the FLAG_UI_FEATURE bit and leaves the FLAG_WAS_ENABLED bit as it is.
     */
    public void setFlagUiFeature(boolean isUIFeature) {
        if (isUIFeature) {
            mFlags |= FLAG_UI_FEATURE;
        } else {
            mFlags &= ~FLAG_UI_FEATURE;
        }
    }

    public void setWasEnabled(boolean wasEnabled) {
        if (wasEnabled) {
            mFlags |= FLAG_WAS_ENABLED;
        } else {
            mFlags &= ~FLAG_WAS_ENABLED;
        }
    }

    /**
     * Compares id, name, value and flags, but not mClientKey or mBackReference. mFeatureName of
     * this object must be non-null, or the name comparison throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Feature) {
            Feature f = (Feature) o;
            return (mId == f.mId) &&
                    mFeatureName.equals(f.mFeatureName)
                    && Objects.equal(mFeatureValue, f.mFeatureValue)
                    && mFlags == f.mFlags;
        }

        return false;
    }
}
