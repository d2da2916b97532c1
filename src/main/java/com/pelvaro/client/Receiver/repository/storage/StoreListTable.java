/*
 * Persists the stores found during the auth flow in one SQLite table, one row per store, each
 * tagged with the user input it came from, and rebuilds typed store objects from those rows.
 * addStore upserts a row matched on store type plus case-insensitive URL. The removeStore
 * overloads and removeAllStores each wrap their delete in their own transaction. These methods
 * return 0 on success and -1 on an exception, and the removeStore overloads return 1 when no row
 * matched. getStores reads every row back and picks the store class from the stored type ordinal.
 * Gateway lists, beacon lists and the default gateway are packed into TEXT columns by paired
 * static encode and decode helpers that share the two delimiter characters, so each encoder and
 * its decoder must change together.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.CitrixWIServer;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * When user enter any user input in Auth flow, that is written in the database.
 * Any User input can have multiple store associated stored in the database.
 * Storetype and URL uniquely identify a store.
 */

public class StoreListTable implements IStoreSource {
    private static final String TAG = "StoreListTable";

    /**
     * Single table name shared by the create, alter, select, update and delete statements in this
     * class.
     */
    private static final String STORELIST_TABLE_NAME = "StoreList";

    /**
     * Column names serve both to build the schema and, through getColumnIndex, to read rows back
     * by name rather than by position, so getStores does not depend on the order of columns in the
     * table.
     */
    private static final String STORELIST_KEY_USER_INPUT = "UserInput";
    private static final String STORELIST_KEY_STORE_TYPE = "StoreType";
    private static final String STORELIST_KEY_ADDRESS = "Address";
    private static final String STORELIST_KEY_URL = "URL";
    private static final String STORELIST_KEY_IS_PREFERRED = "IsPreferred";
    private static final String STORELIST_KEY_IS_VIAGATEWAY = "IsViaGateway";
    private static final String STORELIST_KEY_GATEWAYS = "Gateways";
    private static final String STORELIST_KEY_BEACONS = "Beacons";
    private static final String STORELIST_KEY_IS_WEBUI_READY = "IsWebUIReady";
    private static final String STORELIST_KEY_IS_MANDATORY = "IsMandatory";
    private static final String STORELIST_KEY_USER_NAME = "UserName";
    private static final String STORELIST_KEY_DISPLAY_NAME = "DisplayName";
    private static final String STORELIST_KEY_USE_RSA_TOKEN = "UseRSAToken";
    private static final String STORELIST_KEY_USING_SMARTCARD_AUTH = "UsingSmartCardAuth";
    /**
     * The store id column is read back in getStores as the StoreFront auth URL and as the nickname
     * of WI and PNA stores, besides being passed to each constructor.
     */
    private static final String STORELIST_KEY_STORE_ID = "StoreId";
    private static final String STORELIST_KEY_DEFAULT_GATEWAY = "DefaultGateway";
    /**
     * Holds store.getSRID() on write and is read back into setStoreKey; this is the column that
     * the v3-to-v4 alter statement adds.
     */
    private static final String STORELIST_SRID = "Srid";

    /**
     * Booleans are INTEGER 0/1, StoreType holds the enum ordinal, and Gateways, Beacons and
     * DefaultGateway hold the delimited Base64 text built by the helpers below. IF NOT EXISTS
     * makes running it on an existing table a no-op.
     */
    static final String STORELIST_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + STORELIST_TABLE_NAME + " (" +
                    STORELIST_KEY_USER_INPUT + " TEXT," + STORELIST_KEY_USER_NAME + " TEXT," + STORELIST_KEY_STORE_TYPE + " INTEGER," + STORELIST_KEY_ADDRESS +
                    " TEXT," + STORELIST_KEY_URL + " TEXT," + STORELIST_KEY_IS_PREFERRED + " INTEGER," + STORELIST_KEY_IS_VIAGATEWAY +
                    " INTEGER," + STORELIST_KEY_GATEWAYS +
                    " TEXT," + STORELIST_KEY_BEACONS + " TEXT," + STORELIST_KEY_IS_WEBUI_READY + " INTEGER," + STORELIST_KEY_IS_MANDATORY +
                    " INTEGER, " + STORELIST_KEY_DISPLAY_NAME + " TEXT," + STORELIST_KEY_USE_RSA_TOKEN + " INTEGER," +
                    STORELIST_KEY_USING_SMARTCARD_AUTH + " INTEGER," + STORELIST_KEY_STORE_ID + " TEXT," + STORELIST_KEY_DEFAULT_GATEWAY + " TEXT," + STORELIST_SRID + " TEXT);";

    /**
     * Adds only the Srid column. A table built from the create statement above already has Srid,
     * and SQLite rejects adding a column whose name already exists.
     */
    static final String ALTER_STORELIST_TABLE_V3_TO_V4 = "ALTER TABLE " + STORELIST_TABLE_NAME + " ADD " +
            STORELIST_SRID + " TEXT";

    /**
     * Encoded URLs cannot contain either delimiter, because Base64 output uses only letters,
     * digits, '+', '/' and '='. The constants are public so other code can call
     * getBase64StringFromGateways with the same separators.
     */
    public static final char RECORD_DELIMETER = ';'; // All the gateways are delimeted without any spaces by ; character.
    /**
     * '|' is a regex metacharacter, so the decoders prefix it with a backslash before
     * String.split; an unescaped "|" matches the empty string and would split between every
     * character.
     */
    public static final char SUBRECORD_DELIMETER = '|'; // All the various fields of a Gateways are delimeted without any spaces by | character.

    /**
     * A database is obtained on each call through getReadableDatabase or getWritableDatabase;
     * nothing in this class closes the database itself, only the cursor.
     */
    private SQLiteOpenHelper mSQLiteOpenHelper = null;

    public StoreListTable(SQLiteOpenHelper sqLiteOpenHelper) {
        mSQLiteOpenHelper = sqLiteOpenHelper;
    }

    /**
     * this returns a list of store which correspond to valid userInput.
     *
     * @return List of stores wrapped together with their user input.
     */
    @Override
    @NonNull
    public List<IStoreRepository.UserStoreInput> getStores() {
        Log.i(TAG, "getStores Started");
        List<IStoreRepository.UserStoreInput> stores = new ArrayList<>();
        // The type is stored as an ordinal, so this array maps it back. Reordering Store.StoreType
        // would reinterpret existing rows, and an ordinal past the end throws into the catch
        // below.
        Store.StoreType theTypes[] = Store.StoreType.values();
        Cursor cursor = null;

        String SELECT_QUERY =
                String.format("SELECT * FROM %s",
                        STORELIST_TABLE_NAME
                );
        // Every row is read regardless of user input; each result carries its own input in
        // UserStoreInput. The query runs before the try, so a failure here reaches the caller
        // instead of being logged.
        cursor = mSQLiteOpenHelper.getReadableDatabase().rawQuery(SELECT_QUERY, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String userInput = cursor.getString(cursor.getColumnIndex(STORELIST_KEY_USER_INPUT)); // Store userinput for future Use.
                    String currentAddress = cursor.getString(cursor.getColumnIndex(STORELIST_KEY_ADDRESS));
                    String userName = cursor.getString(cursor.getColumnIndex(STORELIST_KEY_USER_NAME));
                    // addStore writes these flags as 1 or 0; any nonzero value reads as true.
                    boolean currentIsWebUIReady = (cursor.getInt(cursor.getColumnIndex(STORELIST_KEY_IS_WEBUI_READY)) != 0);
                    boolean currentIsPrefecred = (cursor.getInt(cursor.getColumnIndex(STORELIST_KEY_IS_PREFERRED)) != 0);
                    boolean currentIsMandatory = (cursor.getInt(cursor.getColumnIndex(STORELIST_KEY_IS_MANDATORY)) != 0);
                    boolean currentUseRSAToken = (cursor.getInt(cursor.getColumnIndex(STORELIST_KEY_USE_RSA_TOKEN)) != 0);
                    boolean currentUsingSmartCardAuth = (cursor.getInt(cursor.getColumnIndex(STORELIST_KEY_USING_SMARTCARD_AUTH)) != 0);
                    String currentDisplayName = cursor.getString(cursor.getColumnIndex(STORELIST_KEY_DISPLAY_NAME));
                    String currentStoreId = cursor.getString(cursor.getColumnIndex(STORELIST_KEY_STORE_ID));
                    String currentSRID = cursor.getString(cursor.getColumnIndex(STORELIST_SRID));

                    // A stored URL that no longer parses throws into the outer catch and ends the
                    // whole scan, keeping only the rows already added. Number-format or index
                    // errors from the decode helpers end the scan the same way.
                    URL currentURL = new URL(cursor.getString(cursor.getColumnIndex(STORELIST_KEY_URL)));
                    Store.StoreType currentStoreType = theTypes[cursor.getInt(cursor.getColumnIndex(STORELIST_KEY_STORE_TYPE))];  // Valid value of StoreType
                    // addStore returns early for CITRIX_SERVER and writes no row, so this branch
                    // only skips such rows if they are present.
                    if (currentStoreType == Store.StoreType.CITRIX_SERVER) {
                        Log.i(TAG, "There should not be any CITRIX_SERVER type store in database. Ignored. Current Address " + currentAddress + ", Current URL: " + currentURL);
                    } else {
                        CitrixStoreFront currentStore;
                        // Decoding runs for every non-skipped row before the switch, including WI
                        // and PNA rows, which ignore the decoded lists. An empty column yields an
                        // empty list, or null for the default gateway.
                        List<Gateway> currentGateways = getGatewaysFromStringBase64(cursor.getString(cursor.getColumnIndex(STORELIST_KEY_GATEWAYS)), RECORD_DELIMETER, SUBRECORD_DELIMETER);
                        List<Beacon> currentBeacons = getBeaconsFromStringBase64(cursor.getString(cursor.getColumnIndex(STORELIST_KEY_BEACONS)), RECORD_DELIMETER, SUBRECORD_DELIMETER);
                        Gateway currentDefaultGateway = getGatewayFromStringBase64(cursor.getString(cursor.getColumnIndex(STORELIST_KEY_DEFAULT_GATEWAY)), SUBRECORD_DELIMETER);
                        switch (currentStoreType) {
                            case CITRIX_STOREFRONT:
                                // Empty gateway and beacon lists reach the constructor as null
                                // rather than as empty lists.
                                currentStore = new CitrixStoreFront(currentAddress, currentURL, (currentGateways.size() != 0) ? currentGateways : null,
                                        (currentBeacons.size() != 0) ? currentBeacons : null, currentStoreId);
                                // For StoreFront stores the StoreId column doubles as the auth
                                // URL.
                                currentStore.setAuthUrl(currentStoreId);
                                currentStore.setMandatoryStore(currentIsMandatory);
                                currentStore.setWebUIReady(currentIsWebUIReady);
                                currentStore.setUserName(userName);
                                // A null display name is turned into an empty string before
                                // setDisplayName.
                                if (currentDisplayName == null || currentDisplayName.isEmpty())
                                    currentDisplayName = "";

                                //default gateway
                                if (currentDefaultGateway != null)
                                    currentStore.setDefaultGateway(currentDefaultGateway);
                                currentStore.setDisplayName(currentDisplayName);
                                currentStore.setUseRSAToken(currentUseRSAToken);
                                currentStore.setUsingSmartCardAuth(currentUsingSmartCardAuth);
                                currentStore.setStoreKey(currentSRID);
                                stores.add(new IStoreRepository.UserStoreInput(userInput, currentStore));
                                break;
                            case CITRIX_WI_STORE:
                                // The IsViaGateway column is never read back. Via-gateway is set
                                // true exactly when a default gateway was decoded, and IsPreferred
                                // is applied only to WI stores.
                                CitrixWIServer wIStore = new CitrixWIServer(currentAddress, currentURL, currentStoreId);
                                wIStore.setNickname(currentStoreId);
                                wIStore.setUseRSAToken(currentUseRSAToken);
                                wIStore.setUsingSmartCardAuth(currentUsingSmartCardAuth);
                                if (currentDefaultGateway != null) {
                                    wIStore.setDefaultGateway(currentDefaultGateway);
                                    wIStore.setViaGateway(true);
                                }
                                wIStore.setWebUIReady(currentIsWebUIReady);
                                wIStore.setPreferred(currentIsPrefecred);
                                stores.add(new IStoreRepository.UserStoreInput(userInput, wIStore));
                                break;

                            case CITRIX_PNA:
                                // PNA rows restore neither the preferred flag nor the web UI ready
                                // flag; only gateway, token and smart card settings are applied.
                                CitrixPNAServer pnaStore = new CitrixPNAServer(currentAddress, currentURL, currentStoreId);
                                pnaStore.setNickname(currentStoreId);
                                pnaStore.setUseRSAToken(currentUseRSAToken);
                                pnaStore.setUsingSmartCardAuth(currentUsingSmartCardAuth);
                                if (currentDefaultGateway != null) {
                                    pnaStore.setDefaultGateway(currentDefaultGateway);
                                    pnaStore.setViaGateway(true);
                                }
                                stores.add(new IStoreRepository.UserStoreInput(userInput, pnaStore));
                                break;

                            // Reached by any StoreType value other than the three handled cases
                            // and CITRIX_SERVER, which was filtered earlier.
                            default:
                                Log.i(TAG, "getStores Unknown StoreType: " + currentStoreType);
                                break;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Exceptions from the loop are logged and swallowed, so the caller gets whatever list
            // was built before the failure.
            Log.i(TAG, "getStores Exception: " + e.getStackTrace().toString());
        } finally {
            // Closing in finally releases the cursor whether the loop completed or threw.
            if ((cursor != null) && !cursor.isClosed())
                cursor.close();
        }

        Log.i(TAG, "getStores Succeded Size: " + stores.size());
        return stores;
    }

    /**
     * This will add stores from list against key provided as userinput
     *
     * @param userInput
     * @param stores
     */
    @Override
    public int addStores(@NonNull String userInput, @NonNull List<Store> stores) {
        // Each addStore commits its own transaction, so stopping at the first nonzero code leaves
        // the earlier stores saved. An empty list returns 0. Because the loop breaks on the first
        // nonzero code, the OR only ever combines 0 with one result, so the returned value is that
        // store's code.
        int returnCode = 0;
        for (Store s : stores) {
            returnCode |= addStore(userInput, s);
            if (returnCode != 0) {
                break;
            }
        }

        return returnCode;
    }

    /**
     * This will remove all the stores corresponding to UserInput. This does not remove any store which is
     * against to any other UserInput.
     *
     * @param userInput for which all store associations will be removed.
     */
    @Override
    public int removeStore(@NonNull String userInput) {
        // Deletes every row for this user input, across all store types and URLs.
        Log.i(TAG, "removeStore based on UserInput Started");
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        int rowsImpacted = 0;
        db.beginTransaction();
        try {
            // Both the column and the argument are upper-cased, so inputs "AbC" and "abc" delete
            // the same rows.
            rowsImpacted = db.delete(STORELIST_TABLE_NAME, "UPPER(" + STORELIST_KEY_USER_INPUT + ")=?",
                    new String[]{userInput.toUpperCase()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.i(TAG, "removeStore Exception: " + e.getStackTrace().toString());
            // Returning from the catch still runs finally. endTransaction without
            // setTransactionSuccessful rolls the delete back.
            return -1;
        } finally {
            db.endTransaction();
        }

        // Zero deleted rows maps to 1, kept distinct from the -1 error code.
        if (rowsImpacted == 0) {
            Log.i(TAG, "removeStore Unable to remove the stores based on UserInput, can't find it.");
            return 1;
        }

        Log.i(TAG, "removeStore based on UserInput Succeeded.");
        return 0;
    }

    /**
     * This API is invoked, when we know both UserInput and Store. Means we can uniquly identify the store
     * corresponding to the user input.
     *
     * @param userInput
     * @param store
     */
    @Override
    public int removeStore(@NonNull String userInput, @NonNull Store store) {
        Log.i(TAG, "removeStore based on UserInput and Store Started. UserInput:" + userInput);
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        int rowsImpacted = 0;
        db.beginTransaction();
        try {
            // Matches on all four of user input, type ordinal, address and URL, so only this
            // store's link to this input is deleted, and the same store saved under another input
            // stays. Text fields compare case-insensitively; the type compares as its ordinal
            // string.
            rowsImpacted = db.delete(STORELIST_TABLE_NAME, "UPPER(" + STORELIST_KEY_USER_INPUT + ")=? AND " +
                            STORELIST_KEY_STORE_TYPE + "=? AND UPPER(" + STORELIST_KEY_ADDRESS + ")=? AND UPPER(" + STORELIST_KEY_URL + ")=?",
                    new String[]{userInput.toUpperCase(), Integer.toString(store.getStoreType().ordinal()), store.getAddress().toUpperCase(),
                            store.getUrl().toString().toUpperCase()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.i(TAG, "removeStore Exception: " + e.getStackTrace().toString());
            return -1;
        } finally {
            db.endTransaction();
        }

        if (rowsImpacted == 0) {
            Log.i(TAG, "removeStore Unable to remove the store, can't find it.");
            return 1;
        }

        Log.i(TAG, "removeStore Succeeded.");
        return 0;
    }

    /**
     * this will add one store corresponding to a UserInput in database.
     *
     * @param userInput for which store are to be added.
     * @param store     to be associated with userInput
     * @return returns 0 for success and -1 for Error.
     */
    @Override
    public int addStore(@NonNull String userInput, @NonNull Store store) {
        Log.i(TAG, "addStore Started with userInput and store, UserInput:" + userInput);

        // @NonNull is only an annotation and is not enforced at runtime, so a null store still
        // reaches this check and returns -1.
        if (store == null) {
            return -1;
        }

        // CITRIX_SERVER stores count as success without writing a row; getStores likewise skips
        // that type.
        if (store.getStoreType() == Store.StoreType.CITRIX_SERVER) {
            Log.i(TAG, "Nothing is to be added for CITRIX_SERVER store type for any UserInput. Current UserInput: " + userInput);
            return 0;
        }

        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // A null full user name is stored as empty text rather than SQL NULL.
            String currentStoreUserName = store.getFullUserName();
            if(currentStoreUserName == null)
                currentStoreUserName = "";
            ContentValues values = new ContentValues();
            values.put(STORELIST_KEY_USER_INPUT, userInput);
            values.put(STORELIST_KEY_STORE_TYPE, store.getStoreType().ordinal());
            values.put(STORELIST_KEY_ADDRESS, store.getAddress());
            values.put(STORELIST_KEY_URL, store.getUrl().toString());
            values.put(STORELIST_KEY_IS_PREFERRED, ((store.isPreferred()) ? 1 : 0));
            values.put(STORELIST_KEY_IS_VIAGATEWAY, ((store.isViaGateway()) ? 1 : 0));
            // A StoreFrontStore that already holds a serialized gateway string has it stored
            // verbatim; otherwise the gateway list is encoded here. getStores always reads this
            // column through getGatewaysFromStringBase64.
            values.put(STORELIST_KEY_GATEWAYS, store instanceof StoreFrontStore && ((StoreFrontStore) store).getSerializedGateways() != null
                    ? ((StoreFrontStore) store).getSerializedGateways() : getBase64StringFromGateways(store.getGateways(), RECORD_DELIMETER, SUBRECORD_DELIMETER));
            values.put(STORELIST_KEY_BEACONS, getBase64StringFromBeacons(store.getBeacons(), RECORD_DELIMETER, SUBRECORD_DELIMETER));
            values.put(STORELIST_KEY_IS_WEBUI_READY, ((store.isWebUIReady()) ? 1 : 0));
            values.put(STORELIST_KEY_IS_MANDATORY, ((store.isMandatoryStore()) ? 1 : 0));
            values.put(STORELIST_KEY_USER_NAME, currentStoreUserName);
            values.put(STORELIST_KEY_DISPLAY_NAME, store.getDisplayName());
            values.put(STORELIST_KEY_USE_RSA_TOKEN, ((store.getUseRSAToken()) ? 1 : 0));
            values.put(STORELIST_KEY_USING_SMARTCARD_AUTH, ((store.getUsingSmartCardAuth()) ? 1 : 0));
            values.put(STORELIST_KEY_STORE_ID, store.getStoreId());
            // The default gateway is encoded with two fields, URL and auth type, and no enabled
            // flag. A null default gateway becomes empty text, which decodes back to null.
            values.put(STORELIST_KEY_DEFAULT_GATEWAY, getBase64StringFromGateway(store.getDefaultGateway(), SUBRECORD_DELIMETER));
            values.put(STORELIST_SRID, store.getSRID());
            // Upsert keyed on store type and case-insensitive URL only, not on user input or
            // address. Re-adding a known store under a different user input rewrites that row's
            // UserInput and other columns instead of adding a second row.
            int rows = db.update(STORELIST_TABLE_NAME, values, (STORELIST_KEY_STORE_TYPE + "=? AND UPPER(" + STORELIST_KEY_URL + ")=?"),
                    new String[]{Integer.toString(store.getStoreType().ordinal()), store.getUrl().toString().toUpperCase()});

            // Exactly one updated row is committed as is. Any other count, including zero, falls
            // through to insertOrThrow; if the insert fails, the catch returns -1 and the
            // transaction rolls back.
            if (rows == 1)
                db.setTransactionSuccessful();
            else {
                db.insertOrThrow(STORELIST_TABLE_NAME, null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.i(TAG, "addStore Exception: " + e.getStackTrace().toString());
            return -1;
        } finally {
            db.endTransaction();
        }

        Log.i(TAG, "addStore Succeeded");
        return 0;
    }

    /**
     * Remove stores corresponding to Address and URL.
     *
     * @param theStore
     * @return return 0 for success
     * return 1 for fail.
     * return <0 for error
     */
    @Override
    public int removeStore(@NonNull Store theStore) {

        Log.i(TAG, "removeStore with only store Started");
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        int rowsImpacted = 0;
        db.beginTransaction();
        try {
            // Without a user input, this removes the store from every user input that references
            // it, matching on type, address and URL; the two-argument overload removes just one
            // link.
            rowsImpacted = db.delete(STORELIST_TABLE_NAME,
                    STORELIST_KEY_STORE_TYPE + "=? AND UPPER(" + STORELIST_KEY_ADDRESS + ")=? AND UPPER("
                            + STORELIST_KEY_URL + ")=?",
                    new String[]{Integer.toString(theStore.getStoreType().ordinal()),
                            theStore.getAddress().toUpperCase(), theStore.getUrl().toString().toUpperCase()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.i(TAG, "removeStore Exception: " + e.getStackTrace().toString());
            return -1;
        } finally {
            db.endTransaction();
        }

        if (rowsImpacted == 0) {
            Log.i(TAG, "removeStore Unable to remove the store. Can't find it.");
            return 1;
        }

        Log.i(TAG, "removeStore Succeeded.");
        return 0;
    }

    @Override
    public int removeAllStores() {
        // Returns 0 whether or not any rows existed, since the delete count is not checked.
        Log.i(TAG, "removeAllStores Started");
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(STORELIST_TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.i(TAG, "removeAllStores Exception: " + e.getStackTrace().toString());
            return -1;
        } finally {
            db.endTransaction();
        }

        Log.i(TAG, "removeAllStores Succeded");
        return 0;
    }

    // Helper routines for getting Gateways from Base64 Submitted Strings and converting the gateways to base64 submitted strings.
    private static List<Gateway> getGatewaysFromStringBase64(String theInput, char theRecordDelimeter, char theSubRecordDelimeter) {
        // Expects records separated by ';', each with exactly three '|'-separated fields: Base64
        // URL, AuthType ordinal and enabled digit. A record with the wrong field count or an
        // unparseable URL is skipped. A non-numeric or out-of-range number throws out of this
        // method.
        String[] gatewayStringList, gatewayFields;
        int currentAuthTypeSubscript;
        byte[] currentGatewayURLBytes;
        List<Gateway> gateways = new ArrayList<>();
        Gateway currentGateway;
        AuthType authTypes[] = AuthType.values();
        // An empty string means no gateways, which is what the encoder writes for a null or empty
        // list.
        if (theInput.length() == 0) {
            return gateways;
        }

        // split with limit 0 drops trailing empty strings, so a trailing ';' adds no empty record.
        gatewayStringList = theInput.split(String.valueOf(theRecordDelimeter), 0);
        for (String gatewayString : gatewayStringList) {
            // A record with an empty first or last field splits into fewer than three parts and is
            // skipped here.
            gatewayFields = gatewayString.split("\\" + String.valueOf(theSubRecordDelimeter), 0);
            if (gatewayFields == null || gatewayFields.length != 3) {
                Log.i(TAG, "gatewayFields is null or no. of subfields is not 3, wrong entry, need to skip this.");
                continue;
            }
            // gatewayFields[0] is GatewayURLBASE64Encoded
            currentGatewayURLBytes = Base64.decode(gatewayFields[0].getBytes(), Base64.NO_WRAP);

            // gatewayFields[1] is GatewayAuthType.
            currentAuthTypeSubscript = Integer.valueOf(gatewayFields[1]);

            try {
                currentGateway = new Gateway(new URL(new String(currentGatewayURLBytes)), AMParams.authTypeToString(authTypes[currentAuthTypeSubscript]));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }

            // gatewayFields[2] is isPreferred
            currentGateway.setEnabled((Integer.valueOf(gatewayFields[2]) == 1) ? "true" : "false");

            gateways.add(currentGateway);
        }
        return gateways;
    }

    /**
     * Inverse of getGatewaysFromStringBase64. Two gateways with auth type ordinals 2 (enabled) and
     * 0 (disabled) build "<url64>|2|1;<url64>|0|0;" in the loop. The final substring then drops
     * the trailing ';'. Auth types are stored as ordinals, so the order of AuthType is part of the
     * stored format.
     */
    public static String getBase64StringFromGateways(List<Gateway> theInput, char theRecordDelimeter, char theSubRecordDelimeter) {
        if (theInput == null || theInput.size() == 0) {
            return "";
        }

        String bas64GatewayString, base64GatewaysStringCombined = "";
        for (Gateway g : theInput) {
            bas64GatewayString = Base64.encodeToString(g.getUrl().toString().getBytes(), Base64.NO_WRAP);
            bas64GatewayString += theSubRecordDelimeter;
            bas64GatewayString += Integer.toString(g.getAuthType().ordinal());
            bas64GatewayString += theSubRecordDelimeter;
            if (g.isEnabled())
                bas64GatewayString += "1";
            else
                bas64GatewayString += "0";
            bas64GatewayString += theRecordDelimeter;
            base64GatewaysStringCombined += bas64GatewayString;
        }
        // The empty-list return above guarantees at least one record, so the string ends in ';'
        // and cutting one character removes exactly that delimiter.
        return base64GatewaysStringCombined.substring(0, base64GatewaysStringCombined.length() - 1);
    }

    //defaultGateway
    private static String getBase64StringFromGateway(Gateway gateway, char theSubRecordDelimeter) {
        // Encodes one gateway as "<url64>|<auth ordinal>", with no record delimiter or enabled
        // flag; null becomes empty text.
        if (gateway == null) {
            return "";
        }

        String base64GatewayString;
        base64GatewayString = Base64.encodeToString(gateway.getUrl().toString().getBytes(), Base64.NO_WRAP);
        base64GatewayString += theSubRecordDelimeter;
        base64GatewayString += Integer.toString(gateway.getAuthType().ordinal());
        return base64GatewayString;
    }

    //defaultGateway
    private static Gateway getGatewayFromStringBase64(String theInput, char theSubRecordDelimeter) {
        // Decodes the two-field default-gateway form. An empty string, a wrong field count or an
        // unparseable URL all yield null, so getStores leaves the default gateway unset.
        String[] gatewayFields;
        byte[] currentGatewayURLBytes;
        Gateway gateway = null;
        int currentAuthTypeSubscript;
        AuthType authTypes[] = AuthType.values();

        if (theInput.length() == 0) return null;

        gatewayFields = theInput.split("\\" + String.valueOf(theSubRecordDelimeter), 0);
        // The single-gateway form written by getBase64StringFromGateway has two fields, so a
        // three-field gateway-list record is rejected here.
        if (gatewayFields == null || gatewayFields.length != 2) {
            Log.i(TAG, "gatewayFields is null or no. of subfields is not 3, wrong entry, need to skip this.");
            return gateway;
        }
        // gatewayFields[0] is GatewayURLBASE64Encoded
        currentGatewayURLBytes = Base64.decode(gatewayFields[0].getBytes(), Base64.NO_WRAP);

        // gatewayFields[1] is GatewayAuthType.
        currentAuthTypeSubscript = Integer.valueOf(gatewayFields[1]);

        try {
            gateway = new Gateway(new URL(new String(currentGatewayURLBytes)), AMParams.authTypeToString(authTypes[currentAuthTypeSubscript]));
        } catch (MalformedURLException e) {
            gateway = null;
            e.printStackTrace();
        }
        return gateway;
    }

    // Helper routines for getting Beacons from Base64 Submitted Strings and converting the Beacons to base64 submitted strings.
    private static List<Beacon> getBeaconsFromStringBase64(String theInput, char theRecordDelimeter, char theSubRecordDelimeter) {
        // Same record layout as the gateway list but with two fields per record: Base64 URL and
        // BeaconType ordinal, and no enabled flag.
        String[] beaconFields, beaconStringList;
        int currentBeaconTypeSubscript;
        byte[] currentBeaconURLBytes;
        List<Beacon> beacons = new ArrayList<>();
        Beacon currentBeacon;
        Beacon.BeaconType beaconTypes[] = Beacon.BeaconType.values();
        if (theInput.length() == 0) {
            return beacons;
        }

        // Limit 0 drops trailing empty records, as in the gateway decoder.
        beaconStringList = theInput.split(String.valueOf(theRecordDelimeter), 0);
        for (String beaconString : beaconStringList) {
            beaconFields = beaconString.split("\\" + String.valueOf(theSubRecordDelimeter), 0);
            if (beaconFields == null || beaconFields.length != 2) {
                Log.i(TAG, "beaconFields is null or no. of subfields is not 2, wrong entry, need to skip this.");
                continue;
            }
            // beaconFields[0] is BeaconURLBASE64Encoded
            currentBeaconURLBytes = Base64.decode(beaconFields[0].getBytes(), Base64.NO_WRAP);

            // beaconFields[1] is BeaconType.
            currentBeaconTypeSubscript = Integer.valueOf(beaconFields[1]);

            try {
                // The type ordinal indexes BeaconType.values() directly, so reordering that enum
                // reinterprets stored beacons, and an ordinal past the end throws.
                currentBeacon = new Beacon(new URL(new String(currentBeaconURLBytes)), beaconTypes[currentBeaconTypeSubscript]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }

            beacons.add(currentBeacon);
        }
        return beacons;
    }

    /**
     * Beacons of type ordinals 1 and 0 become "<url64>|1;<url64>|0;" in the loop, and the final
     * substring drops the trailing ';'.
     */
    private static String getBase64StringFromBeacons(List<Beacon> theInput, char theRecordDelimeter, char theSubRecordDelimeter) {
        if (theInput == null || theInput.size() == 0) {
            return "";
        }

        String bas64BeaconString, base64BeaconStringCombined = "";
        for (Beacon b : theInput) {
            bas64BeaconString = Base64.encodeToString(b.getUrl().toString().getBytes(), Base64.NO_WRAP);
            bas64BeaconString += theSubRecordDelimeter;
            bas64BeaconString += Integer.toString(b.getType().ordinal());
            bas64BeaconString += theRecordDelimeter;
            base64BeaconStringCombined += bas64BeaconString;
        }
        // At least one record exists after the empty check, so the last character is always the
        // record delimiter being removed.
        return base64BeaconStringCombined.substring(0, base64BeaconStringCombined.length() - 1);
    }
}
