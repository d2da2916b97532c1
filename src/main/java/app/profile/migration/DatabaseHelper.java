/*
 * Creates and upgrades the app's local SQLite database of stores, app lists, settings, gateways,
 * data accounts and app-management records, and carries older layouts forward into it. onCreate
 * builds every table from scratch. onUpgrade first runs the same create statements, then either
 * drops an obsolete profile/favorites pair or adds missing columns and moves rows out of legacy
 * profile and settings tables. After that it applies per-version fixes, rebuilds the settings
 * table through a temporary copy, and finally tries to add the sslsdk column. Most helpers are
 * static and pass the open SQLiteDatabase and cursors between them; the only instance state is the
 * Context used to read shared preferences during migration.
 */
package app.profile.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * SQLiteOpenHelper subclass that holds every schema statement and every upgrade step; the
 * framework calls onCreate or onUpgrade according to the version passed to the constructor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file. getDatabaseFileName returns the same literal, so the two must be
     * changed together.
     */
    static final String DATABASE_NAME = "PNAgentDatabase";
    // Column name -> value kind (0 = int, 1 = long) used when copying settings rows
    private static final Map settingTypes;
    /**
     * Kept only so onUpgrade can hand it to migrateLegacyTables, which reads the default-profile
     * preference.
     */
    private Context context;

    static {
        // A HashMap has no fixed order. That is harmless here because every use looks columns up
        // by name, not by position.
        HashMap mapTemp = new HashMap();
        mapTemp.put("enableExtendedKeyboard", Integer.valueOf(0));
        mapTemp.put("enableExtendedKeyboard", Integer.valueOf(0));
        mapTemp.put("keyboardmap", Integer.valueOf(1));
        mapTemp.put("askBeforeExiting", Integer.valueOf(0));
        mapTemp.put("sdCardAccessLevel", Integer.valueOf(0));
        mapTemp.put("screenOrientation", Integer.valueOf(0));
        mapTemp.put("sessionResolution", Integer.valueOf(0));
        mapTemp.put("keepDisplayOn", Integer.valueOf(0));
        mapTemp.put("audio", Integer.valueOf(0));
        mapTemp.put("clipboardAccess", Integer.valueOf(0));
        mapTemp.put("localIME", Integer.valueOf(0));
        mapTemp.put("predictiveText", Integer.valueOf(0));
        mapTemp.put("allowSoftKeyboard", Integer.valueOf(0));
        // Published once in the static initializer and never written afterwards.
        settingTypes = mapTemp;
    }

    public DatabaseHelper(Context context) {
        // Schema version 15. Opening a file stored with a lower version makes the framework call
        // onUpgrade with that lower number as oldVersion.
        super(context, DATABASE_NAME, null, 15);
        this.context = context;
    }

    /**
     * Copies only the first row of the legacy SettingsTable into UnifiedSettingsTable. If the
     * table is empty, or the cursor is null, nothing is inserted.
     */
    private static void migrateSettingsTable(SQLiteDatabase sualitebase) {
        Cursor query = sualitebase.query("SettingsTable", null, null, null, null, null, null);
        if (query != null) {
            // moveToFirst is false on an empty table, so copySettingsRow never reads from an
            // unpositioned cursor.
            if (query.moveToFirst()) {
                copySettingsRow(sualitebase, query);
            }
            query.close();
        }
    }

    /**
     * Runs as the last upgrade step. The create statements already declare sslsdk, so on most
     * databases this ALTER hits an existing column and throws an SQLiteException; the catch logs
     * the stack trace and the upgrade goes on.
     */
    private static void addSslsdkColumn(SQLiteDatabase sualitebase) {
        try {
            AppLogger.warn("DatabaseHelper", "Adding sslsdk");
            // New rows that omit sslsdk get the default 2 only when this ALTER is the statement
            // that adds the column.
            sualitebase.execSQL("ALTER TABLE UnifiedSettingsTable ADD COLUMN sslsdk INTEGER DEFAULT 2");
        } catch (SQLiteException e) {
            AppLogger.info("DatabaseHelper", AppLogger.stackTraceOf(e));
        }
    }

    /**
     * Adds a column only if the cursor's result set lacks it. The cursor must come from a query
     * with a null projection, so that getColumnIndex sees every column the table had when the
     * query was run.
     */
    private static void addColumnIfMissing(SQLiteDatabase sualitebase, Cursor cursor, String table, String column, String type) {
        // Column sets are checked one name at a time against the same cursor. A cursor taken
        // before the ALTERs still works, because each call adds a different name.
        if (cursor.getColumnIndex(column) == -1) {
            // Table, column and type are joined straight into the SQL text. Every caller passes
            // literals, and the type must be a valid SQLite type name.
            sualitebase.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
        }
    }

    /**
     * Brings an AppListTable created under an older schema up to the column set declared in
     * createTables. Columns that already exist are left as they are.
     */
    private static void addAppListColumns(SQLiteDatabase sualitebase) {
        // A null projection returns all columns, and that is what addColumnIfMissing relies on. No
        // rows are read, so the cursor is never moved.
        Cursor query = sualitebase.query("AppListTable", null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query, "AppListTable", "isContent", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "contentAddress", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "isDsApp", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsResourceId", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsImageUrl", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsLaunchUrl", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsSubscriptionUrl", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "DSSubscriptionStatus", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "DsSubscriptionId", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "DsSubscriptionIndex", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "isSSOEnabled", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "preLaunchServiceURL", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "isVPNRequired", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "fileExtension", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "isMAMApp", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "mamPackage", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "appDownloadUrl", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "publicStoreUrl", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "mampolicies", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "mampkgId", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "mdxCertificateHash", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "mdxApplicationType", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "appIsDesktop", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsResourceDetailsURL", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "resourcetype", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsMachinePowerOffUrl", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsClientTypes", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsKeywords", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsIsEnabled", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsIsWorkFlowEnabled", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsIsWorkFlowWithoutClientInteraction", "INTEGER");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsSubscriptionQuestionUrl", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsSubscriptionReason", "TEXT");
        addColumnIfMissing(sualitebase, query, "AppListTable", "dsSubscriptionResponseReason", "TEXT");
        query.close();
    }

    /**
     * Order is stores, then app list, then management tables. Each helper queries its own tables,
     * so every table must already exist; onUpgrade ensures that by calling createTables first.
     */
    private static void addMissingColumns(SQLiteDatabase sualitebase) {
        addStoresColumns(sualitebase);
        addAppListColumns(sualitebase);
        addManagementColumns(sualitebase);
    }

    /**
     * Fills in columns on the five app-management tables and maminstallertable. Each table gets a
     * fresh cursor, taken just before its own ALTERs, and that cursor is closed afterwards.
     */
    private static void addManagementColumns(SQLiteDatabase sualitebase) {
        String table = "MobileAppManagement";
        String text = "TEXT";
        Cursor query = sualitebase.query(table, null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query, table, "packageID", text);
        addColumnIfMissing(sualitebase, query, table, "profileID", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "policies", text);
        addColumnIfMissing(sualitebase, query, table, "policyTime", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "SignatureHash", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "Signature", text);
        addColumnIfMissing(sualitebase, query, table, "UpdateAvail", text);
        addColumnIfMissing(sualitebase, query, table, "UpdateAvailTime", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "LockedReason", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "LastCheckTime", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "LastAppLaunchTime", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "Secret1", "BLOB");
        addColumnIfMissing(sualitebase, query, table, "Secret2", "BLOB");
        addColumnIfMissing(sualitebase, query, table, "GeneralSecret", "BLOB");
        addColumnIfMissing(sualitebase, query, table, "AppState", "INTEGER");
        addColumnIfMissing(sualitebase, query, table, "dsResourceId", text);
        addColumnIfMissing(sualitebase, query, table, "fname", text);
        addColumnIfMissing(sualitebase, query, table, "icon", "BLOB");
        addColumnIfMissing(sualitebase, query, table, "downloadUrl", text);
        query.close();
        // maminstallertable uses a separate cursor because addColumnIfMissing can only see the
        // columns of the table the cursor was queried from.
        Cursor query2 = sualitebase.query("maminstallertable", null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "mamprofileID", "INTEGER");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "mamapkPath", "TEXT");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "mamTmpFilePath", "TEXT");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "maminstallState", "INTEGER");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "mamPkgGUID", "TEXT");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "dsResourceId", "TEXT");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "fname", "TEXT");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "icon", "BLOB");
        addColumnIfMissing(sualitebase, query2, "maminstallertable", "downloadUrl", "TEXT");
        query2.close();
        // From here on the table and query3 variables are reused: each block points them at the
        // next table and closes the cursor before moving on.
        table = "MobileAppSignatures";
        Cursor query3 = sualitebase.query(table, null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query3, table, "appPackageName", text);
        addColumnIfMissing(sualitebase, query3, table, "SignatureHash", "INTEGER");
        addColumnIfMissing(sualitebase, query3, table, "Signature", text);
        query3.close();
        table = "MobileInstalledAppSignatures";
        query3 = sualitebase.query(table, null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query3, table, "appPackageName", text);
        addColumnIfMissing(sualitebase, query3, table, "SignatureHash", "INTEGER");
        addColumnIfMissing(sualitebase, query3, table, "Signature", text);
        query3.close();
        table = "MobileAppCookies";
        query3 = sualitebase.query(table, null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query3, table, "NetworkLocation", text);
        addColumnIfMissing(sualitebase, query3, table, "NetworkLocationHash", "INTEGER");
        addColumnIfMissing(sualitebase, query3, table, "StorefrontToken", "BLOB");
        addColumnIfMissing(sualitebase, query3, table, "ResourcesToken", "BLOB");
        addColumnIfMissing(sualitebase, query3, table, "UsingAG", "INTEGER");
        addColumnIfMissing(sualitebase, query3, table, "NscAaacCookie", "BLOB");
        addColumnIfMissing(sualitebase, query3, table, "UrlRewriter", "BLOB");
        addColumnIfMissing(sualitebase, query3, table, "Updated", "INTEGER");
        addColumnIfMissing(sualitebase, query3, table, "RandomNumber", "INTEGER");
        addColumnIfMissing(sualitebase, query3, table, "EncryptedRandomNumber", "INTEGER");
        addColumnIfMissing(sualitebase, query3, table, "OfflineAuth", "INTEGER");
        query3.close();
        table = "MobileAppClipboard";
        query3 = sualitebase.query(table, null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query3, table, "ClipText", text);
        addColumnIfMissing(sualitebase, query3, table, "ClipData", "BLOB");
        addColumnIfMissing(sualitebase, query3, table, "SecurityGroup", text);
        addColumnIfMissing(sualitebase, query3, table, "Timestamp", "INTEGER");
        query3.close();
    }

    /**
     * Adds the store columns introduced after the first layout of UnifiedStoresTable, for example
     * useRSAToken and ConfigCompleted, which markConfigCompleted writes later in onUpgrade.
     */
    private static void addStoresColumns(SQLiteDatabase sualitebase) {
        Cursor query = sualitebase.query("UnifiedStoresTable", null, null, null, null, null, null);
        addColumnIfMissing(sualitebase, query, "UnifiedStoresTable", "useRSAToken", "INTEGER");
        addColumnIfMissing(sualitebase, query, "UnifiedStoresTable", "serviceRecordId", "TEXT");
        addColumnIfMissing(sualitebase, query, "UnifiedStoresTable", "usingSmartCardAuth", "INTEGER");
        addColumnIfMissing(sualitebase, query, "UnifiedStoresTable", "ResourceAddress", "TEXT");
        addColumnIfMissing(sualitebase, query, "UnifiedStoresTable", "ConfigCompleted", "INTEGER");
        query.close();
    }

    /**
     * Reads the cursor's current row, typed by the map's kinds, and inserts it into the target
     * table as one new row. Keys that are absent from the cursor are skipped, so the new row gets
     * NULL or the column default for them.
     */
    private static void copyColumnsToTable(SQLiteDatabase sualitebase, Cursor cursor, String table, Map map) {
        ContentValues contentValues = new ContentValues(map.size());
        // Raw Map types force this cast. Each key must be a String and each value an Integer, or a
        // ClassCastException stops the copy.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            int intValue = ((Integer) entry.getValue()).intValue();
            int columnIndex = cursor.getColumnIndex(key);
            // Kind 0 reads with getInt and kind 1 with getLong. With the current map only
            // keyboardmap is read as a long, so large values survive the copy.
            switch (intValue) {
                case 0:
                    if (columnIndex < 0) {
                        break;
                    }
                    contentValues.put(key, Integer.valueOf(cursor.getInt(columnIndex)));
                    break;
                case 1:
                    if (columnIndex < 0) {
                        break;
                    }
                    contentValues.put(key, Long.valueOf(cursor.getLong(columnIndex)));
                    break;
                // Kinds other than 0 and 1 are silently dropped from the row.
                default:
                    break;
            }
        }
        // Exactly one row is inserted per call, whatever the cursor holds; callers move the cursor
        // to the row they want before calling.
        sualitebase.insert(table, null, contentValues);
    }

    /**
     * Creates every table with "if not exists", so running it on an existing database changes
     * nothing. That is why onUpgrade can call it first and the later column checks can assume
     * every table exists.
     */
    private void createTables(SQLiteDatabase sualitebase) {
        // profileName is unique, so inserting a second store with the same name fails.
        // migrateProfiles depends on this when it inserts legacy rows.
        sualitebase.execSQL("create table if not exists UnifiedStoresTable(_id integer primary key,profileName text not null unique, ProfileType integer, userName text, domain text, hostName text, shortcutCookie integer, safeReadApplist integer, cipherpassword blob, passwordIV integer, passwordAllowSave integer, DefaultGatewayId integer, useRSAToken integer, serviceRecordId text, ResourceAddress text, usingSmartCardAuth integer, ConfigCompleted integer);");
        // Holds the app's settings with no key column. The upgrade code reads and writes only its
        // first row and updates all rows at once.
        sualitebase.execSQL("create table if not exists UnifiedSettingsTable(enableExtendedKeyboard integer, keyboardmap long, sdCardAccessLevel integer, screenOrientation integer, sessionResolution integer, keepDisplayOn integer, askBeforeExiting integer, audio integer, sslsdk integer, clipboardAccess integer, localIME integer, predictiveText integer, allowSoftKeyboard integer);");
        sualitebase.execSQL("create table if not exists AppListTable(_id integer primary key, ProfileId integer, isfolder integer, inName text, fName text, description text, folderPath text, favorite integer, featured integer, mobile integer, unikey integer, icon blob, screenshot blob, sequence integer,isContent integer,contentAddress text,isDsApp text,dsResourceId text,dsImageUrl text,dsLaunchUrl text,dsSubscriptionUrl text,DSSubscriptionStatus text,DsSubscriptionId text,DsSubscriptionIndex text,dsResourceDetailsURL text, resourcetype text, dsMachinePowerOffUrl text, dsClientTypes text, dsKeywords text, dsIsEnabled integer, dsIsWorkFlowEnabled integer, dsIsWorkFlowWithoutClientInteraction integer, dsSubscriptionQuestionUrl text, dsSubscriptionReason text, dsSubscriptionResponseReason text, isSSOEnabled integer,preLaunchServiceURL text,isVPNRequired integer,appIsDesktop integer,isMAMApp integer,appDownloadUrl text,publicStoreUrl text,mampkgId text,mamPackage text, mampolicies text, mdxCertificateHash integer,mdxApplicationType text,fileExtension text);");
        sualitebase.execSQL("create table if not exists GatewaysTable(GatewayID integer primary key, ProvisioningSource integer, GatewayProfileID integer, GatewayName text, GatewayAuth integer, GatewayEdition integer, GatewayRewriteMode integer, GatewayAddress text);");
        sualitebase.execSQL("create table if not exists BeaconTable(BeaconID integer primary key, ProvisioningSource integer, BeaconProfileID integer, BeaconType integer, BeaconAddress text);");
        sualitebase.execSQL("create table if not exists DeviceManagementTable(_deviceMgmtId integer primary key,DeviceToken text, DeviceId text, DeviceName text, DeviceType text, DeviceModel text, DeviceOSVersion text, DeviceMobileIdentity text, DeviceManagementEndpointAddress text, PolicyServiceAddress text, STATicketServiceAddress text, KeyManagementServiceAddress text, SharefileTokenServiceAddress text, DeviceState integer, DeviceLastCheckTime integer, _id integer);");
        // DataListTable and DataSearchTable share one column layout, each keyed on the pair of _id
        // and accountId.
        sualitebase.execSQL("create table if not exists DataListTable(_id text, accountId integer, fileName text, displayName text, filePath text, fileType text, parentId text, grandParentId text, isFavorite integer, isDir integer, mdfive text, creationDate text, fileSize integer, canDownload integer, canUpload integer, fileFlags integer, progenyeditdate text, canView integer, canDelete integer, creatorName text, creatorLName text, creatorFName text, isOwner integer, canManagePermissions integer, fileCount integer, streamId text, PRIMARY KEY (_id, accountId));");
        sualitebase.execSQL("create table if not exists DataSearchTable(_id text, accountId integer, fileName text, displayName text, filePath text, fileType text, parentId text, grandParentId text, isFavorite integer, isDir integer, mdfive text, creationDate text, fileSize integer, canDownload integer, canUpload integer, fileFlags integer, progenyeditdate text, canView integer, canDelete integer, creatorName text, creatorLName text, creatorFName text, isOwner integer, canManagePermissions integer, fileCount integer, streamId text, PRIMARY KEY (_id, accountId));");
        sualitebase.execSQL("create table if not exists DataAccountTable(_id integer primary key autoincrement, profileId integer, uname text, passwd blob, passwdIv integer, subdomain text, deviceId text, userId text, encauth text, isSSO integer, authToken text, samlToken blob, samlTokenIv integer, samlTimestamp text, samlTokenExpiry text, ssoAppUrl text, fname text, lname text); ");
        sualitebase.execSQL("create table if not exists DataDeviceTable(_id text, uname text, subdomain text);");
        sualitebase.execSQL("create table if not exists MobileAppManagement(appPackageName text primary key, packageID text, profileID integer, policies text, policyTime integer, SignatureHash interger, Signature text, UpdateAvail text, UpdateAvailTime integer,LockedReason integer,LastCheckTime integer,LastAppLaunchTime integer,Secret1 blob,Secret2 blob,GeneralSecret blob,AppState integer,dsResourceId text,fname text, icon  blob, downloadUrl text);");
        sualitebase.execSQL("create table if not exists maminstallertable(mampkgname text primary key, mamprofileID integer, mamapkPath text, mamTmpFilePath text, maminstallState integer, mamPkgGUID text, dsResourceId text,fname text, icon  blob, downloadUrl text);");
        sualitebase.execSQL("create table if not exists MobileAppSignatures(appPackageName text, SignatureHash integer, Signature text);");
        sualitebase.execSQL("create table if not exists MobileInstalledAppSignatures(appPackageName text, SignatureHash integer, Signature text);");
        sualitebase.execSQL("create table if not exists MobileAppCookies(ProfileId integer primary key, NetworkLocation text, NetworkLocationHash integer, StorefrontToken blob, ResourcesToken blob, UsingAG integer, NscAaacCookie blob, UrlRewriter blob, Updated integer, RandomNumber integer, EncryptedRandomNumber integer, OfflineAuth integer);");
        sualitebase.execSQL("create table if not exists MobileAppClipboard(ClipText text, ClipData blob, SecurityGroup text, Timestamp integer)");
        sualitebase.execSQL("create table if not exists MobileOfflineKeys(profileID integer, vaultName text, Secret1 blob, Secret2 blob, GeneralSecret blob)");
    }

    /**
     * Recreates UnifiedSettingsTable with the current column list and keeps the first row's mapped
     * values. The row goes to a temporary table, the real table is dropped and recreated, then the
     * row is copied back.
     */
    private static void rebuildUnifiedSettingsTable(SQLiteDatabase sualitebase) {
        try {
            // The drop-and-recreate sits inside one transaction. If any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the original table
            // back.
            sualitebase.beginTransaction();
            sualitebase.execSQL("create temporary table  UnifiedSettingsTableTemp(enableExtendedKeyboard integer, keyboardmap long, sdCardAccessLevel integer, screenOrientation integer, sessionResolution integer, keepDisplayOn integer, askBeforeExiting integer, audio integer, sslsdk integer, clipboardAccess integer, localIME integer, predictiveText integer, allowSoftKeyboard integer);");
            Map map = settingTypes;
            // Only the twelve mapped columns are selected, so sslsdk is not carried into the
            // rebuilt table. A mapped column that is missing from the table makes the query throw,
            // which leads into the rollback path.
            Cursor query = sualitebase.query("UnifiedSettingsTable", (String[]) map.keySet().toArray(new String[0]), null, null, null, null, null);
            // On an empty settings table nothing is dropped or recreated; the temporary table is
            // simply discarded.
            if (query.moveToFirst()) {
                copyColumnsToTable(sualitebase, query, "UnifiedSettingsTableTemp", map);
                // Safe to drop here because the only row to keep is already in
                // UnifiedSettingsTableTemp, inside the same transaction.
                sualitebase.execSQL("drop table if exists UnifiedSettingsTable");
                sualitebase.execSQL("create table if not exists UnifiedSettingsTable(enableExtendedKeyboard integer, keyboardmap long, sdCardAccessLevel integer, screenOrientation integer, sessionResolution integer, keepDisplayOn integer, askBeforeExiting integer, audio integer, sslsdk integer, clipboardAccess integer, localIME integer, predictiveText integer, allowSoftKeyboard integer);");
                // Reads the copy back by name through the same map, so the kinds used going out
                // and coming back match.
                Cursor query2 = sualitebase.query("UnifiedSettingsTableTemp", (String[]) map.keySet().toArray(new String[0]), null, null, null, null, null);
                if (query2.moveToFirst()) {
                    copyColumnsToTable(sualitebase, query2, "UnifiedSettingsTable", map);
                }
                query2.close();
            }
            query.close();
            // Marks the work for commit. An exception before this line leaves the transaction
            // unmarked, so it rolls back.
            sualitebase.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AppLogger.info("DatabaseHelper", AppLogger.stackTraceOf(e));
        } finally {
            // Runs whether or not the copy succeeded, and runs before endTransaction, so the
            // temporary table is gone either way.
            sualitebase.execSQL("drop table if exists UnifiedSettingsTableTemp");
            sualitebase.endTransaction();
        }
    }

    /**
     * Returns the same literal as DATABASE_NAME.
     */
    public static String getDatabaseFileName() {
        return "PNAgentDatabase";
    }

    /**
     * Turns the stored DefaultProfileKey into a zero-based row index. An absent key (-1) gives 0,
     * and a positive value is shifted down by one; for example, 3 gives 2 and 1 gives 0. A stored
     * 0 stays 0, and other negative values are returned unchanged, so they match no row.
     */
    private static int getDefaultProfileIndex(Context context) {
        int i = PreferenceManager.getDefaultSharedPreferences(context).getInt("DefaultProfileKey", -1);
        if (i == -1) {
            return 0;
        }
        if (i > 0) {
            return i - 1;
        }
        return i;
    }

    /**
     * Works out a connection type from a legacy profile row. A nonzero DeliveryServiceType gives
     * 2. Otherwise a nonzero webInterfaceType gives 1, then a nonzero useAg gives 3, and anything
     * else gives 0. For example, DeliveryServiceType 0, webInterfaceType 0 and useAg 1 give 3.
     */
    private static int getConnectionType(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("DeliveryServiceType");
        // A missing column counts as zero, so older tables without DeliveryServiceType fall
        // through to the next checks.
        if (columnIndex < 0 || cursor.getInt(columnIndex) == 0) {
            columnIndex = cursor.getColumnIndex("webInterfaceType");
            int webInterfaceType = columnIndex >= 0 ? cursor.getInt(columnIndex) : 0;
            // webInterfaceType is checked before useAg, so a row with both set yields 1, not 3.
            if (webInterfaceType != 0) {
                return 1;
            }
            columnIndex = cursor.getColumnIndex("useAg");
            // Type 3 is the only one for which migrateProfiles creates a GatewaysTable row.
            return (columnIndex < 0 || cursor.getInt(columnIndex) == 0) ? 0 : 3;
        } else {
            return 2;
        }
    }

    /**
     * True for upgrades from any version below 14. The database argument plays no part in the
     * result.
     */
    private boolean isVersionBefore14(SQLiteDatabase sualitebase, int version) {
        return version < 14;
    }

    /**
     * True if either legacy store table is present. onUpgrade checks this before calling
     * migrateLegacyTables.
     */
    private static boolean hasLegacyTables(SQLiteDatabase sualitebase) {
        return tableExists(sualitebase, "StoresTable") || tableExists(sualitebase, "ProfilesTable");
    }

    /**
     * True for upgrades from any version below 10. onUpgrade then forces sessionResolution to 1 on
     * every settings row.
     */
    private static boolean isVersionBefore10(SQLiteDatabase sualitebase, int version) {
        return version < 10;
    }

    /**
     * Scans every table name in sqlite_master and compares each one exactly, case included. An
     * empty schema returns false.
     */
    private static boolean tableExists(SQLiteDatabase sualitebase, String table) {
        boolean found = false;
        // A cursor over sqlite_master always has a name column, and the loop walks it using the
        // count taken up front.
        Cursor rawQuery = sualitebase.rawQuery("select name from sqlite_master where type = 'table'", null);
        int count = rawQuery.getCount();
        rawQuery.moveToFirst();
        int columnIndex = rawQuery.getColumnIndex("name");
        if (columnIndex == -1) {
            return false;
        }
        // The scan stops at the first match; with no match it runs to count and the result stays
        // false.
        for (int i = 0; i < count; i++) {
            if (table.equals(rawQuery.getString(columnIndex))) {
                found = true;
                break;
            }
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return found;
    }

    /**
     * Sets ConfigCompleted to 1 on every store row, not just one. It runs only for upgrades from
     * below version 14.
     */
    private static void markConfigCompleted(SQLiteDatabase sualitebase) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ConfigCompleted", Integer.valueOf(1));
        sualitebase.update("UnifiedStoresTable", contentValues, null, null);
    }

    /**
     * Moves legacy settings into UnifiedSettingsTable and returns the name of the legacy table
     * whose store rows migrateProfiles should copy next. It returns null when neither legacy
     * settings source exists.
     */
    private static String migrateLegacyTables(Context context, SQLiteDatabase sualitebase) {
        String legacyTable = null;
        // SettingsTable takes precedence: its first row becomes the settings row and the table is
        // dropped at once. The stores are then expected in StoresTable.
        if (tableExists(sualitebase, "SettingsTable")) {
            migrateSettingsTable(sualitebase);
            sualitebase.execSQL("DROP TABLE IF EXISTS SettingsTable");
            // The caller drops the returned table after migrating it, so StoresTable is removed
            // only after its rows have been copied.
            legacyTable = "StoresTable";
        } else if (tableExists(sualitebase, "ProfilesTable")) {
            migrateProfilesTable(context, sualitebase);
            legacyTable = "ProfilesTable";
        }
        return legacyTable;
    }

    /**
     * Copies every row of a legacy store table into UnifiedStoresTable, keeping each _id. For rows
     * whose connection type is 3 it also creates a linked GatewaysTable row. All thirteen listed
     * columns must exist; if any is missing, it logs and returns without copying anything, and the
     * caller still drops the table.
     */
    private static void migrateProfiles(String table, SQLiteDatabase sualitebase) {
        Cursor query = sualitebase.query(table, null, null, null, null, null, null);
        query.moveToFirst();
        int columnIndex = query.getColumnIndex("profileName");
        if (columnIndex == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Profile Name column not found, exiting");
            return;
        }
        int columnIndex2 = query.getColumnIndex("userName");
        if (columnIndex2 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "User Name column not found, exiting");
            return;
        }
        int columnIndex3 = query.getColumnIndex("passwordAllowSave");
        if (columnIndex3 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Password allow save column not found, exiting");
            return;
        }
        int columnIndex4 = query.getColumnIndex("cipherpassword");
        if (columnIndex4 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "password column not found, exiting");
            return;
        }
        int columnIndex5 = query.getColumnIndex("passwordIV");
        if (columnIndex5 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Password IV Type column not found, exiting");
            return;
        }
        int columnIndex6 = query.getColumnIndex("domain");
        if (columnIndex6 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Domain column not found, exiting");
            return;
        }
        int columnIndex7 = query.getColumnIndex("hostName");
        if (columnIndex7 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Address column not found, exiting");
            return;
        }
        int columnIndex8 = query.getColumnIndex("_id");
        if (columnIndex8 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Profile ID column not found, exiting");
            return;
        }
        int columnIndex9 = query.getColumnIndex("useRSAToken");
        if (columnIndex9 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Use RSA Soft token column not found, exiting");
            return;
        }
        int columnIndex10 = query.getColumnIndex("agType");
        if (columnIndex10 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "AG Type column not found, exiting");
            return;
        }
        int columnIndex11 = query.getColumnIndex("agAuth");
        if (columnIndex11 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "AG Auth column not found, exiting");
            return;
        }
        int columnIndex12 = query.getColumnIndex("safeReadApplist");
        if (columnIndex12 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "Safe read app list column not found, exiting");
            return;
        }
        int columnIndex13 = query.getColumnIndex("shortcutCookie");
        if (columnIndex13 == -1) {
            query.close();
            AppLogger.info("DatabaseHelper", "shortcut cookie column not found, exiting");
            return;
        }
        // Rows are read in cursor order; moveToFirst above and moveToNext at the end of each pass
        // keep the cursor on row i.
        int count = query.getCount();
        for (int i = 0; i < count; i++) {
            String profileName = query.getString(columnIndex);
            String userName = query.getString(columnIndex2);
            int allowSave = query.getInt(columnIndex3);
            // The encrypted password is read only when saving was allowed; otherwise null is
            // passed, so no stored password is carried over.
            byte[] password = allowSave == 0 ? null : query.getBlob(columnIndex4);
            int passwordIv = query.getInt(columnIndex5);
            String domain = query.getString(columnIndex6);
            String address = query.getString(columnIndex7);
            long profileId = query.getLong(columnIndex8);
            int connectionType = getConnectionType(query);
            boolean useRsaToken = query.getInt(columnIndex9) != 0;
            int agType = query.getInt(columnIndex10);
            int agAuth = query.getInt(columnIndex11);
            int gatewayId;
            // Only gateway-type connections get a GatewaysTable row. The address doubles as the
            // gateway address, and the rewrite mode is set to -1.
            if (connectionType == 3) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("GatewayName", "");
                contentValues.put("GatewayProfileID", Long.valueOf(profileId));
                contentValues.put("GatewayAuth", Integer.valueOf(agAuth));
                contentValues.put("GatewayEdition", Integer.valueOf(agType));
                contentValues.put("GatewayRewriteMode", Integer.valueOf(-1));
                contentValues.put("GatewayAddress", address);
                // insert returns the new rowid, or -1 on failure. The value is narrowed to int and
                // stored in the profile as its gateway id.
                gatewayId = (int) sualitebase.insert("GatewaysTable", null, contentValues);
            } else {
                gatewayId = -1;
            }
            // Base store values come from ProfileDatabase.createProfileValues. The lines below add
            // or override the fields that a legacy row carries but that call does not take.
            ContentValues storeValues = ProfileDatabase.createProfileValues(profileName, connectionType, userName, password, passwordIv, domain, address, gatewayId, useRsaToken, null, false, false);
            storeValues.put("passwordAllowSave", Integer.valueOf(allowSave));
            storeValues.put("safeReadApplist", Integer.valueOf(query.getInt(columnIndex12)));
            storeValues.put("shortcutCookie", Integer.valueOf(query.getInt(columnIndex13)));
            // Keeping the legacy _id leaves the ProfileId-style references in other tables, and
            // GatewayProfileID above, pointing at the right store.
            storeValues.put("_id", Long.valueOf(profileId));
            sualitebase.insert("UnifiedStoresTable", null, storeValues);
            // If the unique profileName rejects an insert, the loop still moves on to the next
            // row.
            query.moveToNext();
        }
        query.close();
    }

    /**
     * Sets sessionResolution to 1 on every settings row. It runs only for upgrades from below
     * version 10.
     */
    private static void setSessionResolutionDefault(SQLiteDatabase sualitebase) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sessionResolution", Integer.valueOf(1));
        sualitebase.update("UnifiedSettingsTable", contentValues, null, null);
    }

    /**
     * Inserts one UnifiedSettingsTable row built from the cursor's current row. All twelve setting
     * columns must be present; if any is missing it returns without inserting, and sslsdk is left
     * out either way.
     */
    private static void copySettingsRow(SQLiteDatabase sualitebase, Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        int columnIndex = cursor.getColumnIndex("enableExtendedKeyboard");
        // All column indices are looked up before any value is read, so a partial row is never
        // inserted.
        if (columnIndex == -1) {
            return;
        }
        int columnIndex2 = cursor.getColumnIndex("keyboardmap");
        if (columnIndex2 == -1) {
            return;
        }
        int columnIndex3 = cursor.getColumnIndex("sdCardAccessLevel");
        if (columnIndex3 == -1) {
            return;
        }
        int columnIndex4 = cursor.getColumnIndex("screenOrientation");
        if (columnIndex4 == -1) {
            return;
        }
        int columnIndex5 = cursor.getColumnIndex("sessionResolution");
        if (columnIndex5 == -1) {
            return;
        }
        int columnIndex6 = cursor.getColumnIndex("keepDisplayOn");
        if (columnIndex6 == -1) {
            return;
        }
        int columnIndex7 = cursor.getColumnIndex("askBeforeExiting");
        if (columnIndex7 == -1) {
            return;
        }
        int columnIndex8 = cursor.getColumnIndex("audio");
        if (columnIndex8 == -1) {
            return;
        }
        int columnIndex9 = cursor.getColumnIndex("clipboardAccess");
        if (columnIndex9 == -1) {
            return;
        }
        int columnIndex10 = cursor.getColumnIndex("localIME");
        if (columnIndex10 == -1) {
            return;
        }
        int columnIndex11 = cursor.getColumnIndex("predictiveText");
        if (columnIndex11 == -1) {
            return;
        }
        int columnIndex12 = cursor.getColumnIndex("allowSoftKeyboard");
        if (columnIndex12 == -1) {
            return;
        }
        // keyboardmap is read as a long and every other setting as an int, matching the kinds in
        // settingTypes.
        contentValues.put("enableExtendedKeyboard", Integer.valueOf(cursor.getInt(columnIndex)));
        contentValues.put("keyboardmap", Long.valueOf(cursor.getLong(columnIndex2)));
        contentValues.put("sdCardAccessLevel", Integer.valueOf(cursor.getInt(columnIndex3)));
        contentValues.put("screenOrientation", Integer.valueOf(cursor.getInt(columnIndex4)));
        contentValues.put("sessionResolution", Integer.valueOf(cursor.getInt(columnIndex5)));
        contentValues.put("keepDisplayOn", Integer.valueOf(cursor.getInt(columnIndex6)));
        contentValues.put("askBeforeExiting", Integer.valueOf(cursor.getInt(columnIndex7)));
        contentValues.put("audio", Integer.valueOf(cursor.getInt(columnIndex8)));
        contentValues.put("clipboardAccess", Integer.valueOf(cursor.getInt(columnIndex9)));
        contentValues.put("localIME", Integer.valueOf(cursor.getInt(columnIndex10)));
        contentValues.put("predictiveText", Integer.valueOf(cursor.getInt(columnIndex11)));
        contentValues.put("allowSoftKeyboard", Integer.valueOf(cursor.getInt(columnIndex12)));
        sualitebase.insert("UnifiedSettingsTable", null, contentValues);
    }

    /**
     * Copies the settings columns of one ProfilesTable row, the one at the default profile index,
     * into UnifiedSettingsTable. For example, a stored DefaultProfileKey of 3 selects the third
     * row. If the index is past the last row, no settings row is written.
     */
    private static void migrateProfilesTable(Context context, SQLiteDatabase sualitebase) {
        Cursor query = sualitebase.query("ProfilesTable", null, null, null, null, null, null);
        int defaultProfileIndex = getDefaultProfileIndex(context);
        int count = query.getCount();
        // An empty ProfilesTable skips the loop, and only the cursor is closed.
        if (count > 0 && query.moveToFirst()) {
            for (int i = 0; i < count; i++) {
                // The cursor is moved on every pass, so copySettingsRow sees row i exactly when i
                // equals the default index.
                if (defaultProfileIndex == i) {
                    copySettingsRow(sualitebase, query);
                }
                query.moveToNext();
            }
        }
        query.close();
    }

    /**
     * A fresh install needs only the full current schema; no migration runs, and the settings
     * table starts with no rows.
     */
    @Override
    public void onCreate(SQLiteDatabase sualitebase) {
        createTables(sualitebase);
    }

    /**
     * Upgrades in a fixed order: first the current tables are ensured, then either legacy cleanup
     * or column and data migration runs, then the per-version fixes. The settings rebuild and the
     * sslsdk step run last on every upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sualitebase, int oldVersion, int newVersion) {
        // Runs before anything else so that every later query and ALTER finds its table.
        createTables(sualitebase);
        // If both ProfilesTable and FavoritesTable are present, they are dropped without migrating
        // their rows, and column fill-in and the version-10 fix are skipped.
        if (tableExists(sualitebase, "ProfilesTable") && tableExists(sualitebase, "FavoritesTable")) {
            sualitebase.execSQL("DROP TABLE IF EXISTS ProfilesTable");
            sualitebase.execSQL("DROP TABLE IF EXISTS FavoritesTable");
        } else {
            // Column fill-in must come before migrateProfiles, because createProfileValues may
            // write columns, such as useRSAToken, that older tables lack.
            addMissingColumns(sualitebase);
            if (hasLegacyTables(sualitebase)) {
                String migrateLegacyTables = migrateLegacyTables(this.context, sualitebase);
                // null means neither legacy settings source was present, so no store rows are
                // copied and no table is dropped here.
                if (migrateLegacyTables != null) {
                    migrateProfiles(migrateLegacyTables, sualitebase);
                    sualitebase.execSQL("DROP TABLE IF EXISTS " + migrateLegacyTables);
                }
            }
            // oldVersion is the version stored in the file before this upgrade, so an upgrade from
            // version 9 hits this and the version-14 check below.
            if (isVersionBefore10(sualitebase, oldVersion)) {
                setSessionResolutionDefault(sualitebase);
            }
        }
        // Runs on both branches above, so stores inherited from before version 14 are marked
        // configured even when the legacy tables were just dropped.
        if (isVersionBefore14(sualitebase, oldVersion)) {
            markConfigCompleted(sualitebase);
        }
        // Runs on every upgrade; the rebuilt table keeps only the first settings row's mapped
        // values.
        rebuildUnifiedSettingsTable(sualitebase);
        // Follows the rebuild, whose create statement already declares sslsdk, so here the ALTER's
        // failure is caught and logged by addSslsdkColumn.
        addSslsdkColumn(sualitebase);
    }
}
