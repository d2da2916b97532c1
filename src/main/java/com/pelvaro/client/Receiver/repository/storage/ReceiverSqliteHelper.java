/*
 * Owns the app's single SQLite database and fronts the table helpers built on it. One instance,
 * reached through getInstance, builds its helper objects in field order and hands each of them
 * itself, plus the keystore cipher for those that take one; most public instance methods forward
 * to a single helper, while getStoreList, updateStore and getStoreSummary add extra steps. The
 * Android framework calls onCreate to build a fresh schema in its latest form, onOpen on every
 * open to switch foreign keys on, and onUpgrade to replay numbered migration steps one version at
 * a time. Some steps also write to the "fcmSharedPreference" preferences file, setting a
 * force-refresh flag or a refresh time. Static helpers render cursor rows as text for dumps.
 */
package com.pelvaro.client.Receiver.repository.storage;

import app.cache.WebSaaSPolicyDocument;
import app.zalbelia.LeaseNodeServer;
import app.lease.storage.LeaseNodeClient;
import syncmetadata.SyncMetaDataStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelvaro.client.Receiver.fcm.PushDataSourceSharedPref;
import com.pelvaro.client.Receiver.repository.keystore.AndroidKeystoreCipher;
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.ReceiverUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * As a SQLiteOpenHelper subclass, the framework decides on the first database open whether
 * onCreate or onUpgrade runs, by comparing the version stored in the file with the version passed
 * to the constructor.
 */
public class ReceiverSqliteHelper extends SQLiteOpenHelper
{
    /**
     * Field initializers run in textual order after the superclass constructor returns, so
     * keyStore is already set when the helpers below receive it; every helper is given this
     * instance.
     */
    private EncryptionService keyStore = AndroidKeystoreCipher.getInstance();
    /**
     * Handles the StoreList table: store rows, timestamps, flags, the login view type, table and
     * index creation for the 12-to-13 step, and bulk encryption of existing rows.
     */
    private StoreListDao storeListDao = new StoreListDao(this,keyStore);
    /**
     * A PnaFavoritesTable; getEndpoints, insertEndpoint and updateEndpoint use it with a Store and
     * a store id.
     */
    private PnaFavoritesTable endpointDao = new PnaFavoritesTable(this);
    /**
     * An EventHubDataTable; getLeaseTable, updateLease, countLeaseRows and the re-encryption pass
     * in encryptAllData go through it.
     */
    private EventHubDataTable leaseDao = new EventHubDataTable(this,keyStore);
    /**
     * A PinnedAppsTable; getServiceEndpoints, addPinnedApp and countServiceEndpoints reach the
     * pinned-apps list through it.
     */
    private PinnedAppsTable serviceEndpointDao = new PinnedAppsTable(this);
    /**
     * An FtaAppsTable; the node and mime-type methods go through it, as do the 13-to-14 URI
     * encryption and the JSON part of getStoreSummary.
     */
    private FtaAppsTable nodeDao = new FtaAppsTable(this,keyStore);
    /**
     * A ServiceEndpointsTable; the event-hub methods go through it, and fixStoreEntries gets its
     * per-store map from it via getEventHubData.
     */
    private ServiceEndpointsTable eventHubDao = new ServiceEndpointsTable(this,keyStore);
    /**
     * A LeasePropertiesStore; getPolicyValue reads one property and hasPolicy saves one through
     * it.
     */
    private LeasePropertiesStore webSaaSPolicyDao = new LeasePropertiesStore (this,keyStore);
    /**
     * A WebSaaSPolicyTable; getPinnedApp, insertPinnedApp and countPinnedApps read, add and remove
     * policy documents per store through it.
     */
    private WebSaaSPolicyTable pinnedAppDao = new WebSaaSPolicyTable(this);
    /**
     * Fetches the cipher singleton again rather than reading keyStore; both values come from
     * AndroidKeystoreCipher.getInstance.
     */
    private SyncMetaDataStore preferenceDao = new SyncMetaDataStore(this,AndroidKeystoreCipher.getInstance());

    /**
     * Private, so the only instance is the one SingletonHolder builds.
     */
    private ReceiverSqliteHelper()
    {
        // The null argument selects the default cursor factory; version 26 must equal the target
        // of the last upgrade step (25 to 26) and the version onCreate passes to
        // WebSaaSPolicyTable, so adding a step means raising all three together.
        super(CitrixApplication.getAppContext(), "CitrixReceiverInternal", null, 26);
    }

    /**
     * The JVM initializes SingletonHolder once, on its first use from getInstance, under its
     * class-initialization lock, so the helper and all its table objects are built lazily and
     * exactly once even if the first calls race.
     */
    private static class SingletonHolder
    {
        static final ReceiverSqliteHelper instance = new ReceiverSqliteHelper();
    }

    public static ReceiverSqliteHelper getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Each upgradeVersionNToM method moves the schema up by exactly one version and runs only from
     * onUpgrade, inside the framework's upgrade transaction; an uncaught SQLiteException there
     * rolls the whole upgrade back and leaves the stored version unchanged, so the next open
     * retries it.
     */
    private void upgradeVersion17To18(SQLiteDatabase db){
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 17 to 18.");
        db.execSQL("ALTER TABLE WebSaaSPolicy ADD upload_v1 STRING");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 17 to 18. Completed");
    }

    private void upgradeVersion18To19(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 18 to 19.");
        db.execSQL("ALTER TABLE StoreList ADD CameraAccess TEXT");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 18 to 19. Completed");

        // Guarded because DirectICAStoreList is created at step 9 to 10 already holding
        // CameraAccess, so a database upgraded from version 9 or lower gets a duplicate-column
        // error here; catching it lets the remaining steps run.
        try{
            db.execSQL("ALTER TABLE DirectICAStoreList ADD CameraAccess TEXT");
        }catch(SQLiteException sle){
            // Ignored; the upgrade goes on.
        }
    }

    private void upgradeVersion19To20(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 19 to 20.");
        // The default fills existing rows with the string 'FALSE', so stores saved before this
        // step read 'FALSE' rather than null.
        db.execSQL("ALTER TABLE StoreList ADD PromptLoginEnabled TEXT DEFAULT 'FALSE'");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 19 to 20. Completed");
    }

    private void upgradeVersion1To2(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 1 to 2.");
        db.execSQL("CREATE TABLE IF NOT EXISTS EventHubData(" +"StoreId STRING," +"EndPoint STRING,"
                +"Token STRING,"+"Expiry STRING,customerId STRING,DsAuth STRING" +")");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 1 to 2. Completed");
    }
    private void upgradeVersion20To21(SQLiteDatabase db) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Analysis:Upgrading from DB Version 20 to " + "21.");
        // setForceRefreshPreference has already applied the force-refresh flag; its returned
        // editor is reused to store -1 as the WebSaaS policy last-refresh time, committed by a
        // second asynchronous apply.
        setForceRefreshPreference().putLong("PreferenceWebSaaSPolicyLastRefreshTime", -1).apply();
        AppLogger.warn(LOG_TAG, "Analysis:Upgrading from DB Version 20 to 21. Completed");
    }

    private void upgradeVersion2To3(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 2 to 3.");
        db.execSQL("CREATE TABLE IF NOT EXISTS PinnedAppsList(" + "CurrentStore STRING," + "PinnedAppICAUri STRING,"+"PinnedAppResID STRING,"+"PinnedAppResPublishedContent STRING,"+"pinnedAppStoreSRID STRING"+")");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 2 to 3. Completed");
    }

    private void upgradeVersion3To4(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 3 to 4.");
        db.execSQL("ALTER TABLE StoreList ADD Srid TEXT");
        db.execSQL("CREATE TABLE IF NOT EXISTS CasEventPayload(" +"StoreId STRING,"
                +"EventType STRING,"+"TimeStamp STRING,"+ "Payload STRING" +")");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 3 to 4. Completed");
    }

    private void upgradeVersion4To5(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 4 to 5.");
        db.execSQL("CREATE TABLE IF NOT EXISTS FTAAppsList(" + "StoreID STRING," + "FTAAppICAUri STRING,"+ "FTAAppMimeType STRING"+")");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 4 to 5. Completed");
    }

    private void upgradeVersion5To6(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 5 to 6.");

        // Session cookies are cleared before the token-service and workspace columns are added to
        // StoreList.
        ReceiverUtils.PlatformHelper.clearSessionCookies();


        db.execSQL("ALTER TABLE StoreList ADD TokenServiceURL TEXT");
        db.execSQL("ALTER TABLE StoreList ADD TokenValidationServiceURL TEXT");
        db.execSQL("ALTER TABLE StoreList ADD IsWorkspace INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD ActiveWorkspaceStoreAddress TEXT");
        db.execSQL("ALTER TABLE StoreList ADD AthenaPrimaryToken TEXT");
        db.execSQL("ALTER TABLE StoreList ADD AthenaSecondaryTokenShareFile TEXT");
        db.execSQL("ALTER TABLE StoreList ADD AthenaAuthDomain TEXT");
        db.execSQL("ALTER TABLE StoreList ADD ShareFileData TEXT");
        db.execSQL("ALTER TABLE StoreList ADD IsActiveFrontDoorStore INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD XMSHost TEXT");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 5 to 6. Completed");
    }

    private void upgradeVersion6To7(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 6 to 7.");
        db.execSQL("ALTER TABLE StoreList ADD AccessSSODataURL TEXT");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 6 to 7. Completed");
    }

    private void upgradeVersion7To8(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 7 to 8.");
        db.execSQL("ALTER TABLE StoreList ADD WebUIURL TEXT");
        db.execSQL("ALTER TABLE StoreList ADD WebAuthUri TEXT");
        db.execSQL("ALTER TABLE StoreList ADD WebResourceURI TEXT");
        db.execSQL("ALTER TABLE StoreList ADD IsActiveStore INTEGER");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 7 to 8. Completed");
    }

    private void upgradeVersion8To9(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 8 to 9.");
        db.execSQL("ALTER TABLE StoreList ADD IsScreenCaptureDisabled INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD DeviceRegistrationUrl TEXT");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 8 to 9. Completed");
    }

    private void upgradeVersion9To10(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 9 to 10.");
        // Seven StoreList columns are added; the DirectICAStoreList table created after them
        // already has MicrophoneAccess, LocationAccess and CameraAccess, which steps 11-12, 13-14
        // and 18-19 add again under try/catch.
        db.execSQL("ALTER TABLE StoreList ADD EndpointUrl TEXT");
        db.execSQL("ALTER TABLE StoreList ADD AuthEndpointUrl TEXT");
        db.execSQL("ALTER TABLE StoreList ADD CasTicketUrl TEXT");
        db.execSQL("ALTER TABLE StoreList ADD OidcConfiguration TEXT");
        db.execSQL("ALTER TABLE StoreList ADD CustomerId TEXT");
        db.execSQL("ALTER TABLE StoreList ADD StoreGuId TEXT");
        db.execSQL("ALTER TABLE StoreList ADD CdmAccess TEXT");
        //Adding the data base table for Direct ICA Store.
        db.execSQL("CREATE TABLE IF NOT EXISTS DirectICAStoreList (_id integer primary key autoincrement, " +
                "DirectICAStore TEXT,"+
                "CdmAccess TEXT,"+
                "MicrophoneAccess TEXT,"+
                "LocationAccess TEXT,"+
                "CameraAccess TEXT"+
                ");");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 9 to 10. Completed");
    }

    private void upgradeVersion21To22(SQLiteDatabase sqLiteDatabase) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 21 to 22.");
        sqLiteDatabase.execSQL("ALTER TABLE StoreList ADD AcrValues TEXT");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 21 to 22. Completed");
    }

    private void upgradeVersion22To23(SQLiteDatabase sqLiteDatabase) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 22 to 23,");
        sqLiteDatabase.execSQL("ALTER TABLE StoreList ADD WebUICapabilities TEXT");
        // Only sets the force-refresh flag; the returned editor is not used.
        setForceRefreshPreference();
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 22 to 23. Completed");
    }

    /**
     * Mutates the list in place: each element is cast to IStoreRepository.UserStoreInput, so an
     * element of any other type throws ClassCastException, and each roaming StoreFrontStore gets
     * its properties replaced by the map from getEventHubData for its store id, one call per
     * roaming store. Other stores pass through unchanged.
     */
    private void fixStoreEntries(List stores) {
        for (Iterator it = stores.iterator(); it.hasNext();) {
            IStoreRepository.UserStoreInput userStoreInput = (IStoreRepository.UserStoreInput)it.next();
            if( userStoreInput.getStore() instanceof StoreFrontStore &&
                    userStoreInput.getStore().isRoaming() ) {
                StoreFrontStore storeFrontStore = (StoreFrontStore) userStoreInput.getStore();
                HashMap eventHubData = getEventHubData(storeFrontStore.getStoreId());
                storeFrontStore.replaceProperties(eventHubData);
            }
        }
    }

    private void upgradeVersion23To24(SQLiteDatabase db) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 23 to 24.");
        db.execSQL(StoreListDao.UPGRADE_V24_SQL);
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 23 to 24. Completed");
    }

    private void upgradeVersion24To25(SQLiteDatabase db) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 24 to 25.");
        db.execSQL("ALTER TABLE PinnedAppsList ADD pinnedAppStoreSRID STRING DEFAULT NULL");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 24 to 25. Completed");
    }

    private void upgradeVersion25To26(SQLiteDatabase db) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 25 to 26");
        // Both new flags default to the string 'FALSE' for rows that already exist.
        db.execSQL("ALTER TABLE StoreList ADD devicePostureEnabled TEXT DEFAULT 'FALSE'");
        db.execSQL("ALTER TABLE StoreList ADD devicePostureSendOriginDomain TEXT DEFAULT 'FALSE'");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 25 to 26. Completed");
    }

    private void upgradeVersion10To11(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 10 to 11.");
        db.execSQL("ALTER TABLE StoreList ADD UserId TEXT");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 10 to 11. Completed");
    }

    private void upgradeVersion11To12(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 11 to 12");
        db.execSQL("ALTER TABLE StoreList ADD MicrophoneAccess TEXT");

        try{
            // Guarded for the same reason as the CameraAccess step: DirectICAStoreList already has
            // MicrophoneAccess when it was created at step 9 to 10.
            db.execSQL("ALTER TABLE DirectICAStoreList ADD MicrophoneAccess TEXT");
        }catch(SQLiteException sle){
            // Ignored; the upgrade goes on.
        }
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 11 to 12 Completed");
    }

    private void upgradeVersion12To13(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 12 to 13.");
        // allows foreign key support in the database..
        enableForeignKeys(db);
        // The upgrade's db handle is passed down to storeListDao because reopening the database
        // through the helper while onUpgrade runs makes SQLiteOpenHelper throw. The endpoints
        // table built next allows one URL per service name per store, and its rows go away with
        // their StoreList row through the cascade while foreign keys are on.
        storeListDao.createTable(db);
        storeListDao.createIndexes(db);
        // Table for service endpoint names and URLs per store.
        db.execSQL("CREATE TABLE IF NOT EXISTS StoreFrontServiceEndpointsTable " + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "StoreId STRING," +
                "serviceName STRING," +
                "serviceUrl STRING "  + "," +
                "UNIQUE (StoreId,serviceName)" +
                "FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE " +
                ");");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 12 to 13. Completed");
    }

    /*
     * Log row with values, masked if asked for.
     */
    public static void appendCursorRow(final Cursor c, final StringBuilder buffer, boolean maskValue) {
        // Writes only the cursor's current row: its position and an opening brace, one indented
        // name=value line per column, then a closing brace, each on its own line; at position 0
        // with columns Name and Url that gives "0 {", "   Name=…", "   Url=…", "}". With maskValue
        // set, each value becomes a marker that tells only whether it was null or empty.
        String[] names = c.getColumnNames();
        int x, j;
        buffer.append(c.getPosition() + " {" + "\n" );
        for (j = 0, x = names.length; j < x; j++) {
            String value = null;
            // getString throws SQLiteException for values it cannot turn into text, such as blobs;
            // the column is still written, with "<unprintable>" as its value.
            try {
                value = c.getString(j);
                if(maskValue) {
                    value = TextUtils.isEmpty(value)?"<No Value Found>":"<Value found>";
                }
            } catch (SQLiteException e) {
                value = "<unprintable>";
            }
            buffer.append("   " + names[j] + "=" + value + "\n");
        }
        buffer.append("}" + "\n");
    }

    /* Dump cursor contents in a human-readable form */
    public static String cursorToString(final Cursor c, boolean maskValues) {
        // Saves the caller's position, rewinds to -1 so that the first moveToNext lands on row 0,
        // walks every row, then restores the position; the cursor is left open. A null cursor
        // yields only the "<<<<<" end marker.
        StringBuilder buffer = new StringBuilder();
        if (c != null) {
            int position = c.getPosition();
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                appendCursorRow(c, buffer, maskValues);
            }
            c.moveToPosition(position);
        }
        buffer.append("<<<<<" + "\n");
        return buffer.toString();
    }

    private void upgradeVersion13To14(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 13 to 14.");
        db.execSQL("CREATE TABLE IF NOT EXISTS LeasePropertiesTable " + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "StoreId STRING," +
                "leaseProperties STRING"  + "," +
                "UNIQUE (StoreId)" +
                "FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE " +
                ");");
        db.execSQL("ALTER TABLE StoreList ADD IsPreviousLogoutExplicit INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD IsAdvancedWorkspaceResiliencyEnabled TEXT");
        db.execSQL("ALTER TABLE StoreList ADD LocationAccess TEXT");
        db.execSQL("ALTER TABLE StoreList ADD NGS_AAAC_Cookie TEXT");
        // Existing FTA URIs are encrypted through the upgrade's db handle, and
        // PushDataSourceSharedPref runs its own encryptOnUpgrade in the same step.
        nodeDao.encryptExistingUris(db);
        new PushDataSourceSharedPref().encryptOnUpgrade();
        // The create statement comes from getCreateTableSql with the version passed in: 14 here,
        // 26 in onCreate.
        db.execSQL(WebSaaSPolicyTable.Companion.getCreateTableSql(14));
        setForceRefreshPreference();
        // Guarded because LocationAccess already exists when DirectICAStoreList was created at
        // step 9 to 10.
        try{
            db.execSQL("ALTER TABLE DirectICAStoreList ADD LocationAccess TEXT");
        }catch(SQLiteException sle){
            // Ignored; the upgrade goes on.
        }
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 13 to 14. Completed");
    }

    /**
     * Closes the cursor before returning, so the caller must not use it afterwards. An empty
     * cursor (moveToFirst false) gives only the header and a blank line, without the "<<<<<"
     * marker. Values are written unmasked.
     */
    public static String tableToString(String tableName, Cursor c){
        StringBuilder sb = new StringBuilder();
        sb.append("Table : ");
        sb.append(tableName);
        sb.append("\n");
        if(c.moveToFirst()) {
            sb.append(cursorToString(c, false));
        }
        sb.append("\n");
        c.close();
        return sb.toString();
    }

    private void upgradeVersion14To15(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 14 to 15.");
        // Create ZalbeLiaMetaData table
        db.execSQL("CREATE TABLE IF NOT EXISTS ZalbeLiaMetaDataTable " + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NodeName STRING," +
                "StoreId STRING," +
                "ParentNodeId INTEGER," +
                "CreateTime STRING," +
                "Etag STRING," +
                "LastModified STRING," +
                "NodeType INTEGER" +","+
                "UNIQUE (_id)" +
                "FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE " +
                ");");
        db.execSQL("ALTER TABLE StoreList ADD IsCacheReady INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD Domain TEXT");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 14 to 15. Completed");
    }

    private void enableForeignKeys(SQLiteDatabase db){
        if(!db.isReadOnly()){
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    private void upgradeVersion15To16(SQLiteDatabase db)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 15 to 16.");
        db.execSQL("ALTER TABLE StoreList ADD LastCLLaunchTime INTEGER");
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 15 to 16. Completed");
    }

    /**
     * Concatenates, in this order, the StoreList dump, the PNA favorites dump, the pinned-apps
     * dump and the FTA apps JSON.
     */
    public String getStoreSummary(Context context){
        StringBuilder sb = new StringBuilder();
        sb.append(storeListDao.dumpTable());
        sb.append(endpointDao.dumpTable());
        sb.append(serviceEndpointDao.dumpTable());
        sb.append(nodeDao.getFtaAppsJson());
        return sb.toString();
    }

    //Encrypts the existing plain text data.
    private void encryptAllData(SQLiteDatabase db){
        // Runs from onUpgrade after every migration step has finished, so both passes work on the
        // final schema; it covers StoreList rows and event-hub data only.
        AppLogger.warn("SQLLiteDBWrapper","Encrypting All Data in DB");
        //Store list and event hub data.
        storeListDao.encryptAllRows(db);
        leaseDao.reencryptEventHubData(db);
        AppLogger.warn("SQLLiteDBWrapper","Encrypting All Data in DB. Completed");
    }

    /**
     * Sets the force-refresh flag in the "fcmSharedPreference" file with an asynchronous apply,
     * then returns the same editor so a caller can queue more edits and apply again, as
     * upgradeVersion20To21 does.
     */
    private SharedPreferences.Editor setForceRefreshPreference() {
        Context appContext = CitrixApplication.getAppContext();
        SharedPreferences pref = appContext.getSharedPreferences("fcmSharedPreference",
                appContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("PreferenceForceRefreshEndpointsAndAccountData", true).apply();
        return editor;
    }

    private void upgradeVersion16To17(SQLiteDatabase sqLiteDatabase) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 16 to 17.");
        sqLiteDatabase.execSQL(StoreListDao.UPGRADE_V17_SQL);
        AppLogger.warn(LOG_TAG, "Upgrading from DB Version 16 to 17. Completed");
    }

    /**
     * Removes the policy and endpoints last-refresh times from the same preferences file, each
     * with its own apply; removing a key that is absent changes nothing.
     */
    private void clearRefreshTimes() {
        // Reset the following refresh timers.
        Context appContext = CitrixApplication.getAppContext();
        SharedPreferences pref = appContext.getSharedPreferences("fcmSharedPreference",
                appContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("PreferenceWebSaaSPolicyLastRefreshTime").apply();
        editor.remove("PreferenceEndpointsLastRefreshTime").apply();
    }

    public String getPolicyValue(String policyName) {
        return webSaaSPolicyDao.getLeaseProperty(policyName);
    }

    public void setStoreTimestamp(String storeId, long timestamp) {
        storeListDao.setStoreTimestamp(storeId, timestamp);
    }

    /**
     * Reads the stores through storeListDao, then patches roaming StoreFront entries with
     * fixStoreEntries before returning the same list object.
     */
    public List getStoreList() {
        List storeList = storeListDao.getStoreList();
        fixStoreEntries(storeList);
        return storeList;
    }

    public int insertStore(String storeId, Store store) {
        return storeListDao.insertStore(storeId, store);
    }

    public int insertStores(String storeId, List stores) {
        return storeListDao.insertStores(storeId, stores);
    }

    /**
     * Only a roaming StoreFrontStore clears the refresh times, and it does so before the row is
     * updated; any other store goes straight to storeListDao.
     */
    public int updateStore(String storeId, Store store) {
        // clear refresh timestamps for StoreFront store
        if(store instanceof StoreFrontStore) {
            if(store.isRoaming()) {
                clearRefreshTimes();
            }
        }
        return storeListDao.updateStore(storeId,store);
    }

    public int countStoreRowsByKey(String key, String value) {
        return storeListDao.countStoreRowsByKey(key, value);
    }

    public void deleteStoreEntry(String storeId) {
        storeListDao.deleteStore(storeId);
    }

    /**
     * Returns the result of PinnedAppsTable.getPinnedAppResIds for the store.
     */
    public List getServiceEndpoints(String storeId) {
        return serviceEndpointDao.getPinnedAppResIds(storeId);
    }

    /**
     * The argument order changes on the way through: storeSrid moves to second place in the
     * addPinnedApps call.
     */
    public int addPinnedApp(String storeId, String icaUri, String resId, String publishedContent, String storeSrid) {
        return serviceEndpointDao.addPinnedApps(storeId, storeSrid, icaUri, resId, publishedContent);
    }

    public void removeStoreRecord(String storeId) {
        storeListDao.removeStoreRecord(storeId);
    }

    /**
     * Forwards the store id and URL to PinnedAppsTable.removePinnedApps and returns its int
     * result.
     */
    public int countServiceEndpoints(String storeId, String serviceUrl) {
        return serviceEndpointDao.removePinnedApps(storeId, serviceUrl);
    }

    public int countStoreRows(String lockValue, String storeId) {
        return storeListDao.countStoreRows(lockValue, storeId);
    }

    /**
     * Looks up one URL by name for the store in ServiceEndpointsTable.
     */
    public String getEventHubValue(String storeId, String name) {
        return eventHubDao.getServiceEndpointUrlByName(storeId, name);
    }

    /**
     * Saved under the key "AMLLoginViewType" for that store; getLoginViewType reads the same key
     * back.
     */
    public boolean setLoginViewType(String storeId, String loginType) {
        return storeListDao.setPreferenceValue(storeId, "AMLLoginViewType", loginType);
    }

    /**
     * Returns the ServiceEndpointsTable map for the store; fixStoreEntries feeds this map into
     * replaceProperties.
     */
    public HashMap getEventHubData(String storeId) {
        return eventHubDao.getServiceEndpoints(storeId);
    }

    public String getLoginViewType(String storeId) {
        return storeListDao.getPreferenceValue(storeId, "AMLLoginViewType");
    }

    public WebSaaSPolicyDocument getPinnedApp(String storeId, String webUri) {
        return pinnedAppDao.getPolicies(storeId, webUri);
    }

    public Hashtable getLeaseTable(String id) {
        return leaseDao.getEventHubData(id);
    }

    /**
     * Passes the preference name to SyncMetaDataStore.deleteByStoreId as its only argument.
     */
    public void removePreference(String prefName) {
        preferenceDao.deleteByStoreId(prefName);
    }

    public Long getPreferenceLong(String prefName, Long defaultValue) {
        return preferenceDao.getParentNodeId(prefName, defaultValue);
    }

    /**
     * Forwards the name, the LeaseNodeServer and the default to SyncMetaDataStore.insertNode and
     * returns its long result.
     */
    public long getPreferenceLongWithDefault(String prefName, LeaseNodeServer lease, long defaultValue) {
        return preferenceDao.insertNode(prefName, lease, defaultValue);
    }

    /**
     * Forwards the name and node list to SyncMetaDataStore.deleteNodes.
     */
    public void setPreferenceList(String prefName, List nodes) {
        preferenceDao.deleteNodes(prefName, nodes);
    }

    public List getPreferenceList(String prefName, int nodeType) {
        return preferenceDao.getChildNodes(prefName, nodeType);
    }

    /**
     * Forwards the store id to SyncMetaDataStore.resetLastModified.
     */
    public void refresh(String storeId) {
        preferenceDao.resetLastModified(storeId);
    }

    /**
     * Arguments go to FtaAppsTable.addFtaApp in the same order, and its int result is returned.
     */
    public int updateNode(String appId, String type, String status) {
        return nodeDao.addFtaApp(appId, type, status);
    }

    public List getNodeChildren(String nodeMimeType) {
        return nodeDao.getUrisForMimeType(nodeMimeType);
    }

    /**
     * Forwards the name and node set to SyncMetaDataStore.resetMetaData.
     */
    public void setPreferenceSet(String preferenceName, HashSet nodes) {
        preferenceDao.resetMetaData(preferenceName, nodes);
    }

    /**
     * Forwards all three strings in the same order to SyncMetaDataStore.findNodeId and returns its
     * int result.
     */
    public int setPreferenceString(String preferenceName, String storeId, String lastModified) {
        return preferenceDao.findNodeId(preferenceName, storeId, lastModified);
    }

    /**
     * Returns the boolean from LeasePropertiesStore.saveLeaseProperties, which receives the name
     * and the value.
     */
    public boolean hasPolicy(String policyName, String policyValue) {
        return webSaaSPolicyDao.saveLeaseProperties(policyName, policyValue);
    }

    /**
     * Returns the int from FtaAppsTable.deleteForStore for the given argument.
     */
    public int countNodes(String mimeType) {
        return nodeDao.deleteForStore(mimeType);
    }

    public List getNodeList(String nodeMimeType) {
        return nodeDao.getStoreIdsForMimeType(nodeMimeType);
    }

    public List getNodes(String appId) {
        return nodeDao.getMimeTypesForStore(appId);
    }

    public boolean putEventHubData(String serviceUrl, HashMap serviceData) {
        return eventHubDao.insertServiceEndpoints(serviceUrl, serviceData);
    }

    public LeaseNodeClient getPreferenceObject(String preferenceName, String name) {
        return preferenceDao.getNodeByName(preferenceName, name);
    }

    /**
     * Hands the document to WebSaaSPolicyTable.addPolicies for the store and returns its int
     * result.
     */
    public int insertPinnedApp(String storeId, WebSaaSPolicyDocument pinnedApp) {
        return pinnedAppDao.addPolicies(storeId, pinnedApp);
    }

    /**
     * Returns the int from EventHubDataTable.deleteEventHubData for the store.
     */
    public int countLeaseRows(String storeId) {
        return leaseDao.deleteEventHubData(storeId);
    }

    /**
     * All four arguments, range included, go to SyncMetaDataStore.updateNode in the same order.
     */
    public long getPreferenceLongRange(String prefName, LeaseNodeServer node, long defaultValue, long range) {
        return preferenceDao.updateNode(prefName, node, defaultValue, range);
    }

    public void setStoreFlag(String storeId, boolean isValid) {
        storeListDao.setStoreFlag(storeId, isValid);
    }

    /**
     * Returns the int from WebSaaSPolicyTable.removePolicies for the store.
     */
    public int countPinnedApps(String storeId) {
        return pinnedAppDao.removePolicies(storeId);
    }

    public List getEndpoints(Store store, String storeId) {
        return endpointDao.getPnaFavorites(store, storeId);
    }

    public int insertEndpoint(Store store, String storeId, String endpoint) {
        return endpointDao.addPnaFavorite(store, storeId, endpoint);
    }

    /**
     * Parameters pass through by position to EventHubDataTable.addEventHubData: serviceId,
     * endPoint, expiryTime, refreshTime, customerId, serviceUrl.
     */
    public boolean updateLease(String serviceId, String endPoint, String expiryTime, String refreshTime, String customerId, String serviceUrl) {
        return leaseDao.addEventHubData(serviceId, endPoint, expiryTime, refreshTime, customerId, serviceUrl);
    }

    /**
     * Forwards the service id and the set to ServiceEndpointsTable.removeServiceEndpoints and
     * returns its int result.
     */
    public int countEventHubEntries(String serviceId, Set endPointPairs) {
        return eventHubDao.removeServiceEndpoints(serviceId, endPointPairs);
    }

    /**
     * Forwards to PnaFavoritesTable.removePnaFavorite with the same three arguments.
     */
    public int updateEndpoint(Store store, String storeId, String endpoint) {
        return endpointDao.removePnaFavorite(store, storeId, endpoint);
    }

    /**
     * The framework calls this for a database that has no stored version, inside its own
     * transaction. Every table is built here in its latest form, so a fresh install never runs an
     * upgrade step; a new column therefore has to go both here and into a new step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "OnCreate Started");
        // allows foreign key support in the database..
        enableForeignKeys(db);
        // Creates the stable structure for storing store information
        db.execSQL(StoreListDao.CREATE_STORE_LIST_TABLE);
        // StoreList is created first; StoreFrontServiceEndpointsTable, LeasePropertiesTable and
        // ZalbeLiaMetaDataTable below declare foreign keys to StoreList(StoreId) with ON DELETE
        // CASCADE.
        db.execSQL("CREATE TABLE IF NOT EXISTS PNAList(" + "CurrentStore STRING," + "UserName STRING,"+ "PNAResourceId TEXT"+")");
        db.execSQL("CREATE TABLE IF NOT EXISTS EventHubData(" +"StoreId STRING," +"EndPoint STRING,"+"Token STRING,"+"Expiry STRING,customerId STRING,DsAuth STRING" +")");
        db.execSQL("CREATE TABLE IF NOT EXISTS PinnedAppsList(" + "CurrentStore STRING," + "PinnedAppICAUri STRING,"+"PinnedAppResID STRING,"+"PinnedAppResPublishedContent STRING,"+"pinnedAppStoreSRID STRING"+")");
        db.execSQL("CREATE TABLE IF NOT EXISTS FTAAppsList(" + "StoreID STRING," + "FTAAppICAUri STRING,"+ "FTAAppMimeType STRING"+")");
        db.execSQL("CREATE TABLE IF NOT EXISTS CasEventPayload(" +"StoreId STRING," +"EventType STRING,"+"TimeStamp STRING,"+ "Payload STRING" +")");
        db.execSQL("CREATE TABLE IF NOT EXISTS DirectICAStoreList (_id integer primary key autoincrement, " +
                "DirectICAStore TEXT,"+
                "CdmAccess TEXT,"+
                "MicrophoneAccess TEXT,"+
                "LocationAccess TEXT,"+
                "CameraAccess TEXT"+
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS StoreFrontServiceEndpointsTable " + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "StoreId STRING," +
                "serviceName STRING," +
                "serviceUrl STRING "  + "," +
                "UNIQUE (StoreId,serviceName)" +
                "FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE " +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS LeasePropertiesTable " + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "StoreId STRING," +
                "leaseProperties STRING"  + "," +
                "UNIQUE (StoreId)" +
                "FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE " +
                ");");

        // 26 matches the schema version passed to the constructor.
        db.execSQL(WebSaaSPolicyTable.Companion.getCreateTableSql(26));

        // Create ZalbeLiaMetaData table
        db.execSQL("CREATE TABLE IF NOT EXISTS ZalbeLiaMetaDataTable " + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NodeName STRING," +
                "StoreId STRING," +
                "ParentNodeId INTEGER," +
                "CreateTime STRING," +
                "Etag STRING," +
                "LastModified STRING," +
                "NodeType INTEGER" +","+
                "UNIQUE (_id)" +
                "FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE " +
                ");");
        AppLogger.warn(LOG_TAG, "OnCreate Succeded");
    }

    /**
     * Runs on every open, after onCreate or onUpgrade when one of them applies, so each new
     * connection gets foreign-key enforcement.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        enableForeignKeys(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        final String LOG_TAG = "SQLLiteDBWrapper";
        AppLogger.warn(LOG_TAG, "OnUpgrade Started");
        // Creates the stable structure for storing store information, does not create new if already exists
        db.execSQL(StoreListDao.CREATE_STORE_LIST_TABLE);
        // PNAList is also created if absent before any step runs.
        db.execSQL("CREATE TABLE IF NOT EXISTS PNAList(" + "CurrentStore STRING," + "UserName STRING,"+ "PNAResourceId TEXT"+")");
        if (oldVersion != newVersion) {
            int i = oldVersion;
            // i walks from oldVersion up to newVersion - 1, and case i runs the step from i to
            // i+1, so the steps run once each in ascending order whatever order the cases are
            // written in; upgrading from 12 to 26 runs cases 12 through 25, fourteen steps.
            while(i < newVersion)
            {
                switch(i)
                {
                    case 20:
                        upgradeVersion20To21(db);
                        break;
                    case 21:
                        upgradeVersion21To22(db);
                        break;
                    case 22:
                        upgradeVersion22To23(db);
                        break;
                    case 23:
                        upgradeVersion23To24(db);
                        break;
                    case 24:
                        upgradeVersion24To25(db);
                        break;
                    case 25:
                        upgradeVersion25To26(db);
                        break;
                    case 17:
                        upgradeVersion17To18(db);
                        break;
                    case 18:
                        upgradeVersion18To19(db);
                        break;
                    case 19:
                        upgradeVersion19To20(db);
                        break;
                    case 1:
                        upgradeVersion1To2(db);
                        break;
                    case 2:
                        upgradeVersion2To3(db);
                        break;
                    case 3:
                        upgradeVersion3To4(db);
                        break;
                    case 4:
                        upgradeVersion4To5(db);
                        break;
                    case 5:
                        upgradeVersion5To6(db);
                        break;
                    case 6:
                        upgradeVersion6To7(db);
                        break;
                    case 7:
                        upgradeVersion7To8(db);
                        break;
                    case 8:
                        upgradeVersion8To9(db);
                        break;
                    case 9:
                        upgradeVersion9To10(db);
                        break;
                    case 10:
                        upgradeVersion10To11(db);
                        break;
                    case 11:
                        upgradeVersion11To12(db);
                        break;
                    case 12:
                        upgradeVersion12To13(db);
                        break;
                    case 13:
                        upgradeVersion13To14(db);
                        break;
                    case 14:
                        upgradeVersion14To15(db);
                        break;
                    case 15:
                        upgradeVersion15To16(db);
                        break;
                    case 16:
                        upgradeVersion16To17(db);
                        break;
                    // A version with no step, such as 0 or 26 and above, is only logged, and the
                    // loop moves on to the next number.
                    default:
                        AppLogger.warn(LOG_TAG, "Invalid version : " + i);
                }
                i++;
            }
            // Checked once, after the loop: upgrading from 4 runs steps 4 to 25 and then
            // encryptAllData, while upgrading from 6 skips the encryption.
            if(oldVersion <= 5) {
                // Databases from version 5 or older get their data encrypted.
                encryptAllData(db);
            }
        }
        AppLogger.warn(LOG_TAG, "OnUpgrade Succeeded");
    }

}
