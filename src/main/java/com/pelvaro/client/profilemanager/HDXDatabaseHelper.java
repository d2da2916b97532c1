/*
 * Creates and upgrades the app's local SQLite database through the platform's SQLiteOpenHelper. On
 * first open, onCreate builds every table with if-not-exists statements. When the stored version
 * is below 13, onUpgrade runs those same creates, drops ProfilesTable and FavoritesTable when both
 * are present, rebuilds UnifiedSettingsTable, and then tries to add an sslsdk column. The rebuild
 * goes through a temporary table: the first settings row is copied out column by column, guided by
 * a static name-to-type map, then the real table is dropped and recreated and the row is copied
 * back. The static helpers share only that map and the SQL constants, and each takes the open
 * database from onUpgrade.
 */
package com.pelvaro.client.profilemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform base class opens the database file on demand. It calls onCreate when no schema
 * exists yet, and onUpgrade when the stored schema version is lower than DATABASE_CURRENT_VERSION.
 */
class HDXDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Type tags stored as the values of SETTINGS_TO_MOVE_FOWARD_MAP. copySettingsToTable switches
     * on them to choose Cursor.getInt or Cursor.getLong for each column.
     */
    private static final int COLUMN_TYPE_INTEGER = 0;
    /**
     * Used only for keyboardmap, the one column copied as a 64-bit value. A stored 5000000000
     * survives the copy through getLong, whereas an int tops out at 2147483647.
     */
    private static final int COLUMN_TYPE_LONG = 1;

    /**
     * Name of the scratch table that holds the settings row while UnifiedSettingsTable is dropped
     * and recreated.
     */
    private static final String SETTINGS_TABLE_TEMP =
        "UnifiedSettingsTableTemp";

    /**
     * Declared temporary, so SQLite keeps it in the connection's temp schema and it vanishes when
     * the connection closes. Its column list mirrors UnifiedSettingsTable. The declared type long
     * matches none of SQLite's affinity keywords, so it gets NUMERIC affinity, which still stores
     * whole numbers as integers.
     */
    private static final String CREATE_SETTINGS_TABLE_TEMP =
        "create temporary table  " +
            SETTINGS_TABLE_TEMP +
            "(" +
            "enableExtendedKeyboard integer, " +
            "keyboardmap long, " +
            "sdCardAccessLevel integer, " +
            "screenOrientation integer, " +
            "sessionResolution integer, " +
            "keepDisplayOn integer, " +
            "askBeforeExiting integer, " +
            "audio integer, " +
            "sslsdk integer, " +
            "clipboardAccess integer, " +
            "localIME integer, " +
            "predictiveText integer" +
            ");";

    /**
     * Executed in the finally block of dropObsoleteSettingsColumns. The if-exists clause keeps it
     * harmless when the temporary table was never created.
     */
    private static final String DROP_SETTINGS_TABLE_TEMP =
        "drop table if exists " + SETTINGS_TABLE_TEMP;

    /**
     * Looked up by isTablePresent during onUpgrade. The drop statements there spell this name and
     * PROFILE_TABLE literally, so renaming a table means changing both places.
     */
    static final String FAVORITES_TABLE = "FavoritesTable";

    static final String PROFILE_TABLE = "ProfilesTable";
    /**
     * Log tag used by upgradeDbLal.
     */
    private static final String TAG = "DatabaseHelper";
    /**
     * File name handed to SQLiteOpenHelper. A different name would open a separate file, which
     * would then go through onCreate rather than onUpgrade.
     */
    private static final String DATABASE_NAME = "PNAgentDatabase";
    /**
     * Raising this number makes the platform call onUpgrade on devices whose stored version is
     * lower. onUpgrade ignores both version arguments, so every upgrade runs the same steps
     * whatever version it starts from.
     */
    private static final int DATABASE_CURRENT_VERSION = 13;
    /**
     * Maps each settings column carried across the rebuild to its type tag. Its key set both
     * chooses the columns queried and drives the copy loop. sslsdk is not a key, so its value is
     * never carried over.
     */
    private static final Map<String, Integer> SETTINGS_TO_MOVE_FOWARD_MAP;
    private static final String MasterDatabaseTableName = "sqlite_master";
    /**
     * Column of sqlite_master read by isTablePresent for each table name.
     */
    private static final String TableNameColumn = "name";
    private Context m_context;

    static {
        // HashMap iteration order is unspecified, which does no harm here: the query projection
        // and the copy loop each find columns by name, never by position. The finished map holds
        // 11 keys.
        Map<String, Integer> settingsMap = new HashMap<String, Integer>();
        settingsMap.put("enableExtendedKeyboard", COLUMN_TYPE_INTEGER);
        settingsMap.put("enableExtendedKeyboard", COLUMN_TYPE_INTEGER);
        settingsMap.put("keyboardmap", COLUMN_TYPE_LONG);
        settingsMap.put("askBeforeExiting", COLUMN_TYPE_INTEGER);
        settingsMap.put("sdCardAccessLevel", COLUMN_TYPE_INTEGER);
        settingsMap.put("screenOrientation", COLUMN_TYPE_INTEGER);
        settingsMap.put("sessionResolution", COLUMN_TYPE_INTEGER);
        settingsMap.put("keepDisplayOn", COLUMN_TYPE_INTEGER);
        settingsMap.put("audio", COLUMN_TYPE_INTEGER);
        settingsMap.put("clipboardAccess", COLUMN_TYPE_INTEGER);
        settingsMap.put("localIME", COLUMN_TYPE_INTEGER);
        settingsMap.put("predictiveText", COLUMN_TYPE_INTEGER);
        SETTINGS_TO_MOVE_FOWARD_MAP = settingsMap;
    }

    /**
     * Passes a null cursor factory, so the platform's default cursors are used. Nothing is opened
     * here; the file is opened by the first getReadableDatabase or getWritableDatabase call.
     */
    public HDXDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_CURRENT_VERSION);
        m_context = context;
    }

    /**
     * Runs only when the database has no schema yet and builds all 17 tables. Because onUpgrade
     * repeats these statements, a column added to a table here must also be added there. Otherwise
     * a device that already has the table skips the create and never gets the column.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // create profile schema
        db.execSQL(
            "create table if not exists UnifiedStoresTable("
                + "_id integer primary key,"
                + "profileName text not null unique, "
                + "ProfileType integer, "
                + "userName text, "
                + "domain text, " + "hostName text, "
                + "shortcutCookie integer, "
                + "safeReadApplist integer, "
                + "cipherpassword blob, "
                + "passwordIV integer, "
                + "passwordAllowSave integer, "
                + "DefaultGatewayId integer, "
                + "useRSAToken integer, "
                + "serviceRecordId text, "
                + "ResourceAddress text, "
                + "usingSmartCardAuth integer"
                +
                ");");

        // create settings table

        db.execSQL(
            "create table if not exists UnifiedSettingsTable("
                + "enableExtendedKeyboard integer, "
                + "keyboardmap long, "
                + "sdCardAccessLevel integer, "
                + "screenOrientation integer, "
                + "sessionResolution integer, "
                + "keepDisplayOn integer, "
                + "askBeforeExiting integer, "
                + "audio integer, "
                + "sslsdk integer, "
                + "clipboardAccess integer, "
                + "localIME integer, "
                + "predictiveText integer"
                +
                ");");

        // create table to cache app list

        db.execSQL(
            "create table if not exists AppListTable(_id integer primary key, ProfileId integer, isfolder integer, inName text, "
                + "fName text, description text, folderPath text, favorite integer, featured integer, mobile integer, "
                + "unikey integer, icon blob, screenshot blob, sequence integer,isContent integer,contentAddress text,isDsApp text,"
                + "dsResourceId text,dsImageUrl text,dsLaunchUrl text,dsSubscriptionUrl text,DSSubscriptionStatus text,"
                + "DsSubscriptionId text,DsSubscriptionIndex text,dsResourceDetailsURL text,"
                + " resourcetype text, dsMachinePowerOffUrl text, dsClientTypes text, dsKeywords text, "
                + "dsIsEnabled integer, dsIsWorkFlowEnabled integer, dsIsWorkFlowWithoutClientInteraction integer, "
                + "dsSubscriptionQuestionUrl text, dsSubscriptionReason text, dsSubscriptionResponseReason text, "
                + "isSSOEnabled integer,preLaunchServiceURL text,isVPNRequired integer,"
                + "appIsDesktop integer,isMAMApp integer,appDownloadUrl text,publicStoreUrl text,mampkgId text,mamPackage text, "
                + "mampolicies text, mdxCertificateHash integer,mdxApplicationType text,fileExtension text"
                + ");"
        );

        // create gateways schema
        db.execSQL(
            "create table if not exists GatewaysTable("
                + "GatewayID integer primary key, "
                + "ProvisioningSource integer, "
                + "GatewayProfileID integer, "
                + "GatewayName text, "
                + "GatewayAuth integer, "
                + "GatewayEdition integer, "
                + "GatewayRewriteMode integer, "
                + "GatewayAddress text"
                + ");"
        );

        // create beacon schema
        db.execSQL(
            "create table if not exists BeaconTable("
                + "BeaconID integer primary key, "
                + "ProvisioningSource integer, "
                + "BeaconProfileID integer, "
                + "BeaconType integer, "
                + "BeaconAddress text"
                + ");"
        );

        // create table for device management data
        db.execSQL(
            "create table if not exists DeviceManagementTable("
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
                + ");"
        );


        // create table to cache browse data index
        db.execSQL(
            "create table if not exists DataListTable("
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
                + ");"
        );

        // Same columns and composite key as DataListTable. The key (_id, accountId) lets one _id
        // appear once per account, and a second insert of the same pair conflicts.
        db.execSQL(
            "create table if not exists DataSearchTable("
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
                + ");"
        );

        // create table for data accounts
        db.execSQL(
            "create table if not exists DataAccountTable("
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

        // Declares no primary key or unique constraint, so identical rows can be inserted more
        // than once.
        db.execSQL(
            "create table if not exists DataDeviceTable("
                + "_id text, "
                + "uname text, "
                + "subdomain text"
                + ");"
        );

        // create table for mam apps.
        db.execSQL(
            "create table if not exists MobileAppManagement("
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
                + ");"
        );

        // Keyed by mampkgname, so the table holds at most one installer row per package name.
        db.execSQL(
            "create table if not exists maminstallertable("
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
                + ");"
        );

        // Has no key, so one package can have several signature rows and exact repeats are not
        // rejected.
        db.execSQL(
            "create table if not exists MobileAppSignatures("
                + "appPackageName text, SignatureHash integer, Signature text"
                + ");"
        );

        // Same three columns as MobileAppSignatures and likewise unkeyed.
        db.execSQL(
            "create table if not exists MobileInstalledAppSignatures("
                + "appPackageName text, SignatureHash integer, Signature text"
                + ");"
        );
        // ProfileId is an integer primary key and so doubles as the rowid, limiting the table to
        // one row per profile.
        db.execSQL(
            "create table if not exists MobileAppCookies("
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
                + ");"
        );

        // create table for clipboard data
        db.execSQL(
            "create table if not exists MobileAppClipboard("
                + "ClipText text, "
                + "ClipData blob, "
                + "SecurityGroup text, "
                + "Timestamp integer"
                + ")"
        );

        // create table for storing offline key data
        db.execSQL(
            "create table if not exists MobileOfflineKeys("
                + "profileID integer, "
                + "vaultName text, "
                + "Secret1 blob, "
                + "Secret2 blob, "
                + "GeneralSecret blob"
                + ")"
        );

    }

    /**
     * Receives the stored and target versions but consults neither. Every step therefore has to be
     * safe to run against any earlier schema. The creates below add only missing tables and leave
     * existing ones untouched, so a new column on an existing table needs its own ALTER, as
     * upgradeDbLal does for sslsdk.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // create profile schema
        db.execSQL(
            "create table if not exists UnifiedStoresTable("
                + "_id integer primary key,"
                + "profileName text not null unique, "
                + "ProfileType integer, "
                + "userName text, "
                + "domain text, " + "hostName text, "
                + "shortcutCookie integer, "
                + "safeReadApplist integer, "
                + "cipherpassword blob, "
                + "passwordIV integer, "
                + "passwordAllowSave integer, "
                + "DefaultGatewayId integer, "
                + "useRSAToken integer, "
                + "serviceRecordId text, "
                + "ResourceAddress text, "
                + "usingSmartCardAuth integer"
                +
                ");");

        // create settings table

        db.execSQL(
            "create table if not exists UnifiedSettingsTable("
                + "enableExtendedKeyboard integer, "
                + "keyboardmap long, "
                + "sdCardAccessLevel integer, "
                + "screenOrientation integer, "
                + "sessionResolution integer, "
                + "keepDisplayOn integer, "
                + "askBeforeExiting integer, "
                + "audio integer, "
                + "sslsdk integer, "
                + "clipboardAccess integer, "
                + "localIME integer, "
                + "predictiveText integer"
                +
                ");");

        // create table to cache app list

        db.execSQL(
            "create table if not exists AppListTable(_id integer primary key, ProfileId integer, isfolder integer, inName text, "
                + "fName text, description text, folderPath text, favorite integer, featured integer, mobile integer, "
                + "unikey integer, icon blob, screenshot blob, sequence integer,isContent integer,contentAddress text,isDsApp text,"
                + "dsResourceId text,dsImageUrl text,dsLaunchUrl text,dsSubscriptionUrl text,DSSubscriptionStatus text,"
                + "DsSubscriptionId text,DsSubscriptionIndex text,dsResourceDetailsURL text,"
                + " resourcetype text, dsMachinePowerOffUrl text, dsClientTypes text, dsKeywords text, "
                + "dsIsEnabled integer, dsIsWorkFlowEnabled integer, dsIsWorkFlowWithoutClientInteraction integer, "
                + "dsSubscriptionQuestionUrl text, dsSubscriptionReason text, dsSubscriptionResponseReason text, "
                + "isSSOEnabled integer,preLaunchServiceURL text,isVPNRequired integer,"
                + "appIsDesktop integer,isMAMApp integer,appDownloadUrl text,publicStoreUrl text,mampkgId text,mamPackage text, "
                + "mampolicies text, mdxCertificateHash integer,mdxApplicationType text,fileExtension text"
                + ");"
        );

        // create gateways schema
        db.execSQL(
            "create table if not exists GatewaysTable("
                + "GatewayID integer primary key, "
                + "ProvisioningSource integer, "
                + "GatewayProfileID integer, "
                + "GatewayName text, "
                + "GatewayAuth integer, "
                + "GatewayEdition integer, "
                + "GatewayRewriteMode integer, "
                + "GatewayAddress text"
                + ");"
        );

        // create beacon schema
        db.execSQL(
            "create table if not exists BeaconTable("
                + "BeaconID integer primary key, "
                + "ProvisioningSource integer, "
                + "BeaconProfileID integer, "
                + "BeaconType integer, "
                + "BeaconAddress text"
                + ");"
        );

        // create table for device management data
        db.execSQL(
            "create table if not exists DeviceManagementTable("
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
                + ");"
        );

        // create table to cache browse data index
        db.execSQL(
            "create table if not exists DataListTable("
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
                + ");"
        );

        // Must match the onCreate definition column for column. An existing table skips this
        // create, so any difference shows up only on devices that lacked the table before
        // upgrading.
        db.execSQL(
            "create table if not exists DataSearchTable("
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
                + ");"
        );

        // create table for data accounts
        db.execSQL(
            "create table if not exists DataAccountTable("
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

        // Like the other creates here, this is a no-op when the table already exists, whatever
        // columns it has.
        db.execSQL(
            "create table if not exists DataDeviceTable("
                + "_id text, "
                + "uname text, "
                + "subdomain text"
                + ");"
        );


        // create table for mobile apps.
        db.execSQL(
            "create table if not exists MobileAppManagement("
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
                + ");"
        );

        // Keyed by package name, exactly as in onCreate.
        db.execSQL(
            "create table if not exists maminstallertable("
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
                + ");"
        );

        db.execSQL(
            "create table if not exists MobileAppSignatures("
                + "appPackageName text, SignatureHash integer, Signature text"
                + ");"
        );

        db.execSQL(
            "create table if not exists MobileInstalledAppSignatures("
                + "appPackageName text, SignatureHash integer, Signature text"
                + ");"
        );
        // One row per ProfileId, as the integer primary key enforces.
        db.execSQL(
            "create table if not exists MobileAppCookies("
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
                + ");"
        );

        // create table for clipboard data
        db.execSQL(
            "create table if not exists MobileAppClipboard("
                + "ClipText text, "
                + "ClipData blob, "
                + "SecurityGroup text, "
                + "Timestamp integer"
                + ")"
        );

        // create table for storing offline key data
        db.execSQL(
            "create table if not exists MobileOfflineKeys("
                + "profileID integer, "
                + "vaultName text, "
                + "Secret1 blob, "
                + "Secret2 blob, "
                + "GeneralSecret blob"
                + ")"
        );

        // Both lookups read sqlite_master, so they see tables left by any earlier version.
        final boolean has_profiles_table = HDXDatabaseHelper.isTablePresent(db, PROFILE_TABLE);
        final boolean has_favorites_table = HDXDatabaseHelper.isTablePresent(db, FAVORITES_TABLE);

        // Drops happen only when both tables exist. A database with ProfilesTable but no
        // FavoritesTable keeps ProfilesTable.
        if (has_profiles_table && has_favorites_table) {
            db.execSQL("DROP TABLE IF EXISTS ProfilesTable");
            db.execSQL("DROP TABLE IF EXISTS FavoritesTable");
        }

        // Order matters here. The rebuild recreates UnifiedSettingsTable from a statement that
        // already declares sslsdk, so after it runs, the ALTER in upgradeDbLal finds the column
        // present and its exception is caught. If the settings table had no rows, the rebuild is
        // skipped and the ALTER can still add the column with its default.
        dropObsoleteSettingsColumns(db);
        upgradeDbLal(db);
    }

    /**
     * Reads every table name from sqlite_master and compares each with String.equals. The match is
     * therefore exact and case-sensitive, even though SQLite treats table names without regard to
     * case. Returns false when no name matches, including when the catalogue is empty.
     */
    private static boolean isTablePresent(SQLiteDatabase db, String searchTable) {
        boolean bFound = false;

        // Restricting to type 'table' leaves out the indexes, views and triggers listed in the
        // same catalogue.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null);

        int tables = cursor.getCount();

        // With zero rows, moveToFirst returns false and the loop bound is 0, so no row is ever
        // read.
        cursor.moveToFirst();
        for (int i = 0; i < tables; i++) {
            // The query projects only name, so getColumnIndex resolves to 0 on every pass.
            String tableName = cursor.getString(cursor.getColumnIndex(TableNameColumn));
            if (searchTable.equals(tableName)) {
                bFound = true;
                // Stops at the first match; the cursor is still closed below before returning.
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return bFound;
    }


    /**
     * Rebuilds UnifiedSettingsTable so that its columns are exactly those in the create statement
     * below, keeping the mapped values of the first row. The steps are: create the temp table,
     * copy row one of the old table into it, drop and recreate the real table, then copy the temp
     * row back. Any column the new statement does not declare disappears with the drop.
     */
    private static void dropObsoleteSettingsColumns(SQLiteDatabase db) {

        try {
            // Work from here to endTransaction commits together or is rolled back together.
            // setTransactionSuccessful is reached only when no SQLiteException was thrown.
            db.beginTransaction();

            // put all old settings in a temp table
            db.execSQL(CREATE_SETTINGS_TABLE_TEMP);
            // Selects only the 11 mapped columns. If the existing table lacks one of them, the
            // query throws SQLiteException and control jumps to the catch. The transaction is then
            // left unmarked, so the settings table rolls back to its prior state.
            Cursor oldTableCursor = db.query(
                "UnifiedSettingsTable",
                SETTINGS_TO_MOVE_FOWARD_MAP.keySet().toArray(new String[0]),
                null,
                null,
                null,
                null,
                null);

            // Only the first row is carried. With rows A and B, only A reaches the temp table, and
            // B is gone once the table is dropped. An empty table makes this test false, so
            // nothing is dropped or recreated and the transaction is still marked successful.
            if (oldTableCursor.moveToFirst()) {
                copySettingsToTable(
                    db,
                    oldTableCursor,
                    SETTINGS_TABLE_TEMP,
                    HDXDatabaseHelper.SETTINGS_TO_MOVE_FOWARD_MAP
                );

                // This drop is what removes columns; the create that follows defines the set that
                // survives.
                db.execSQL("drop table if exists UnifiedSettingsTable");
                // Declares sslsdk with no default. Since sslsdk is not a map key, the row copied
                // back leaves it NULL.
                db.execSQL("create table if not exists UnifiedSettingsTable("
                    + "enableExtendedKeyboard integer, "
                    + "keyboardmap long, "
                    + "sdCardAccessLevel integer, "
                    + "screenOrientation integer, "
                    + "sessionResolution integer, "
                    + "keepDisplayOn integer, "
                    + "askBeforeExiting integer, "
                    + "audio integer, "
                    + "sslsdk integer, "
                    + "clipboardAccess integer, "
                    + "localIME integer, "
                    + "predictiveText integer"
                    + ");");

                // move back settings into new table
                Cursor newTableCursor = db.query(
                    SETTINGS_TABLE_TEMP,
                    SETTINGS_TO_MOVE_FOWARD_MAP.keySet().toArray(new String[0]),
                    null,
                    null,
                    null,
                    null,
                    null);

                // The temp table got at most one row. If that insert failed, insert returned -1
                // without throwing, this test is false, and the recreated table stays empty.
                if (newTableCursor.moveToFirst()) {
                    copySettingsToTable(
                        db,
                        newTableCursor,
                        "UnifiedSettingsTable",
                        SETTINGS_TO_MOVE_FOWARD_MAP
                    );
                }
                newTableCursor.close();
            }
            oldTableCursor.close();
            // Reached only after every query, copy, drop and create above completed without
            // throwing.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The exception is printed and swallowed, so onUpgrade continues to upgradeDbLal. Only
            // the work begun in this transaction is rolled back.
            e.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, inside the transaction and before it
            // ends.
            db.execSQL(DROP_SETTINGS_TABLE_TEMP);
            db.endTransaction();
        }

    }

    /**
     * Adds sslsdk with default 2, so every existing row reads 2 in that column afterwards. When
     * the column already exists, as it does in a table recreated by dropObsoleteSettingsColumns,
     * ALTER throws SQLiteException. The exception is caught and printed, and the upgrade still
     * completes.
     */
    private static void upgradeDbLal(SQLiteDatabase db) {
        try {
            Log.i(TAG, "Adding sslsdk");
            db.execSQL("ALTER TABLE UnifiedSettingsTable ADD COLUMN sslsdk INTEGER DEFAULT 2");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the cursor's current row, so the caller must position it first; both callers do
     * so with moveToFirst. For each map key it reads the column by name with the getter chosen by
     * its type tag. It then inserts all the values into destinationTable as one row.
     */
    private static void copySettingsToTable(SQLiteDatabase db,
        Cursor oldTableCursor,
        String destinationTable,
        Map<String, Integer> settingsToMoveMap) {
        Integer columnDataType;
        // Sized to the map, one slot for each of the 11 columns.
        ContentValues contentValues = new ContentValues(settingsToMoveMap.size());
        for (String key : settingsToMoveMap.keySet()) {
            columnDataType = settingsToMoveMap.get(key);

            switch (columnDataType) {
                case COLUMN_TYPE_INTEGER:
                    // getColumnIndex gives -1 for a column the cursor lacks, so each key must be
                    // in the cursor's projection. Both callers guarantee this by querying with the
                    // map's own key set.
                    int intValue = oldTableCursor.getInt(oldTableCursor.getColumnIndex(key));
                    contentValues.put(key, intValue);
                    break;
                case COLUMN_TYPE_LONG:
                    long longValue = oldTableCursor.getLong(oldTableCursor.getColumnIndex(key));
                    contentValues.put(key, longValue);
                    break;
                // A tag other than the two known ones leaves that column out of the insert, so it
                // takes the destination table's default.
                default:
                    break;
            }
        }
        // insert reports failure by returning -1 rather than throwing, so a failed copy never
        // reaches the catch in dropObsoleteSettingsColumns.
        db.insert(destinationTable, null, contentValues);
    }
}
