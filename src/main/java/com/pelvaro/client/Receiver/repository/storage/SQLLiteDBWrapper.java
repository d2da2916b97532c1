/*
 * Creates and migrates a six-table SQLite schema for stores, PNA favorites, event hub data, pinned
 * apps, FTA apps and CAS event payloads. It also exposes the store, PNA favorite, event hub,
 * pinned app and FTA app operations, each passed unchanged to one table helper object. The
 * singleton is reached through a lazy holder, and its constructor also hands the FTA helper the
 * keystore cipher singleton. onCreate and onUpgrade are framework callbacks that run when the file
 * is first opened. onUpgrade first makes sure every table exists, then runs stepwise migrations
 * that fall through from the stored version up to 5.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.keystore.AndroidKeystoreCipher;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.Hashtable;
import java.util.List;

/**
 * Single SQLiteOpenHelper for the app's internal database; the interface methods only forward to
 * one table helper each. The singleton's tables sit on ReceiverSqliteHelper, which owns the same
 * file at its current schema version (its upgrade from version 5 takes this helper's tables over).
 */
public class SQLLiteDBWrapper extends SQLiteOpenHelper
        implements IStoreSource, IPNAFavoritesTable, ICasTicketTable, IPinnedAppsTable, IFTAAppsTable{
    private static final String TAG = "SQLLiteDBWrapper";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion; a new step method and switch case are then needed, otherwise that old version
     * lands in the default branch, which only logs.
     */
    public static final int DATABASE_VERSION = 5;
    /**
     * File name given to SQLiteOpenHelper by both constructors, so the test instance opens a file
     * of the same name inside the context it is given.
     */
    public static final String DATABASE_NAME = "CitrixReceiverInternal";
    // Tables orchestration
    private StoreListTable mStoreTable = new StoreListTable(ReceiverSqliteHelper.getInstance());
    private PnaFavoritesTable mPNAFavTable = new PnaFavoritesTable(ReceiverSqliteHelper.getInstance());
    private CasTicketTable mCasTicketTable = new CasTicketTable(ReceiverSqliteHelper.getInstance());
    private PinToPhoneAppsTable mPinnedAppsTable = new PinToPhoneAppsTable(ReceiverSqliteHelper.getInstance());
    /**
     * Left unset here and built by each constructor with the keystore cipher singleton: on
     * ReceiverSqliteHelper for the singleton, on this wrapper itself for the test instance.
     */
    private FtaAppsTable mFTAAppsTable;

    /**
     * Returns the one shared instance; the holder class, and with it the constructor, is
     * initialized only on the first call, and JVM class initialization runs that construction
     * exactly once even under concurrent calls.
     */
    public static SQLLiteDBWrapper getInstance() {
        return SQLLiteDBWrapper.LazyHolder.INSTANCE;
    }

    private SQLLiteDBWrapper() {
        // Uses the application context from CitrixApplication; SQLiteOpenHelper does not open the
        // file here, so onCreate or onUpgrade only runs on the first getReadableDatabase or
        // getWritableDatabase call.
        super(CitrixApplication.getInstance().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mFTAAppsTable = new FtaAppsTable(ReceiverSqliteHelper.getInstance(), AndroidKeystoreCipher.getInstance());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "OnCreate Started");
        String CREATE_SLT_TABLE;
        // Full current schema for a new file; StoreList already has the Srid column, which older
        // files only gain through the ALTER in the version 3 to 4 step.
        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS StoreList (UserInput TEXT,UserName TEXT,StoreType INTEGER,Address TEXT,URL TEXT,IsPreferred INTEGER,IsViaGateway INTEGER,Gateways TEXT,Beacons TEXT,IsWebUIReady INTEGER,IsMandatory INTEGER, DisplayName TEXT,UseRSAToken INTEGER,UsingSmartCardAuth INTEGER,StoreId TEXT,DefaultGateway TEXT,Srid TEXT);";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS PNAList(CurrentStore STRING,UserName STRING,PNAResourceId TEXT)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS EventHubData(StoreId STRING,EndPoint STRING,Token STRING,Expiry STRING,customerId STRING,DsAuth STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS PinnedAppsList(CurrentStore STRING,PinnedAppICAUri STRING,PinnedAppResID STRING,PinnedAppResPublishedContent STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS FTAAppsList(StoreID STRING,FTAAppICAUri STRING,FTAAppMimeType STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS CasEventPayload(StoreId STRING,EventType STRING,TimeStamp STRING,Payload STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        Log.i(TAG, "OnCreate Succeded");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "OnUpgrade Started");

        String CREATE_SLT_TABLE;
        // Every table is ensured before the switch, so the ALTER in the 3 to 4 step always finds
        // StoreList present, and a file missing any table gets it back whatever its old version;
        // IF NOT EXISTS makes these no-ops for tables already there.
        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS StoreList (UserInput TEXT,UserName TEXT,StoreType INTEGER,Address TEXT,URL TEXT,IsPreferred INTEGER,IsViaGateway INTEGER,Gateways TEXT,Beacons TEXT,IsWebUIReady INTEGER,IsMandatory INTEGER, DisplayName TEXT,UseRSAToken INTEGER,UsingSmartCardAuth INTEGER,StoreId TEXT,DefaultGateway TEXT,Srid TEXT);";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS PNAList(CurrentStore STRING,UserName STRING,PNAResourceId TEXT)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS EventHubData(StoreId STRING,EndPoint STRING,Token STRING,Expiry STRING,customerId STRING,DsAuth STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS PinnedAppsList(CurrentStore STRING,PinnedAppICAUri STRING,PinnedAppResID STRING,PinnedAppResPublishedContent STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS CasEventPayload(StoreId STRING,EventType STRING,TimeStamp STRING,Payload STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS FTAAppsList(StoreID STRING,FTAAppICAUri STRING,FTAAppMimeType STRING)";
        db.execSQL(CREATE_SLT_TABLE);

        // The cases have no break until the end of the chain, so every step from the stored
        // version onward runs in order: oldVersion 2 runs 2 to 3, 3 to 4 and 4 to 5, while
        // oldVersion 4 runs only 4 to 5.
        if (oldVersion != newVersion) {
            switch (oldVersion) {
                case 0:
                case 1:
                    this.upgradeFromDBVersion_1_to_2(db);
                case 2:
                    this.upgradeFromDBVersion_2_to_3(db);
                case 3:
                    this.upgradeFromDBVersion_3_to_4(db);
                    // Case 3 ends with the 4 to 5 step and break, and the paths from 0, 1 and 2
                    // reach it by falling through.
                    this.upgradeFromDBVersion_4_to_5(db);
                    break;
                case 4:
                    this.upgradeFromDBVersion_4_to_5(db);
                    break;
                // Any old version not listed only logs, and nothing beyond the unconditional
                // creates above is changed.
                default:
                    Log.i(TAG, "Old Version is invalid.");
            }
        }
        Log.i(TAG, "OnUpgrade Succeded");
    }

    /**
     * The five FTA methods each pass their arguments unchanged to one FtaAppsTable method and
     * return whatever it returns.
     */
    @Override
    public int addFTAApps(@NonNull String storeId, @NonNull String FTAAppICAUri,
                          String AppMimeType) {
        return mFTAAppsTable.addFtaApp(storeId, FTAAppICAUri, AppMimeType);
    }

    @Override
    public int removeFTAApps(@NonNull String storeId) {
        return mFTAAppsTable.deleteForStore(storeId);
    }

    @Override
    public List<String> getFTAAppsMimeTypes(@NonNull String storeID) {
        return mFTAAppsTable.getMimeTypesForStore(storeID);
    }

    @Override
    public List<String> getFTAAppsResURI(@NonNull String mimetype) {
        return mFTAAppsTable.getUrisForMimeType(mimetype);
    }

    @Override
    public List<String> getFTAAppsStoreID(@NonNull String mimetype) {
        return mFTAAppsTable.getStoreIdsForMimeType(mimetype);
    }

    /**
     * The pinned app methods pass straight through to PinToPhoneAppsTable with the same arguments
     * and results.
     */
    @Override
    public int addPinnedApps(@NonNull String storeId, @NonNull String pinnedAppResourceURI,
                         @NonNull String pinnedAppResourceId, String pinnedAppPublishedContent) {
        return mPinnedAppsTable.addPinnedApps(storeId, pinnedAppResourceURI,
                pinnedAppResourceId, pinnedAppPublishedContent);
    }

    @Override
    public int removePinnedApps(@NonNull String storeId, String pinnedAppResourceId) {
        return mPinnedAppsTable.removePinnedApps(storeId, pinnedAppResourceId);
    }

    @Override
    public List<String> getPinnedAppsResIds(@NonNull String curStoreId) {
        return mPinnedAppsTable.getPinnedAppsResIds(curStoreId);
    }

    @Override
    public List<String> getPinnedAppsResURIs(@NonNull String curStoreId) {
        return mPinnedAppsTable.getPinnedAppsResURIs(curStoreId);
    }

    @Override
    public List<String> getPinnedAppsResPublishedContent(@NonNull String storeId) {
        return mPinnedAppsTable.getPinnedAppsResPublishedContent(storeId);
    }

    /**
     * The event hub methods are passed straight to CasTicketTable; the returned boolean, int or
     * Hashtable comes from that helper as is.
     */
    @Override
    public boolean addEventHubData(@NonNull String srid, @NonNull String endpoint,
                                   @NonNull String token, @NonNull String expiry,
                                   String customerId, String dsAuthHeader) {
        return mCasTicketTable.addEventHubData(srid, endpoint, token, expiry,
                customerId, dsAuthHeader);
    }

    @Override
    public int removeEventHubData(@NonNull String srid) {
        return mCasTicketTable.removeEventHubData(srid);
    }

    @Override
    public void removeAllEventHubData() {
        mCasTicketTable.removeAllEventHubData();
    }

    @Override
    public Hashtable getEventHubData(@NonNull String srid) {
        return mCasTicketTable.getEventHubData(srid);
    }

    /**
     * Store methods map one to one onto StoreListTable, including the three removeStore overloads
     * (by name, by user input plus store, by store object).
     */
    @Override
    public List<IStoreRepository.UserStoreInput> getStores() {
        return mStoreTable.getStores();
    }

    @Override
    public int addStores(@NonNull final String userInput,
                         @NonNull final List<Store> storeObjs) {
        return mStoreTable.addStores(userInput, storeObjs);
    }

    @Override
    public int removeStore(@NonNull String storeName) {
        return mStoreTable.removeStore(storeName);
    }

    @Override
    public int removeStore(@NonNull String userInput, @NonNull Store storeObj) {
        return mStoreTable.removeStore(userInput, storeObj);
    }

    @Override
    public int addStore(@NonNull String userInput, @NonNull final Store curStore) {
        return mStoreTable.addStore(userInput, curStore);
    }

    @Override
    public int removeStore(@NonNull final Store curStore) {
        return mStoreTable.removeStore(curStore);
    }

    @Override
    public int removeAllStores() {
        return mStoreTable.removeAllStores();
    }

    /**
     * Test-only constructor: opens the helper on the supplied context and gives this instance, not
     * ReceiverSqliteHelper, to the FTA table helper.
     */
    private SQLLiteDBWrapper(Context testContext) {
        super(testContext, DATABASE_NAME, null, DATABASE_VERSION);
        mFTAAppsTable = new FtaAppsTable(this, AndroidKeystoreCipher.getInstance());
    }

    public static SQLLiteDBWrapper getInstanceTest(Context testContext) {
        // Builds a new, separate wrapper on every call and never touches the singleton held by
        // LazyHolder.
        return new SQLLiteDBWrapper(testContext);
    }

    /**
     * The three PNA favorite methods pass the store, user name and resource id unchanged to
     * PnaFavoritesTable.
     */
    @Override
    public int addPNAFavorite(@NonNull final Store curStore,
                              @NonNull final String userName,
                              @NonNull final String pnaResourceId) {
        return mPNAFavTable.addPnaFavorite(curStore, userName, pnaResourceId);
    }

    @Override
    public int removePNAFavorite(@NonNull final Store curStore,
                                 @NonNull final String userName,
                                 @NonNull final String pnaResourceId) {
        return mPNAFavTable.removePnaFavorite(curStore, userName, pnaResourceId);
    }

    @Override
    public List<String> getPNAFavorites(@NonNull final Store curStore,
                                        @NonNull final String userName) {
        return mPNAFavTable.getPnaFavorites(curStore, userName);
    }

    /**
     * Called from onUpgrade after EventHubData has already been ensured, so IF NOT EXISTS makes
     * its CREATE a no-op there, and it can run repeatedly without error.
     */
    private void upgradeFromDBVersion_1_to_2(SQLiteDatabase db) {
        Log.i(TAG, "Upgrading from DB Version 1 to 2.");
        // added CasTicketTable from version 1 to version 2
        String CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS EventHubData(StoreId STRING,EndPoint STRING,Token STRING,Expiry STRING,customerId STRING,DsAuth STRING)";
        db.execSQL(CREATE_SLT_TABLE);
        Log.i(TAG, "Upgrading from DB Version 1 to 2. Completed");
    }

    private void upgradeFromDBVersion_2_to_3(SQLiteDatabase db) {
        Log.i(TAG, "Upgrading from DB Version 2 to 3.");
        // added Pin To Phone table from version 2 to version 3
        String CREATE_SLT_TABLE = "CREATE TABLE IF NOT EXISTS PinnedAppsList(CurrentStore STRING,PinnedAppICAUri STRING,PinnedAppResID STRING,PinnedAppResPublishedContent STRING)";
        db.execSQL(CREATE_SLT_TABLE);
        Log.i(TAG, "Upgrading from DB Version 2 to 3. Completed");
    }

    private void upgradeFromDBVersion_3_to_4(SQLiteDatabase db) {
        Log.i(TAG, "Upgrading from DB Version 3 to 4.");

        // added Srid for Stores table from version 3 to version 4
        String STORE_TABLE_V4 = "ALTER TABLE StoreList ADD Srid TEXT";
        // This is the one step that is not idempotent: SQLite rejects adding a column that already
        // exists, and since SQLiteOpenHelper runs onUpgrade in a transaction, that exception rolls
        // back the whole upgrade and leaves the stored version unchanged.
        db.execSQL(STORE_TABLE_V4);

        // added CasEventPayloadTable from version 3 to version 4
        String CAS_EVENT_PAYLOAD_TABLE_V4 = "CREATE TABLE IF NOT EXISTS CasEventPayload(StoreId STRING,EventType STRING,TimeStamp STRING,Payload STRING)";
        db.execSQL(CAS_EVENT_PAYLOAD_TABLE_V4);

        Log.i(TAG, "Upgrading from DB Version 3 to 4. Completed");
    }

    private void upgradeFromDBVersion_4_to_5(SQLiteDatabase db) {
        Log.i(TAG, "Upgrading from DB Version 4 to 5.");
        // added FTA table from version 4 to version 5
        String FTA_APPS_USERS_TABLE_V5 = "CREATE TABLE IF NOT EXISTS FTAAppsList(StoreID STRING,FTAAppICAUri STRING,FTAAppMimeType STRING)";
        // Like the 1 to 2 and 2 to 3 steps, this CREATE repeats one already run at the top of
        // onUpgrade, so it adds nothing on a normal upgrade path.
        db.execSQL(FTA_APPS_USERS_TABLE_V5);
        Log.i(TAG, "Upgrading from DB Version 4 to 5. Completed");
    }

    private static class LazyHolder {
        /**
         * INSTANCE is created when getInstance first touches LazyHolder, not when SQLLiteDBWrapper
         * itself is loaded.
         */
        static final SQLLiteDBWrapper INSTANCE = new SQLLiteDBWrapper();
    }
}
