/*
 * Supplies search suggestions for applications stored in the profile database. Only the suggestion
 * query URI is matched. query reads the typed text from selectionArgs, fetches matching
 * applications and copies each one into a MatrixCursor row. Each row holds the application name,
 * the name of its profile, and its id twice: once as the row id and once as intent data. Insert,
 * update and delete throw, so the provider is read-only.
 */
package com.pelvaro.client.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelvaro.client.profilemanager.ProfileDatabase;

public class ReceiverSearchProvider extends ContentProvider {

	private ProfileDatabase m_database;

	public static final String[] PROFILE_SEARCH_COLUMNS = { "profileName" };

	private static final String[] APPLIST_SEARCH_COLUMNS = { "_id", "fName", "favorite", "ProfileId"

	};

	/**
	 * query adds row values in exactly this order, so reordering these columns requires reordering
	 * rowObject as well.
	 */
	private static final String[] COLUMN_NAMES = { SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
			BaseColumns._ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA

	};

	private static final String AUTHORITY = "com.pelvaro.Receiver.search";

	private static final int SEARCH_SUGGEST = 2;

	private static UriMatcher m_uriMatcher;

	static {
		m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		m_uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		switch (m_uriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		m_database = ProfileDatabase.obtainProfileDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(COLUMN_NAMES);
		if (SEARCH_SUGGEST == m_uriMatcher.match(uri)) {
			// A missing limit parameter is passed on as 0.
			String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);

			if (selectionArgs == null) {
				throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
			}
			// Only the first selection argument is used, trimmed of surrounding whitespace; a null
			// argument is passed through unchanged.
			String searchString = selectionArgs[0];
			if (searchString != null) {
				searchString = searchString.trim();
			}
			Cursor appsCursor = m_database.getAllMatchingApplications(searchString, APPLIST_SEARCH_COLUMNS, limit != null ? Integer.parseInt(limit) : 0);

			int appCount = appsCursor.getCount();
			if (appCount > 0 && appsCursor.moveToFirst()) {
				int idColumnIndex = appsCursor.getColumnIndex("_id");
				int fNameColumnIndex = appsCursor.getColumnIndex("fName");
				int profileIdColumnIndex = appsCursor.getColumnIndex("ProfileId");
				// Each row needs its own profile lookup for the store name, e.g. an application
				// with _id 42, fName "Mail" and ProfileId 7 whose profile is named "Office" yields
				// the row {"Mail", "Office", 42, 42}.
				for (int i = 0; i < appCount; ++i) {

					long id = appsCursor.getInt(idColumnIndex);
					String fName = appsCursor.getString(fNameColumnIndex);
					String storeName = getStoreNameForProfileId(appsCursor.getInt(profileIdColumnIndex));

					Object[] rowObject = { fName, storeName, id, id };
					c.addRow(rowObject);
					appsCursor.moveToNext();
				}
			}
			appsCursor.close();
		}
		// For an unmatched URI the returned cursor is empty but still has the suggestion columns.
		c.moveToFirst();
		return c;
	}

	/**
	 * Returns null when no profile row matches the id.
	 */
	private String getStoreNameForProfileId(int profileId) {

		String name = null;

		Cursor c = m_database.getProfileWithColumns(profileId, PROFILE_SEARCH_COLUMNS);

		if (c.moveToFirst()) {

			name = c.getString(c.getColumnIndex("profileName"));
		}

		c.close();

		return name;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
