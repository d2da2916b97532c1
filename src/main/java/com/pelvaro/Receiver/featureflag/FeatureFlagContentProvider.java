/*
 * A content provider over the Feature table, whose helper onCreate builds, so every other method
 * needs onCreate to have run first. Query, insert and update use the caller's selection on the
 * whole table whatever the uri. Only delete reads the uri match to narrow to one row.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the Feature table of FeatureDB.db: "feature" for the table, "feature/#" for one row.
 */
public class FeatureFlagContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.pelvaro.Receiver.featureflag.FeatureFlagContentProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final int FEATURES = 1;
    private static final int FEATURE_ID = 2;
    /**
     * NO_MATCH is what match returns for a uri that fits neither pattern, so delete then keeps the
     * caller's own selection.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "feature", FEATURES);
        URI_MATCHER.addURI(AUTHORITY, "feature/#", FEATURE_ID);
    }

    private FeatureFlagDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new FeatureFlagDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(Feature.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(Feature.TABLE_NAME, null, values);
        // SQLiteDatabase.insert gives -1 on failure, which becomes a null uri. Id 7 becomes
        // Feature.CONTENT_URI with "/7" appended.
        return id < 0 ? null : ContentUris.withAppendedId(Feature.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(Feature.TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) == FEATURE_ID) {
            // For "feature/12" any selection the caller passed is replaced, and "12" is bound as
            // an argument rather than joined into the SQL.
            selection = Feature.ID + " = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return dbHelper.getWritableDatabase().delete(Feature.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
