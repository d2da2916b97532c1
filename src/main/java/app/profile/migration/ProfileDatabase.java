/*
 * Reference-counted singleton around the old profile SQLite database, opened through
 * DatabaseHelper. It provides queries on the stores, gateways, beacons and favorites tables and a
 * builder for profile row values. Each getInstance call should be paired with one release: the
 * first call opens the writable database, and the release that brings the count to zero closes it
 * and clears the instance. Each query method returns a cursor that the caller closes.
 */
package app.profile.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.profilemanager.HDXProfileDatabase;

public class ProfileDatabase  extends HDXProfileDatabase {

	private static ProfileDatabase instance = null;

	/**
	 * Number of getInstance calls not yet matched by a release.
	 */
	private static int refCount = 0;

	private static DatabaseHelper openHelper;
	private SQLiteDatabase database;

	/**
	 * Set again on every open from the tablet layout check on the given context.
	 */
	static boolean isDeviceEnabled = false;

    /**
     * Closes the helper, then the database handle; both exist only between the first getInstance
     * and the last release.
     */
    private void closeResources() {
		openHelper.close();
		database.close();
	}

	/**
	 * The RSA and smart-card flags are stored as 1 or 0, every call draws a new random
	 * shortcutCookie, and safeReadApplist and passwordAllowSave always start at 0 and false.
	 */
	public static ContentValues createProfileValues(final String profileName, final int profileType,final String username, final byte cipherpassword[],
												 final int passwordIV, final String domain, final String urlAddress, final int defaultGatewayId, final boolean useRSAToken,
												 final String serviceRecordId, final boolean usingSmartCardAuth, final boolean configCompleted)
	{
		ContentValues initialValues = new ContentValues();

		initialValues.put("profileName", profileName);
		initialValues.put("ProfileType", profileType);
		initialValues.put("userName", username);
		initialValues.put("domain", domain);
		initialValues.put("hostName", urlAddress);
		initialValues.put("useRSAToken", useRSAToken ? 1 : 0);
		initialValues.put("DefaultGatewayId", defaultGatewayId);
		initialValues.put("serviceRecordId", serviceRecordId);
		initialValues.put("usingSmartCardAuth", usingSmartCardAuth ? 1 : 0);
		initialValues.put("ConfigCompleted", !configCompleted);
		initialValues.put("shortcutCookie", AndroidUtil.randomInt());
		initialValues.put("safeReadApplist", 0);
		initialValues.put("cipherpassword", cipherpassword);
		initialValues.put("passwordAllowSave", false);
		initialValues.put("passwordIV", passwordIV);

		return initialValues;
	}

	/**
	 * refCount grows on every call, including when the instance already exists. An SQLException
	 * during open is logged, not thrown.
	 */
	public static synchronized ProfileDatabase getInstance(Context context) {
		if (null == instance) {
			try {
			    instance = new ProfileDatabase();
			    instance = instance.open(context);
  		    }
			catch (SQLException e) {
				AppLogger.info("ProfileDatabase", AppLogger.stackTraceOf(e));
			}
		}
		refCount++;
		return instance;
	}
	
	private ProfileDatabase open(Context context) {
		
		isDeviceEnabled = AndroidUtil.isTabletLayout1024(context);	

		openHelper = new DatabaseHelper(context);
		database = openHelper.getWritableDatabase();
		
		return this;		
	}

	public static synchronized void release(ProfileDatabase profileDb)  {
		if (null == instance || null == profileDb) {
			return;
		}
		// The count is decremented before the test, so the last of n release calls closes the
		// resources. A null argument, or no live instance, leaves the count unchanged.
		if (--refCount == 0) {
			instance.closeResources();
			instance = null;
		}
	}
		
	/** 
	 *  Beacon functions
	 */
	
	public Cursor queryBeacons(int profileId) {
		// beacons belonging to the given profile
		StringBuilder beaconSelection = new StringBuilder("BeaconProfileID").append(" = ?");
		// The profile id is passed as a bound argument, not concatenated into the selection.
		String[] profileIdArgs = new String[] { Integer.toString(profileId) };
		   
		return database.query("BeaconTable", null, beaconSelection.toString(),
				profileIdArgs, null, null, null);
	}

	/**
	 * Returns all favorites of every profile
	 */
	public Cursor queryAllFavorites() {
		return queryFavorites(null);
	}

	/**
	 * Returns the given columns of all favorites, sorted by app name
	 */
	public Cursor queryFavorites(final String[] columns) {
		// Rows whose favorite value is "0" are left out, and the rest are ordered by fName
		// ignoring case; a null columns array returns every column.
		StringBuilder beaconSelection = new StringBuilder("favorite").append(" != ?");
		final String[] favFavArgs = new String[] { "0" };
		return database.query("AppListTable", columns, beaconSelection.toString(), favFavArgs,
				null, null, "fName COLLATE NOCASE");
	}

	/**
	 * queries the store table for all stores and sorts on profile name
	 * @return cursor
	 */
	public Cursor queryUnifiedStores() {
		// Returns every column with no filter, ordered by profile name ascending.
		return database.query("UnifiedStoresTable", null, null, null, null, null, "profileName ASC");
	}

	/**
	 * queries the gateways belonging to the given profile id
	 * @return cursor
	 */
	public Cursor queryGateways(int storeId) {
	 	// The value is matched against GatewayProfileID; readStore passes the profile row's _id
	 	// here.
	 	StringBuilder gatewaySelection = new StringBuilder("GatewayProfileID").append(" = ?");
		String[] profileIdArgs = new String[] { Integer.toString(storeId) };
		return database.query("GatewaysTable", null, gatewaySelection.toString(), profileIdArgs, null, null, null);
	}
}
