/*
 * Creates and upgrades the on-device SQLite schema for stores, settings, app lists, gateways, file
 * data and app-management tables, and carries rows out of older table layouts into the current
 * ones. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version
 * is below 14. Both methods issue the same create-if-not-exists statements, so every table exists
 * afterwards. onUpgrade then adds missing columns, moves rows out of the legacy profile, store and
 * settings tables, and applies value fixes gated on the old version. It finishes by rebuilding the
 * settings table through a temporary copy and then trying to add the sslsdk column.
 */
package com.pelvaro.client.Receiver.repository.storage.oldDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for creating and upgrading the database schema.
 */
class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Holds the same string as LEGACY_PROFILES_TABLE, so onUpgrade's drop check and the legacy
	 * migration checks look at the same table.
	 */
	static final String PROFILE_TABLE = "ProfilesTable";
	/**
	 * onUpgrade checks for this table only together with PROFILE_TABLE; when both exist, both are
	 * dropped instead of migrated.
	 */
	static final String FAVORITES_TABLE = "FavoritesTable";

	/**
	 * Legacy table whose rows become UnifiedStoresTable rows when LEGACY_SETTINGS_TABLE is absent,
	 * and whose row at the default-profile position also supplies the migrated settings.
	 */
	private static final String LEGACY_PROFILES_TABLE = "ProfilesTable";
	/**
	 * Legacy store table that is migrated only when LEGACY_SETTINGS_TABLE also exists.
	 */
	private static final String LEGACY_STORES_TABLE = "StoresTable";
	/**
	 * Single-table source of legacy settings; its presence decides which legacy store table
	 * migrateLegacySettingsIntoNewUnifiedSettingsTable returns.
	 */
	private static final String LEGACY_SETTINGS_TABLE = "SettingsTable";
	
	/**
	 * Name of the temporary table that dropObsoleteSettingsColumns uses to hold the retained
	 * settings while UnifiedSettingsTable is dropped and recreated.
	 */
	private static final String SETTINGS_TABLE_TEMP = "UnifiedSettingsTableTemp";
	/**
	 * Has the same column list as UnifiedSettingsTable, so copySettingsToTable can write the same
	 * column names into either table.
	 */
	private static final String CREATE_SETTINGS_TABLE_TEMP = "create temporary table  UnifiedSettingsTableTemp(enableExtendedKeyboard integer, keyboardmap long, sdCardAccessLevel integer, screenOrientation integer, "
			+"sessionResolution integer, keepDisplayOn integer, "
			+"askBeforeExiting integer, audio integer, sslsdk integer, "
			+"clipboardAccess integer, localIME integer, predictiveText integer);";
	/**
	 * Runs in dropObsoleteSettingsColumns' finally block, so the temporary table is removed on
	 * both the success path and the failure path.
	 */
	private static final String DROP_SETTINGS_TABLE_TEMP = "drop table if exists "+SETTINGS_TABLE_TEMP;
	/**
	 * Maps each settings column that survives the rebuild to the getter copySettingsToTable uses;
	 * sslsdk has no entry, so the rebuilt table gets no carried-over value for it.
	 */
	private static final Map<String,Integer> SETTINGS_TO_MOVE_FOWARD_MAP = new HashMap<String, Integer>();
	
	/**
	 * SQLite's catalog table, which isTablePresent scans instead of querying the target table and
	 * catching an error.
	 */
	private static final String MasterDatabaseTableName = "sqlite_master";
	/**
	 * Column of sqlite_master that isTablePresent compares with the searched name.
	 */
	private static final String TableNameColumn = "name";
	
	// WI type column
	public static final String LEGACY_COLUMN_WEB_INTERFACE_TYPE = "webInterfaceType";
	
	// using storefront column
	public static final String LEGACY_COLUMN_USING_STOREFRONT = "DeliveryServiceType";
	
	/**
	 * Type tag in SETTINGS_TO_MOVE_FOWARD_MAP that tells copySettingsToTable to read the column
	 * with getInt.
	 */
	private static final int COLUMN_TYPE_INTEGER = 0;
	/**
	 * Type tag that tells copySettingsToTable to read the column with getLong; only keyboardmap
	 * uses it.
	 */
	private static final int COLUMN_TYPE_LONG = 1;
	
	/**
	 * Preference key read by getDefaultProfileIdForSettingsMigration to pick which legacy profile
	 * row supplies the settings.
	 */
	public static final String SHARED_PREF_DEFAULT_PROFILE_KEY = "DefaultProfileKey";
	
	static
	{
		// The repeated put for enableExtendedKeyboard replaces the same key, so the map ends with
		// 11 entries. HashMap key order is not fixed, but the query and the copy both address
		// columns by name, so order does not matter.
		SETTINGS_TO_MOVE_FOWARD_MAP.put("enableExtendedKeyboard", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("enableExtendedKeyboard", COLUMN_TYPE_INTEGER);
		// keyboardmap is the one LONG entry; it is stored in a column declared as long.
		SETTINGS_TO_MOVE_FOWARD_MAP.put("keyboardmap", COLUMN_TYPE_LONG);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("askBeforeExiting", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("sdCardAccessLevel", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("screenOrientation", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("sessionResolution", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("keepDisplayOn", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("audio", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("clipboardAccess", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("localIME", COLUMN_TYPE_INTEGER);
		SETTINGS_TO_MOVE_FOWARD_MAP.put("predictiveText", COLUMN_TYPE_INTEGER);
	}

	/**
	 * Log tag used by upgradeDbLal.
	 */
	private static final String TAG = "DatabaseHelper";
	/**
	 * File name passed to SQLiteOpenHelper; getCitrixDatabaseName returns the same value.
	 */
	private static final String DATABASE_NAME = "PNAgentDatabase";
	/**
	 * Databases stored at a version below this get sessionResolution set to 1 on every settings
	 * row during upgrade.
	 */
	private static final int DATABASE_SESSION_RESOLUTION_MULTIPLERS_VERSION = 10;
	/**
	 * Databases stored at a version below this get ConfigCompleted set to 1 on every store row
	 * during upgrade; because it equals the current version, any upgrade into 14 applies it.
	 */
	private static final int DATABASE_CONFIG_COMPLETE_VERSION = 14;
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the next open call onUpgrade with the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_CURRENT_VERSION = 14;

	public static int getDatabaseCurrentVersion()	{ return DATABASE_CURRENT_VERSION; }

	public static String getCitrixDatabaseName()	{ return DATABASE_NAME; }

	/**
	 * Kept only so onUpgrade can read default shared preferences during the legacy settings
	 * migration; the static helpers receive it as a parameter.
	 */
	private Context m_context = null;

	public DatabaseHelper(Context context) {
		// No CursorFactory is given, so SQLite's default cursors are used; the helper opens the
		// database lazily when a database is first requested.
		super(context, DATABASE_NAME, null, DATABASE_CURRENT_VERSION);
		
		m_context = context;
	}

	/**
	 * Runs only for a database file that has no schema version yet, so no migration is needed
	 * here. A new column must be added to this statement, to the matching statement in onUpgrade
	 * and to the matching addNewColumnsTo list.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// profileName is unique and not null, so inserting a second store with an existing name
		// fails; _id is the profile ID used by other tables' profile columns.
		db.execSQL("create table if not exists UnifiedStoresTable("
				+ "_id integer primary key,"
				+ "profileName text not null unique, "
				+ "ProfileType integer, "
				+ "userName text, "
				+ "domain text, "
				+ "hostName text, "
				+ "shortcutCookie integer, "
				+ "safeReadApplist integer, "
				+ "cipherpassword blob, "
				+ "passwordIV integer, "
				+ "passwordAllowSave integer, "
				+ "DefaultGatewayId integer, "
				+ "useRSAToken integer, "
				+ "serviceRecordId text, "
				+ "ResourceAddress text, "
				+ "usingSmartCardAuth integer, "
				+ "ConfigCompleted integer"
				+");"
				);

		// Settings table with no key; the migrations treat it as a single-row table, and updates
		// on it use no where clause.
		db.execSQL(
				"create table if not exists UnifiedSettingsTable("
						+"enableExtendedKeyboard integer, "
						+"keyboardmap long, "+"sdCardAccessLevel integer, "
						+"screenOrientation integer, "+"sessionResolution integer, "
						+"keepDisplayOn integer, "+"askBeforeExiting integer, "+"audio integer, "
						+"sslsdk integer, "+"clipboardAccess integer, "+
						"localIME integer, "+"predictiveText integer);"
						);

		// Each app row points to its store through ProfileId; the ds and mam columns are also
		// added one by one in addNewColumnsToApplistTable for older databases.
		db.execSQL("create table if not exists AppListTable("
				+ "_id integer primary key, "
				+ "ProfileId integer, "
				+ "isfolder integer, "
				+ "inName text, "
				+ "fName text, "
				+ "description text, "
				+ "folderPath text, "
				+ "favorite integer, "
				+ "featured integer, "
				+ "mobile integer, "
				+ "unikey integer, "
				+ "icon blob, "
				+ "screenshot blob, "
				+ "sequence integer,"
				+ "isContent integer,"
				+ "contentAddress text,"
				+ "isDsApp text,"
				+ "dsResourceId text,"
				+ "dsImageUrl text,"
				+ "dsLaunchUrl text,"
				+ "dsSubscriptionUrl text,"
				+ "DSSubscriptionStatus text,"
				+ "DsSubscriptionId text,"
				+ "DsSubscriptionIndex text,"
				+ "dsResourceDetailsURL text, "
				+ "resourcetype text, "
				+ "dsMachinePowerOffUrl text, "
				+ "dsClientTypes text, "
				+ "dsKeywords text, "
				+ "dsIsEnabled integer, "
				+ "dsIsWorkFlowEnabled integer, "
				+ "dsIsWorkFlowWithoutClientInteraction integer, "
				+ "dsSubscriptionQuestionUrl text, "
				+ "dsSubscriptionReason text, "
				+ "dsSubscriptionResponseReason text, "
				+ "isSSOEnabled integer,"
				+ "preLaunchServiceURL text,"
				+ "isVPNRequired integer,"
				+ "appIsDesktop integer,"
				+ "isMAMApp integer,"
				+ "appDownloadUrl text,"
				+ "publicStoreUrl text,"
				+ "mampkgId text,"
				+ "mamPackage text, "
				+ "mampolicies text, "
				+ "mdxCertificateHash integer,"
				+ "mdxApplicationType text,"
				+ "fileExtension text"
				+");"
				);
		
		// Gateway rows point back to a store through GatewayProfileID;
		// migrateLegacyStoreTableIntoNewUnifiedStoresTable inserts here for legacy gateway
		// profiles.
		db.execSQL("create table if not exists GatewaysTable("
				+ "GatewayID integer primary key, "
				+ "ProvisioningSource integer, "
				+ "GatewayProfileID integer, "
				+ "GatewayName text, "
				+ "GatewayAuth integer, "
				+ "GatewayEdition integer, "
				+ "GatewayRewriteMode integer, "
				+ "GatewayAddress text"
				+");"
				);
		
		// Beacon rows are tied to a store through BeaconProfileID, in the same way as gateways.
		db.execSQL("create table if not exists BeaconTable("
				+ "BeaconID integer primary key, "
				+ "ProvisioningSource integer, "
				+ "BeaconProfileID integer, "
				+ "BeaconType integer, "
				+ "BeaconAddress text"
				+");"
				);

		// Has its own integer key _deviceMgmtId plus a separate _id column that is not a key.
		db.execSQL("create table if not exists DeviceManagementTable("
				+ "_deviceMgmtId integer primary key,"
				+ "DeviceToken text, "
				+ "DeviceId text, "
				+ "DeviceName text, "
				+ "DeviceType text, "
				+ "DeviceModel text, "
				+ "DeviceOSVersion text, "
				+ "DeviceMobileIdentity text, "
				+ "DeviceManagementEndpointAddress text, "
				+ "PolicyServiceAddress text, "
				+ "STATicketServiceAddress text, "
				+ "KeyManagementServiceAddress text, "
				+ "SharefileTokenServiceAddress text, "
				+ "DeviceState integer, "
				+ "DeviceLastCheckTime integer, "
				+ "_id integer"
				+");"
				);
		
		// The key is the pair (_id, accountId), so one item _id can appear once per account.
		db.execSQL("create table if not exists DataListTable("
				+ "_id text, "
				+ "accountId integer, "
				+ "fileName text, "
				+ "displayName text, "
				+ "filePath text, "
				+ "fileType text, "
				+ "parentId text, "
				+ "grandParentId text, "
				+ "isFavorite integer, "
				+ "isDir integer, "
				+ "mdfive text, "
				+ "creationDate text, "
				+ "fileSize integer, "
				+ "canDownload integer, "
				+ "canUpload integer, "
				+ "fileFlags integer, "
				+ "progenyeditdate text, "
				+ "canView integer, "
				+ "canDelete integer, "
				+ "creatorName text, "
				+ "creatorLName text, "
				+ "creatorFName text, "
				+ "isOwner integer, "
				+ "canManagePermissions integer, "
				+ "fileCount integer, "
				+ "streamId text, " 
				+ "PRIMARY KEY (_id, accountId)"
				+");"
				);
		// Same columns and composite key as DataListTable, so rows can be copied between the two
		// tables column for column.
		db.execSQL("create table if not exists DataSearchTable("
				+ "_id text, "
				+ "accountId integer, "
				+ "fileName text, "
				+ "displayName text, "
				+ "filePath text, "
				+ "fileType text, "
				+ "parentId text, "
				+ "grandParentId text, "
				+ "isFavorite integer, "
				+ "isDir integer, "
				+ "mdfive text, "
				+ "creationDate text, "
				+ "fileSize integer, "
				+ "canDownload integer, "
				+ "canUpload integer, "
				+ "fileFlags integer, "
				+ "progenyeditdate text, "
				+ "canView integer, "
				+ "canDelete integer, "
				+ "creatorName text, "
				+ "creatorLName text, "
				+ "creatorFName text, "
				+ "isOwner integer, "
				+ "canManagePermissions integer, "
				+ "fileCount integer, "
				+ "streamId text, " 
				+ "PRIMARY KEY (_id, accountId)"
				+");"
				);
		// AUTOINCREMENT keeps SQLite from reusing the _id of a deleted account row.
		db.execSQL("create table if not exists DataAccountTable("
				+ "_id integer primary key autoincrement, "
				+ "profileId integer, "
				+ "uname text, "
				+ "passwd blob, "
				+ "passwdIv integer, "
				+ "subdomain text, "
				+ "deviceId text, "
				+ "userId text, "
				+ "encauth text, "

				+ "isSSO integer, "
				+ "authToken text, "
				+ "samlToken blob, "
				+ "samlTokenIv integer, "
				+ "samlTimestamp text, "
				+ "samlTokenExpiry text, "
				+ "ssoAppUrl text, "

				+ "fname text, "
				+ "lname text"

				+ "); "
				);
		// No key, so duplicate device rows are not rejected.
		db.execSQL("create table if not exists DataDeviceTable("
				+ "_id text, "
				+ "uname text, "
				+ "subdomain text"
				+ ");"
				);
		
		///////* APP MGT */////////
		
		db.execSQL("create table if not exists MobileAppManagement("
				+ "appPackageName text primary key, "
				+ "packageID text, "
				+ "profileID integer, "
				+ "policies text, "
				+ "policyTime integer, "
				+ "SignatureHash interger, "
				+ "Signature text, "
				+ "UpdateAvail text, "
				+ "UpdateAvailTime integer,"
				+ "LockedReason integer,"
				+ "LastCheckTime integer,"
				+ "LastAppLaunchTime integer,"
				+ "Secret1 blob,"
				+ "Secret2 blob,"
				+ "GeneralSecret blob,"
				+ "AppState integer,"
				+ "dsResourceId text,"
				+ "fname text, "
						+ "icon  blob, "
						+ "downloadUrl text"
				+");"
				);
		
		// One installer row per package name, since mampkgname is the key.
		db.execSQL("create table if not exists maminstallertable("
				+ "mampkgname text primary key, "
				+ "mamprofileID integer, "
				+ "mamapkPath text, "
				+ "mamTmpFilePath text, "
				+ "maminstallState integer, "
				+ "mamPkgGUID text, "
				+ "dsResourceId text,"
				+ "fname text, "
						+ "icon  blob, "
						+ "downloadUrl text"
				+");"
				);
		
		// No key, so several signatures can be stored for one package name.
		db.execSQL("create table if not exists MobileAppSignatures("
				+ "appPackageName text, "
				+ "SignatureHash integer, "
				+ "Signature text"
				+");"
				);

		// Same layout as MobileAppSignatures, kept as a separate table.
		db.execSQL("create table if not exists MobileInstalledAppSignatures("
				+ "appPackageName text, "
				+ "SignatureHash integer, "
				+ "Signature text"
				+");"
				);
		
		// ProfileId is the key, so each store has at most one cookie row.
		db.execSQL("create table if not exists MobileAppCookies("
				+ "ProfileId integer primary key, "
				+ "NetworkLocation text, "
				+ "NetworkLocationHash integer, "
				+ "StorefrontToken blob, "
				+ "ResourcesToken blob, "
				+ "UsingAG integer, "
				+ "NscAaacCookie blob, "
				+ "UrlRewriter blob, "
				+ "Updated integer, "
				+ "RandomNumber integer, "
				+ "EncryptedRandomNumber integer, "
				+ "OfflineAuth integer"
				+");"
				);
		
		// No key; rows are only distinguished by their contents.
		db.execSQL("create table if not exists MobileAppClipboard("
				+ "ClipText text, "
				+ "ClipData blob, "
				+ "SecurityGroup text, "
				+ "Timestamp integer"
				+")"
				);
		
		// No key, so one profile can have several vault rows.
		db.execSQL("create table if not exists MobileOfflineKeys("
				+ "profileID integer, "
				+ "vaultName text, "
				+ "Secret1 blob, "
				+ "Secret2 blob, "
				+ "GeneralSecret blob"
				+")"
				);
		
	}

	/**
	 * Runs in order: ensure all tables exist, add missing columns, migrate legacy data, apply
	 * fixes gated on version, then rebuild settings. The steps are gated by oldVersion and by
	 * which tables and columns are present; newVersion is not consulted.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Ensure all tables exist
		
		db.execSQL("create table if not exists UnifiedStoresTable("
				+ "_id integer primary key,"
				+ "profileName text not null unique, "
				+ "ProfileType integer, "
				+ "userName text, "
				+ "domain text, "
				+ "hostName text, "
				+ "shortcutCookie integer, "
				+ "safeReadApplist integer, "
				+ "cipherpassword blob, "
				+ "passwordIV integer, "
				+ "passwordAllowSave integer, "
				+ "DefaultGatewayId integer, "
				+ "useRSAToken integer, "
				+ "serviceRecordId text, "
				+ "ResourceAddress text, "
				+ "usingSmartCardAuth integer, "
				+ "ConfigCompleted integer"
				+");"
				);

		// These statements repeat onCreate's. A table missing from an older database is created
		// with the current layout, but a table that already exists keeps its old columns, which is
		// why addNewColumnsToExistingDatabaseTables runs later.
		db.execSQL(
				"create table if not exists UnifiedSettingsTable("
						+"enableExtendedKeyboard integer, "
						+"keyboardmap long, "+"sdCardAccessLevel integer, "
						+"screenOrientation integer, "+"sessionResolution integer, "
						+"keepDisplayOn integer, "+"askBeforeExiting integer, "+"audio integer, "
						+"sslsdk integer, "+"clipboardAccess integer, "+
						"localIME integer, "+"predictiveText integer);"
						);

		db.execSQL("create table if not exists AppListTable("
				+ "_id integer primary key, "
				+ "ProfileId integer, "
				+ "isfolder integer, "
				+ "inName text, "
				+ "fName text, "
				+ "description text, "
				+ "folderPath text, "
				+ "favorite integer, "
				+ "featured integer, "
				+ "mobile integer, "
				+ "unikey integer, "
				+ "icon blob, "
				+ "screenshot blob, "
				+ "sequence integer,"
				+ "isContent integer,"
				+ "contentAddress text,"
				+ "isDsApp text,"
				+ "dsResourceId text,"
				+ "dsImageUrl text,"
				+ "dsLaunchUrl text,"
				+ "dsSubscriptionUrl text,"
				+ "DSSubscriptionStatus text,"
				+ "DsSubscriptionId text,"
				+ "DsSubscriptionIndex text,"
				+ "dsResourceDetailsURL text, "
				+ "resourcetype text, "
				+ "dsMachinePowerOffUrl text, "
				+ "dsClientTypes text, "
				+ "dsKeywords text, "
				+ "dsIsEnabled integer, "
				+ "dsIsWorkFlowEnabled integer, "
				+ "dsIsWorkFlowWithoutClientInteraction integer, "
				+ "dsSubscriptionQuestionUrl text, "
				+ "dsSubscriptionReason text, "
				+ "dsSubscriptionResponseReason text, "
				+ "isSSOEnabled integer,"
				+ "preLaunchServiceURL text,"
				+ "isVPNRequired integer,"
				+ "appIsDesktop integer,"
				+ "isMAMApp integer,"
				+ "appDownloadUrl text,"
				+ "publicStoreUrl text,"
				+ "mampkgId text,"
				+ "mamPackage text, "
				+ "mampolicies text, "
				+ "mdxCertificateHash integer,"
				+ "mdxApplicationType text,"
				+ "fileExtension text"
				+");"
				);
		
		db.execSQL("create table if not exists GatewaysTable("
				+ "GatewayID integer primary key, "
				+ "ProvisioningSource integer, "
				+ "GatewayProfileID integer, "
				+ "GatewayName text, "
				+ "GatewayAuth integer, "
				+ "GatewayEdition integer, "
				+ "GatewayRewriteMode integer, "
				+ "GatewayAddress text"
				+");"
				);
		
		db.execSQL("create table if not exists BeaconTable("
				+ "BeaconID integer primary key, "
				+ "ProvisioningSource integer, "
				+ "BeaconProfileID integer, "
				+ "BeaconType integer, "
				+ "BeaconAddress text"
				+");"
				);

		db.execSQL("create table if not exists DeviceManagementTable("
				+ "_deviceMgmtId integer primary key,"
				+ "DeviceToken text, "
				+ "DeviceId text, "
				+ "DeviceName text, "
				+ "DeviceType text, "
				+ "DeviceModel text, "
				+ "DeviceOSVersion text, "
				+ "DeviceMobileIdentity text, "
				+ "DeviceManagementEndpointAddress text, "
				+ "PolicyServiceAddress text, "
				+ "STATicketServiceAddress text, "
				+ "KeyManagementServiceAddress text, "
				+ "SharefileTokenServiceAddress text, "
				+ "DeviceState integer, "
				+ "DeviceLastCheckTime integer, "
				+ "_id integer"
				+");"
				);
		
		db.execSQL("create table if not exists DataListTable("
				+ "_id text, "
				+ "accountId integer, "
				+ "fileName text, "
				+ "displayName text, "
				+ "filePath text, "
				+ "fileType text, "
				+ "parentId text, "
				+ "grandParentId text, "
				+ "isFavorite integer, "
				+ "isDir integer, "
				+ "mdfive text, "
				+ "creationDate text, "
				+ "fileSize integer, "
				+ "canDownload integer, "
				+ "canUpload integer, "
				+ "fileFlags integer, "
				+ "progenyeditdate text, "
				+ "canView integer, "
				+ "canDelete integer, "
				+ "creatorName text, "
				+ "creatorLName text, "
				+ "creatorFName text, "
				+ "isOwner integer, "
				+ "canManagePermissions integer, "
				+ "fileCount integer, "
				+ "streamId text, " 
				+ "PRIMARY KEY (_id, accountId)"
				+");"
				);
		
		db.execSQL("create table if not exists DataSearchTable("
				+ "_id text, "
				+ "accountId integer, "
				+ "fileName text, "
				+ "displayName text, "
				+ "filePath text, "
				+ "fileType text, "
				+ "parentId text, "
				+ "grandParentId text, "
				+ "isFavorite integer, "
				+ "isDir integer, "
				+ "mdfive text, "
				+ "creationDate text, "
				+ "fileSize integer, "
				+ "canDownload integer, "
				+ "canUpload integer, "
				+ "fileFlags integer, "
				+ "progenyeditdate text, "
				+ "canView integer, "
				+ "canDelete integer, "
				+ "creatorName text, "
				+ "creatorLName text, "
				+ "creatorFName text, "
				+ "isOwner integer, "
				+ "canManagePermissions integer, "
				+ "fileCount integer, "
				+ "streamId text, " 
				+ "PRIMARY KEY (_id, accountId)"
				+");"
				);
		
		db.execSQL("create table if not exists DataAccountTable("
				+ "_id integer primary key autoincrement, "
				+ "profileId integer, "
				+ "uname text, "
				+ "passwd blob, "
				+ "passwdIv integer, "
				+ "subdomain text, "
				+ "deviceId text, "
				+ "userId text, "
				+ "encauth text, "

				+ "isSSO integer, "
				+ "authToken text, "
				+ "samlToken blob, "
				+ "samlTokenIv integer, "
				+ "samlTimestamp text, "
				+ "samlTokenExpiry text, "
				+ "ssoAppUrl text, "

				+ "fname text, "
				+ "lname text"

				+ "); "
				);

		db.execSQL("create table if not exists DataDeviceTable("
				+ "_id text, "
				+ "uname text, "
				+ "subdomain text"
				+ ");"
				);
		
		///////* APP MGT */////////
		
		db.execSQL("create table if not exists MobileAppManagement("
				+ "appPackageName text primary key, "
				+ "packageID text, "
				+ "profileID integer, "
				+ "policies text, "
				+ "policyTime integer, "
				+ "SignatureHash interger, "
				+ "Signature text, "
				+ "UpdateAvail text, "
				+ "UpdateAvailTime integer,"
				+ "LockedReason integer,"
				+ "LastCheckTime integer,"
				+ "LastAppLaunchTime integer,"
				+ "Secret1 blob,"
				+ "Secret2 blob,"
				+ "GeneralSecret blob,"
				+ "AppState integer,"
				+ "dsResourceId text,"
				+ "fname text, "
				+ "icon  blob, "
				+ "downloadUrl text"
				+");"
				);
		
		db.execSQL("create table if not exists maminstallertable("
				+ "mampkgname text primary key, "
				+ "mamprofileID integer, "
				+ "mamapkPath text, "
				+ "mamTmpFilePath text, "
				+ "maminstallState integer, "
				+ "mamPkgGUID text, "
				+ "dsResourceId text,"
				+ "fname text, "
				+ "icon  blob, "
				+ "downloadUrl text"
				+");"
				);
		
		db.execSQL("create table if not exists MobileAppSignatures("
				+ "appPackageName text, "
				+ "SignatureHash integer, "
				+ "Signature text"
				+");"
				);

		db.execSQL("create table if not exists MobileInstalledAppSignatures("
				+ "appPackageName text, "
				+ "SignatureHash integer, "
				+ "Signature text"
				+");"
				);
		
		db.execSQL("create table if not exists MobileAppCookies("
				+ "ProfileId integer primary key, "
				+ "NetworkLocation text, "
				+ "NetworkLocationHash integer, "
				+ "StorefrontToken blob, "
				+ "ResourcesToken blob, "
				+ "UsingAG integer, "
				+ "NscAaacCookie blob, "
				+ "UrlRewriter blob, "
				+ "Updated integer, "
				+ "RandomNumber integer, "
				+ "EncryptedRandomNumber integer, "
				+ "OfflineAuth integer"
				+");"
				);
		
		db.execSQL("create table if not exists MobileAppClipboard("
				+ "ClipText text, "
				+ "ClipData blob, "
				+ "SecurityGroup text, "
				+ "Timestamp integer"
				+")"
				);
		
		db.execSQL("create table if not exists MobileOfflineKeys("
				+ "profileID integer, "
				+ "vaultName text, "
				+ "Secret1 blob, "
				+ "Secret2 blob, "
				+ "GeneralSecret blob"
				+")"
				);
		
		///////* /APP MGT */////////
		
		// when both the profiles and favorites tables are present they are
		// dropped instead of migrating their data
		if(isTablePresent(db, PROFILE_TABLE) && isTablePresent(db, FAVORITES_TABLE))
		{
			// Both tables are dropped without reading them, so any profiles held in them are not
			// carried into UnifiedStoresTable.
			db.execSQL("DROP TABLE IF EXISTS "+ PROFILE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS "+ FAVORITES_TABLE);
		}
		else
		{
			// Column additions run before the migrations, because the inserts and updates below
			// write columns such as useRSAToken and ConfigCompleted that older tables may lack.
			addNewColumnsToExistingDatabaseTables(db);
			// check if any old tables are present
			boolean bProfileMigrationRequired = isProfileMigrationRequired(db);
			String oldProfileTableName = null;
			if(bProfileMigrationRequired)
			{
				// Returns the legacy table whose rows should become stores, or null when neither
				// the legacy settings table nor the legacy profiles table is present.
				oldProfileTableName = migrateLegacySettingsIntoNewUnifiedSettingsTable(m_context, db);
			}
			
			// only migrate data if profile table is present
			if(oldProfileTableName != null)
			{
				// Copies each legacy row with its original _id, so profile IDs held in other
				// tables still match.
				migrateLegacyStoreTableIntoNewUnifiedStoresTable(oldProfileTableName, db);
				// Dropping the source stops a later upgrade from finding it and migrating the same
				// rows a second time.
				db.execSQL("DROP TABLE IF EXISTS "+oldProfileTableName);
			}
			
			// This fix runs only in this branch, so it is skipped when the profiles and favorites
			// tables were dropped above.
			if(isSessionResolutionMigrationRequired(db, oldVersion))
			{
				migrateSessionResolutionSettings(db);
			}
		}
		
		// This runs outside the if/else, so it applies even when the legacy tables were dropped.
		if(isConfigurationCompleteMigrationRequired(db, oldVersion))
		{
			migrateConfigurationComplete(db);
		}
		
		// Runs on every upgrade after the migrations, so settings written above are carried into
		// the rebuilt table.
		dropObsoleteSettingsColumns(db);
		// Comes after the rebuild. The rebuilt table already declares sslsdk, in which case the
		// ALTER fails and the exception is caught inside upgradeDbLal.
		upgradeDbLal(db);
		
	}

	/**
	 * Example: oldVersion 13 gives 13 < 14, so the update runs; an oldVersion of 14 or more does
	 * not.
	 */
	private boolean isConfigurationCompleteMigrationRequired(SQLiteDatabase db, int oldVersion) {
		return oldVersion < DATABASE_CONFIG_COMPLETE_VERSION;
	}
	
	private static boolean isProfileMigrationRequired(SQLiteDatabase db)
	{
		// Because LEGACY_PROFILES_TABLE equals PROFILE_TABLE, this is also true whenever that
		// table survived the drop check in onUpgrade.
		return isTablePresent(db, LEGACY_STORES_TABLE) || isTablePresent(db, LEGACY_PROFILES_TABLE);
	}
	
	private static boolean isSessionResolutionMigrationRequired(SQLiteDatabase db, int oldVersion)
	{
		// Example: oldVersion 9 gives 9 < 10, so every settings row gets sessionResolution 1;
		// oldVersion 10 leaves the rows alone.
		return oldVersion < DATABASE_SESSION_RESOLUTION_MULTIPLERS_VERSION;
	}
	
	private static void migrateConfigurationComplete(SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put("ConfigCompleted", 1);
		// A null where clause updates every row in UnifiedStoresTable, including the rows just
		// migrated.
		db.update("UnifiedStoresTable", values, null, null);
	}
	
	private static void migrateLegacyStoreTableIntoNewUnifiedStoresTable(String oldProfileTableName, SQLiteDatabase db) {
		// Reads every column of the legacy table, so the getColumnIndex lookups below find any
		// column the legacy layout has.
		Cursor oldProfileCursor = db.query(oldProfileTableName, null, null, null, null, null, null);
		// On an empty table, getCount is 0 and the loop body never runs, so the failed move has no
		// effect.
		oldProfileCursor.moveToFirst();
		final int rows = oldProfileCursor.getCount();
		for(int i=0;i<rows;i++)
		{
			String profileName = oldProfileCursor.getString(oldProfileCursor.getColumnIndex("profileName"));
			String userName = oldProfileCursor.getString(oldProfileCursor.getColumnIndex("userName"));
			// When this is 0, the stored ciphertext is dropped (password becomes null), but
			// passwordIV and passwordAllowSave are still copied.
			int iSavePassword = oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("passwordAllowSave"));
			
			byte[] password;
			if(iSavePassword == 0)
			{
				password = null;
			}
			else
			{
				password = oldProfileCursor.getBlob(oldProfileCursor.getColumnIndex("cipherpassword"));
			}
			// The IV value is read whether or not the password was kept.
			int passwordIvType = oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("passwordIV"));
			String domainName = oldProfileCursor.getString(oldProfileCursor.getColumnIndex("domain"));
			String hostAddress = oldProfileCursor.getString(oldProfileCursor.getColumnIndex("hostName"));
			long profileId = oldProfileCursor.getLong(oldProfileCursor.getColumnIndex("_id"));

			// Derives the new profile type from the legacy storefront, web-interface and gateway
			// columns; see getProfileType.
			int profileType = getProfileType(oldProfileCursor);
			
			boolean bUseRSASoftToken = false;
			// useRSAToken may be absent from older legacy layouts; a missing column leaves the
			// flag false instead of reading index -1.
			if(-1 != oldProfileCursor.getColumnIndex("useRSAToken"))
			{
				if(oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("useRSAToken")) == 0)
				{
					bUseRSASoftToken = false;
				}
				else
				{
					bUseRSASoftToken = true;
				}
			}
			
			// agType and agAuth are read for every row but are written out only in the gateway row
			// for type 3.
			int gatewayType = oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("agType"));
			int gatewayAuth = oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("agAuth"));
			
			// Stays -1 for non-gateway profiles and is passed on to initialiseProfileValues
			// unchanged.
			int gatewayId = -1;
			// migrate gateway data into the gateway table for gateway profiles
			if(profileType == 3)
			{
				ContentValues gatewayValues = new ContentValues();
				// The gateway gets an empty name and a rewrite mode of -1, and its address is the
				// legacy host name.
				gatewayValues.put("GatewayName", "");
				gatewayValues.put("GatewayProfileID", profileId);
				gatewayValues.put("GatewayAuth", gatewayAuth);
				gatewayValues.put("GatewayEdition", gatewayType);
				gatewayValues.put("GatewayRewriteMode", -1);
				gatewayValues.put("GatewayAddress", hostAddress);
				// db.insert returns the new row ID, or -1 on failure; the narrowed value becomes
				// the gateway reference for this store.
				gatewayId = (int) db.insert("GatewaysTable", null, gatewayValues);
			}
			// The shared builder from ProfileDatabase supplies the base column values; the puts
			// below override or add the fields that the builder does not take from the legacy row.
			ContentValues values = ProfileDatabase.initialiseProfileValues(profileName, profileType, 
					userName, password, passwordIvType, domainName, hostAddress, gatewayId, bUseRSASoftToken, null, false, false);
			values.put("passwordAllowSave", iSavePassword);
			values.put("safeReadApplist", oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("safeReadApplist")));
			values.put("shortcutCookie", oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("shortcutCookie")));
			// Setting _id explicitly keeps the legacy profile ID, which also matches the
			// GatewayProfileID written above.
			values.put("_id", profileId);
			// UnifiedStoresTable has a unique profileName, so a row whose name is already present
			// is not inserted; insert returns -1 and the loop continues.
			db.insert("UnifiedStoresTable", null, values);
			
			// Moving at the end of the body keeps the cursor in step with the counter i over
			// getCount rows.
			oldProfileCursor.moveToNext();
		}
		oldProfileCursor.close();
	}
	
	/**
	 * Maps legacy flags to a profile type. Examples: DeliveryServiceType 1 gives 2; that column
	 * missing or 0 with webInterfaceType 3 gives 1; both 0 with useAg 1 gives 3; all 0 gives 0.
	 */
	private static int getProfileType(Cursor oldProfileCursor) {
		int profileType = 0;
		boolean bUsingStorefront;
		// A missing storefront column is treated as 0, so older layouts fall through to the
		// web-interface test.
		if(-1 == oldProfileCursor.getColumnIndex(LEGACY_COLUMN_USING_STOREFRONT))
		{
			bUsingStorefront = false;
		}
		else
		{
			if(oldProfileCursor.getInt(oldProfileCursor.getColumnIndex(LEGACY_COLUMN_USING_STOREFRONT)) == 0)
			{
				bUsingStorefront = false;
			}
			else
			{
				bUsingStorefront = true;
			}
		}
		
		// The storefront flag takes priority; the web-interface and useAg columns are not read
		// when it is set.
		if(bUsingStorefront)
		{
			profileType = 2;
		}
		else
		{
			int webInterfaceType;
			// A missing web-interface column counts as 0, which leads to the useAg test.
			if(-1 == oldProfileCursor.getColumnIndex(LEGACY_COLUMN_WEB_INTERFACE_TYPE))
			{
				webInterfaceType = 0;
			}
			else
			{
				webInterfaceType =  oldProfileCursor.getInt(oldProfileCursor.getColumnIndex(LEGACY_COLUMN_WEB_INTERFACE_TYPE));
			}
			
			if(webInterfaceType != 0)
			{
				profileType = 1;
			}
			else
			{
					// Unlike the other flags, useAg is read without an existence check, so the
					// legacy table must have this column.
					if(oldProfileCursor.getInt(oldProfileCursor.getColumnIndex("useAg")) == 0)
					{
						profileType = 0;
					}
					else
					{
						profileType = 3;
					}
			}
		}
		return profileType;
	}

	/**
	 * The return value tells onUpgrade which legacy table to copy into UnifiedStoresTable, pairing
	 * the settings source with its store source.
	 */
	private static String migrateLegacySettingsIntoNewUnifiedSettingsTable(Context context, SQLiteDatabase db) {
		String oldProfileTableName = null;
		// A separate settings table means the stores live in StoresTable, and the settings table
		// is dropped once copied.
		if(isTablePresent(db, LEGACY_SETTINGS_TABLE))
		{
			oldProfileTableName = LEGACY_STORES_TABLE;
			migrateSettingsFromOldSettingsTableToNewSettingsTable(db);
			db.execSQL("DROP TABLE IF EXISTS "+ LEGACY_SETTINGS_TABLE);
		}
		else if(isTablePresent(db, LEGACY_PROFILES_TABLE))
		{
			// Without a separate settings table, the settings are stored per profile, so they are
			// taken from the default profile's row and ProfilesTable is returned as the store
			// source.
			oldProfileTableName = LEGACY_PROFILES_TABLE;
			migrateSettingsFromDefaultProfile(context, db);
		}
		
		return oldProfileTableName;
	}

	private static void migrateSettingsFromOldSettingsTableToNewSettingsTable(
			SQLiteDatabase db) {
		// A query with no selection reads every settings row, but only the first is migrated.
		Cursor oldSettingsCursor = db.query(LEGACY_SETTINGS_TABLE, null, null, null, null, null, null);
		if(oldSettingsCursor != null)
		{
			// An empty legacy settings table leaves UnifiedSettingsTable without a migrated row.
			if(oldSettingsCursor.moveToFirst())
			{
				migrateSettings(db, oldSettingsCursor);
			}
			oldSettingsCursor.close();
		}
	}

	/**
	 * Picks one legacy profile row by position and copies its settings columns into
	 * UnifiedSettingsTable.
	 */
	private static void migrateSettingsFromDefaultProfile(Context context,
			SQLiteDatabase db) {
		Cursor profilesCursor = db.query(LEGACY_PROFILES_TABLE, null, null, null, null, null, null);
		// The ID is a zero-based row position, not a profile _id.
		int defaultProfileId = getDefaultProfileIdForSettingsMigration(context); 
		final int profileCount = profilesCursor.getCount();
		if(profileCount > 0)
		{
			if(profilesCursor.moveToFirst())
			{
				for(int i=0;i<profileCount;i++)
				{
					// Compares the loop position with the default index. Example: preference value
					// 3 gives index 2, so the third row's settings are migrated; an index at or
					// beyond profileCount migrates nothing.
					if(defaultProfileId == i)
					{
						migrateSettings(db, profilesCursor);
					}
					profilesCursor.moveToNext();
				}
			}
		}
		profilesCursor.close();
	}

	/**
	 * Turns the stored preference into a zero-based row position. Examples: missing (-1) gives 0,
	 * 0 gives 0, 1 gives 0, 3 gives 2; other negative values stay negative and match no row.
	 */
	private static int getDefaultProfileIdForSettingsMigration(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultProfileId = preferences.getInt(SHARED_PREF_DEFAULT_PROFILE_KEY, -1);
		if(defaultProfileId == -1)
		{
			// With no stored default, the first profile row supplies the settings.
			defaultProfileId = 0;
		}
		else if(defaultProfileId > 0)
		{
			// Preference values from 1 up are shifted down by one to become a zero-based row
			// position.
			defaultProfileId -= 1;
		}
		return defaultProfileId;
	}

	/**
	 * Each helper compares a table's current columns with the expected list and adds only the
	 * missing ones, so running it again changes nothing.
	 */
	private static void addNewColumnsToExistingDatabaseTables(SQLiteDatabase db) {
		addNewColumnsToStoresTable(db);
		
		addNewColumnsToApplistTable(db);
		
        addNewColumnsToMamTables(db);
	}

	private static void addNewColumnsToStoresTable(SQLiteDatabase db) {
		// The query is used only for its column names; its rows are not read.
		Cursor storeCursor = db.query("UnifiedStoresTable", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, storeCursor, "UnifiedStoresTable", "useRSAToken", "INTEGER");
		addColumnToTableIfNotPresent(db, storeCursor, "UnifiedStoresTable", "serviceRecordId", "TEXT");
		addColumnToTableIfNotPresent(db, storeCursor, "UnifiedStoresTable", "usingSmartCardAuth", "INTEGER");
		addColumnToTableIfNotPresent(db, storeCursor, "UnifiedStoresTable", "ResourceAddress", "TEXT");
		addColumnToTableIfNotPresent(db, storeCursor, "UnifiedStoresTable", "ConfigCompleted", "INTEGER");
		storeCursor.close();
	}
	
	/**
	 * Reuses one variable for several tables, closing each cursor before opening the next query.
	 */
	private static void addNewColumnsToMamTables(SQLiteDatabase db) {
		Cursor mamCursor =  db.query("MobileAppManagement", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "packageID", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "profileID", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "policies", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "policyTime", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "SignatureHash", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "Signature", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "UpdateAvail", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "UpdateAvailTime", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "LockedReason", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "LastCheckTime", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "LastAppLaunchTime", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "Secret1", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "Secret2", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "GeneralSecret", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "AppState", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "dsResourceId", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "fname", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "icon", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppManagement", "downloadUrl", "TEXT");
		mamCursor.close();
		
		// maminstallertable gets a new cursor because a cursor's column names are fixed at query
		// time for one table.
		mamCursor =  db.query("maminstallertable", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "mamprofileID", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "mamapkPath", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "mamTmpFilePath", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "maminstallState", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "mamPkgGUID", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "dsResourceId", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "fname", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "icon", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "maminstallertable", "downloadUrl", "TEXT");
		mamCursor.close();
		
		mamCursor =  db.query("MobileAppSignatures", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppSignatures", "appPackageName", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppSignatures", "SignatureHash", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppSignatures", "Signature", "TEXT");
		mamCursor.close();
		
		mamCursor =  db.query("MobileInstalledAppSignatures", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, mamCursor, "MobileInstalledAppSignatures", "appPackageName", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileInstalledAppSignatures", "SignatureHash", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileInstalledAppSignatures", "Signature", "TEXT");
		mamCursor.close();
		
		mamCursor =  db.query("MobileAppCookies", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "NetworkLocation", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "NetworkLocationHash", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "StorefrontToken", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "ResourcesToken", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "UsingAG", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "NscAaacCookie", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "UrlRewriter", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "Updated", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "RandomNumber", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "EncryptedRandomNumber", "INTEGER");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppCookies", "OfflineAuth", "INTEGER");
		mamCursor.close();
		
		mamCursor =  db.query("MobileAppClipboard", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppClipboard", "ClipText", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppClipboard", "ClipData", "BLOB");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppClipboard", "SecurityGroup", "TEXT");
		addColumnToTableIfNotPresent(db, mamCursor, "MobileAppClipboard", "Timestamp", "INTEGER");
		mamCursor.close();
	}

	/**
	 * Each column listed here must also be in the AppListTable statements in onCreate and
	 * onUpgrade so that new and upgraded databases match.
	 */
	private static void addNewColumnsToApplistTable(SQLiteDatabase db) {
		Cursor appListCursor =  db.query("AppListTable", null, null, null, null, null, null);
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "isContent", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "contentAddress", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "isDsApp", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsResourceId", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsImageUrl", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsLaunchUrl", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsSubscriptionUrl", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "DSSubscriptionStatus", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "DsSubscriptionId", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "DsSubscriptionIndex", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "isSSOEnabled", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "preLaunchServiceURL", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "isVPNRequired", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "fileExtension", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "isMAMApp", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "mamPackage", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "appDownloadUrl", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "publicStoreUrl", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "mampolicies", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "mampkgId", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "mdxCertificateHash", "INTEGER");
        addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "mdxApplicationType", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "appIsDesktop", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsResourceDetailsURL", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "resourcetype", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsMachinePowerOffUrl", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsClientTypes", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsKeywords", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsIsEnabled", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsIsWorkFlowEnabled", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsIsWorkFlowWithoutClientInteraction", "INTEGER");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsSubscriptionQuestionUrl", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsSubscriptionReason", "TEXT");
		addColumnToTableIfNotPresent(db, appListCursor, "AppListTable", "dsSubscriptionResponseReason", "TEXT");
		appListCursor.close();
	}

	/**
	 * The cursor must come from a query on tableName taken before this call; columns added after
	 * that query are not visible in it, so each name should be checked only once per cursor.
	 */
	private static void addColumnToTableIfNotPresent(SQLiteDatabase db, Cursor cursor, String tableName,
			String columnName, String type) {
		// getColumnIndex returns -1 when the name is not among the cursor's columns, which is the
		// only case that triggers the ALTER.
		if(cursor.getColumnIndex(columnName) == -1)
		{
			// ALTER TABLE ADD leaves existing rows with NULL in the new column, because no default
			// is given.
			db.execSQL("ALTER TABLE "+tableName+" ADD "+columnName+" "+type);
		}
	}
	
	/**
	 * Scans the names of all tables in sqlite_master and stops at the first exact match;
	 * String.equals makes the comparison case-sensitive.
	 */
	private static boolean isTablePresent(SQLiteDatabase db, String searchTable)
	{
		boolean bFound = false;
		// Fetches every table name and filters in Java instead of binding the searched name into
		// the SQL.
		Cursor c = db.rawQuery("select "+TableNameColumn+" from "+MasterDatabaseTableName+
		" where type = 'table'",null);

		int tables = c.getCount();
		// With no tables, getCount is 0 and the loop is skipped, so the result is false.
		c.moveToFirst();
		for(int i = 0;i< tables;i++)
		{
			String tableName = c.getString(c.getColumnIndex(TableNameColumn));
			if(searchTable.equals(tableName))
			{
				bFound = true;
				break;
			}
			else
			{
				// The cursor advances only on a miss; on a hit the loop breaks with the cursor
				// still on the matching row.
				c.moveToNext();
			}
		}
		c.close();
		return bFound;
	}
	
	/**
	 * Copies the current row of the cursor, whether from the legacy settings table or a legacy
	 * profile row, into a new UnifiedSettingsTable row; the source must have each of these
	 * columns.
	 */
	private static void migrateSettings(SQLiteDatabase db, Cursor oldSettingsCursor)
	{
		ContentValues settingsValues;
		settingsValues = new ContentValues();

        settingsValues.put("enableExtendedKeyboard",
                oldSettingsCursor.getInt(oldSettingsCursor
                                .getColumnIndex("enableExtendedKeyboard")));
        settingsValues.put("keyboardmap",
                oldSettingsCursor.getLong(oldSettingsCursor.getColumnIndex("keyboardmap")));
        settingsValues.put("sdCardAccessLevel",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("sdCardAccessLevel")));
        settingsValues.put("screenOrientation",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("screenOrientation")));
        settingsValues.put("sessionResolution",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("sessionResolution")));
        settingsValues.put("keepDisplayOn",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("keepDisplayOn")));
        settingsValues.put("askBeforeExiting",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("askBeforeExiting")));
        settingsValues.put("audio",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("audio")));
        settingsValues.put("clipboardAccess",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("clipboardAccess")));
        settingsValues.put("localIME",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("localIME")));
        settingsValues.put("predictiveText",
                oldSettingsCursor.getInt(oldSettingsCursor.getColumnIndex("predictiveText")));
        
        // Appends a row and does not clear existing rows, so the settings table can hold more than
        // one row after migration.
        db.insert("UnifiedSettingsTable", null, settingsValues);
	}
	
	private static void migrateSessionResolutionSettings(SQLiteDatabase db)
	{
		ContentValues settingsValues = new ContentValues();
		settingsValues.put("sessionResolution", 1);
		// Sets the value on every settings row, because no where clause is given.
		db.update("UnifiedSettingsTable", settingsValues, null, null);
	}
	
	/**
	 * Rebuilds UnifiedSettingsTable with only the mapped columns inside a transaction. If any step
	 * throws SQLiteException, setTransactionSuccessful is skipped and the work done inside the
	 * transaction is rolled back.
	 */
	private static void dropObsoleteSettingsColumns(SQLiteDatabase db)
	{
		Cursor oldTableCursor = null;
		try
		{
			// The transaction groups the temporary copy, the drop and the recreate, so a failure
			// partway leaves the old settings table in place.
			db.beginTransaction();
			db.execSQL(CREATE_SETTINGS_TABLE_TEMP);
			// copy the retained settings to a temporary table, recreate the settings table and copy them back
			oldTableCursor = db.query("UnifiedSettingsTable", SETTINGS_TO_MOVE_FOWARD_MAP.keySet().toArray(new String[0]), null, null, null, null, null);
			// When the settings table is empty, nothing is copied or dropped and the existing
			// table is kept as it is.
			if(oldTableCursor.moveToFirst())
			{
				// copySettingsToTable copies only the cursor's current row, so only the first
				// settings row reaches the temporary table.
				copySettingsToTable(db, oldTableCursor, SETTINGS_TABLE_TEMP, SETTINGS_TO_MOVE_FOWARD_MAP);
				
				// Dropping and recreating is how columns outside the recreate statement are
				// removed from the table.
				db.execSQL("drop table if exists UnifiedSettingsTable");
				
				// The recreated table declares sslsdk, but the map has no entry for it, so the
				// copied-back row leaves sslsdk NULL.
				db.execSQL("create table if not exists UnifiedSettingsTable(enableExtendedKeyboard integer, keyboardmap long, sdCardAccessLevel integer, screenOrientation integer, sessionResolution integer, keepDisplayOn integer, askBeforeExiting integer, audio integer, sslsdk integer, clipboardAccess integer, localIME integer, predictiveText integer);");
				
				// Reads back with the same key set, so each mapped column exists in both tables.
				Cursor newTableCursor = db.query(SETTINGS_TABLE_TEMP, SETTINGS_TO_MOVE_FOWARD_MAP.keySet().toArray(new String[0]), null, null, null, null, null);
				if(newTableCursor.moveToFirst())
				{
					copySettingsToTable(db, newTableCursor, "UnifiedSettingsTable", SETTINGS_TO_MOVE_FOWARD_MAP);
				}
				newTableCursor.close();
			}
			oldTableCursor.close();
			// Reached only if every statement above succeeded; without it, endTransaction rolls
			// the work back.
			db.setTransactionSuccessful();
		} 
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs inside the still-open transaction, before endTransaction commits or rolls back.
			db.execSQL(DROP_SETTINGS_TABLE_TEMP);
			db.endTransaction();
		}
		
	}
	/**
	 * Tries to add sslsdk with a default of 2. This succeeds only when the settings table lacks
	 * the column; otherwise the SQLiteException is caught and printed and the table is left
	 * unchanged.
	 */
	private static void upgradeDbLal(SQLiteDatabase db)
	{
		try
		{
            Log.i(TAG, "Adding sslsdk");
            // With a DEFAULT clause, existing rows read 2 for the new column instead of NULL.
            db.execSQL("ALTER TABLE UnifiedSettingsTable ADD COLUMN "
                            + "sslsdk INTEGER DEFAULT 2");
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one ContentValues from the cursor's current row, reading each mapped column with
	 * getInt or getLong by its type tag, and inserts it into the destination table.
	 */
	private static void copySettingsToTable(SQLiteDatabase db, Cursor source, String destinationTable, Map<String,Integer> columnMap)
	{
		// Sizing by the map avoids rehashing, since each map entry adds at most one value.
		ContentValues values = new ContentValues(columnMap.size());
		int columnType ;
		for(Map.Entry<String, Integer> entry : columnMap.entrySet())
		{
			String columnName = entry.getKey();
			columnType = entry.getValue();
			// A type tag other than the two known ones is skipped, so that column is left out of
			// the insert.
			switch (columnType) {
			case COLUMN_TYPE_INTEGER:
				int intValue = source.getInt(source.getColumnIndex(columnName));
				values.put(columnName, intValue);
				break;
			case COLUMN_TYPE_LONG:
				long longValue = source.getLong(source.getColumnIndex(columnName));
				values.put(columnName, longValue);
				break;

			default:
				break;
			}
		}
		// A single insert per call, so callers that want more rows must move the cursor and call
		// again.
		db.insert(destinationTable, null, values);
	}
}
