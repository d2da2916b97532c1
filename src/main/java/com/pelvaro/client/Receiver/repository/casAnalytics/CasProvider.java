/*
 * Exposes one SQLite table, CasEventPayload, through the Android content provider interface, using
 * the single URI that onCreate registers. Insert, query, update and delete each get the shared
 * database helper through getDbHelper, then test the URI against URI_MATCHER and act only on code
 * 1; any other URI is logged and yields null or 0. Query, update and delete accept only a fixed
 * selection that matches rows by TimeStamp, with the value taken from the first argument. Query
 * also accepts an empty selection, which returns every row. onCreate must run first, because until
 * the URI is registered nothing matches.
 */
package com.pelvaro.client.Receiver.repository.casAnalytics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper;
import com.pelvaro.client.Receiver.util.AppLogger;

public class CasProvider extends ContentProvider
{
	/**
	 * Starts empty; onCreate adds the one pattern, the provider's authority with path
	 * CasEventPayload, mapped to code 1, which every operation tests for.
	 */
	public static final UriMatcher URI_MATCHER;
	/**
	 * Reassigned on each operation, to a readable database for query and a writable one otherwise,
	 * so it holds whatever the last call opened.
	 */
	private SQLiteDatabase database;
	private SQLiteOpenHelper dbHelper;
	
	static
	{
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	}
	
	/**
	 * Fetches the helper singleton on first use and caches it in dbHelper, so later calls reuse
	 * the same instance.
	 */
	public SQLiteOpenHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = ReceiverSqliteHelper.getInstance();
		}
		return dbHelper;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int updated = 0;
		// A null selection or a null argument array skips all work and returns 0. An empty
		// argument array throws ArrayIndexOutOfBoundsException, because the first element is read
		// before the URI check.
		if (selection != null && selectionArgs != null) {
			final String timeStamp = selectionArgs[0];
			dbHelper = getDbHelper();
			if (CasProvider.URI_MATCHER.match(uri) == 1) {
				database = dbHelper.getWritableDatabase();
				// Only the exact selection TimeStamp = ?, ignoring case, deletes rows; any other
				// selection on a matching URI returns 0 without logging.
				if (database != null && selection.equalsIgnoreCase("TimeStamp = ?")) {
					updated = this.database.delete("CasEventPayload", "TimeStamp = ?", new String[] { timeStamp });
				}
			}
			else {
				AppLogger.info("CasProvider", "delete not supported for " + uri);
			}
		}
		return updated;
	}
	
	@Override
	public String getType(final Uri uri) {
		AppLogger.info("CasProvider", "getType not implemented");
		return null;
	}
	
	@Override
	public Uri insert(final Uri uri, final ContentValues contentValues) {
		Uri insertedUri = null;
		dbHelper = getDbHelper();
		if (CasProvider.URI_MATCHER.match(uri) == 1) {
			this.database = dbHelper.getWritableDatabase();
			if (this.database != null) {
				// The empty string is passed as the null-column hack. SQLiteDatabase.insert
				// returns -1 on failure, so only a positive row id counts as success.
				final long rowId = this.database.insert("CasEventPayload", "", contentValues);
				if (rowId > 0L) {
					// The returned Uri copies the scheme, authority and path of the request and
					// does not append the new row id.
					insertedUri = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
					AppLogger.warn("CasProvider", "Insert succeeded for row " + insertedUri);
					if (this.getContext() != null && this.getContext().getContentResolver() != null) {
						// Tells observers of the request URI that the table changed, so they can
						// reload.
						this.getContext().getContentResolver().notifyChange(uri, null);
					}
				}
				else {
					AppLogger.info("CasProvider", "Insert failed for " + uri);
				}
			}
		}
		else {
			AppLogger.info("CasProvider", "Insert not supported for " + uri);
		}
		return insertedUri;
	}

	@Override
	public boolean onCreate() {
		try {
			AppLogger.warn("CasProvider", "onCreate of CasProvider");
			// Maps the fixed authority with path CasEventPayload to code 1. URI_MATCHER is static,
			// so each new provider instance adds the same pattern again.
			CasProvider.URI_MATCHER.addURI("com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider", "CasEventPayload", 1);
			return true;
		}
		catch (final Exception e) {
			AppLogger.info("CasProvider", "Failed to create CasProvider, exception: " + e);
			return false;
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] columns, final String selection, final String[] args, final String sortOrder) {
		Cursor cursor = null;
		// Both selection and args must be non-null, so a caller who wants every row still passes
		// an empty selection with a non-null args array.
		if (selection != null && args != null) {
			dbHelper = getDbHelper();
			if (CasProvider.URI_MATCHER.match(uri) == 1) {
				database = dbHelper.getReadableDatabase();
				if (database != null) {
					if ("".equalsIgnoreCase(selection)) {
						final String sqlStatement = String.format("SELECT * FROM %s", "CasEventPayload");
						cursor = this.database.rawQuery(sqlStatement, (String[])null);
					}
					else if ("TimeStamp = ?".equalsIgnoreCase(selection)) {
						// Only the first argument is bound; any further arguments are ignored.
						final String[] timeStamp = { args[0] };
						cursor = this.database.rawQuery("SELECT * FROM CasEventPayload WHERE TimeStamp= ?", timeStamp);
					}
					// A selection other than the two accepted forms leaves cursor null, which ends
					// in the failure log.
					if (cursor != null) {
						AppLogger.verbose("CasProvider", "Query succeeded for " + uri);
					}
					else {
						AppLogger.info("CasProvider", "Query failed for " + uri);
					}
				}
			}
			else {
				AppLogger.info("CasProvider", "Query not supported for " + uri);
			}
		}
		return cursor;
	}

	@Override
	public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] args) {
		int updated = 0;
		// Follows the same rules as delete: selection and args must be non-null, the first
		// argument is the TimeStamp value, and only the exact TimeStamp = ? selection updates
		// rows; any other case returns 0.
		if (selection != null && args != null) {
			final String timeStamp = args[0];
			dbHelper = getDbHelper();
			if (CasProvider.URI_MATCHER.match(uri) == 1) {
				this.database = dbHelper.getWritableDatabase();
				if (this.database != null && selection.equalsIgnoreCase("TimeStamp = ?")) {
					updated = this.database.update("CasEventPayload", contentValues, "TimeStamp = ?", new String[] { timeStamp });
				}
			}
			else {
				AppLogger.info("CasProvider", "update not supported for " + uri);
			}
		}
		return updated;
	}
}
