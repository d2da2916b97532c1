/*
 * Copies each readable store profile from the old profile database into the current store
 * repository, then renames the old database file to a .bak file. migrate checks that the file
 * exists and calls migrateProfiles, which walks the stores cursor from ProfileDatabase and hands
 * each row to readStore. readStore turns a row into a store input, pulling in that profile's
 * gateways and beacons through readGateways and readBeacons and, for PNA profile types, writing
 * favorites straight to the repository through addFavorites. readGateways reports which gateway is
 * the default by filling an AtomicInteger passed in as an out-parameter. One ProfileDatabase
 * reference is taken per migrateProfiles call and released in its finally block together with
 * closing the stores cursor.
 */
package app.profile.migration;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.ReceiverSqliteHelper;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Migrates the stores of the old Classic Receiver profile database.
 */
public class DatabaseUpgrader {
    private static final String CLASS_NAME = "DatabaseUpgrader";


    /**
     * The application context from the singleton is used both to find the database file path and
     * to open ProfileDatabase.
     */
    private Context getContext() {
        return CitrixApplication.getInstance().getApplicationContext();
    }

    /**
     * Protected and non-static, so a subclass can override which repository receives the migrated
     * stores and favorite endpoints.
     */
    protected ReceiverSqliteHelper getStoreRepository() {
        return ReceiverSqliteHelper.getInstance();
    }

    /**
     * Converts the row the stores cursor currently points at into a store input without moving the
     * cursor. It returns null when any required column is missing or the profile type is unknown.
     */
    private IStoreRepository.UserStoreInput readStore(ProfileDatabase db, final Cursor cursor) {

        String address = null;

        //retrieve profile entry
        int idIndex = cursor.getColumnIndex("_id");
        int profileTypeIndex = cursor.getColumnIndex("ProfileType");
        int hostNameIndex = cursor.getColumnIndex("hostName");
        int profileNameIndex = cursor.getColumnIndex("profileName");
        int usernameIndex = cursor.getColumnIndex("userName");
        int rsaIndex = cursor.getColumnIndex("useRSAToken");
        int samlIndex = cursor.getColumnIndex("usingSmartCardAuth");
        int gatewayIndex = cursor.getColumnIndex("DefaultGatewayId");

        // A missing column means the row cannot be read as expected, so it is skipped rather than
        // read with index -1.
        if((idIndex == -1) || (profileTypeIndex == -1) || (hostNameIndex == -1) ||
                (profileNameIndex == -1) || (usernameIndex == -1) || (rsaIndex == -1) ||
                (samlIndex == -1) || (gatewayIndex == -1)) {
            return null;
        }

        final int id = cursor.getInt(idIndex);
        final int profileType = cursor.getInt(profileTypeIndex);
        final String urlText = cursor.getString(hostNameIndex);
        final String profileName = cursor.getString(profileNameIndex);
        final String username = cursor.getString(usernameIndex);
        // Each migrated store gets a fresh upper-case random UUID; the old row id is used only to
        // look up its gateways, beacons and favorites.
        final String storeId = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        final boolean isUsingRsa = cursor.getInt(rsaIndex) != 0;
        final boolean useSaml = cursor.getInt(samlIndex) != 0;
        // A null user name becomes an empty session id, so the store and favorite endpoints get an
        // empty string instead of null.
        final String sessionId = (username == null) ? "" : username;
        final int defaultGatewayId = cursor.getInt(gatewayIndex);


        // remove the VPN prefix before doing anything
        address = UrlUtil.removeVpnPrefix(urlText);
        // The address with the VPN prefix removed is used both for the URL and as the store
        // address below.
        URL url = UrlUtil.toUrl(address);

        //Read Gateways
        final Cursor gatewaysCursor = db.queryGateways(id);
        // Out-parameter filled by readGateways. It stays 0 when no gateway row matches, so
        // get(defaultGatewayIndex) then picks the first gateway in the list.
        AtomicInteger defaultGatewayIndex = new AtomicInteger(0);
        final List<Gateway> gatewayList = readGateways(gatewaysCursor, defaultGatewayId, defaultGatewayIndex);
        if (null != gatewaysCursor && !gatewaysCursor.isClosed()) {
            gatewaysCursor.close();
        }

        //Read Beacons and Favorites
        final Cursor beaconCursor = db.queryBeacons(id);
        // The favorites cursor covers every profile and is filtered by profile id inside
        // addFavorites; only the PNA cases read it.
        final Cursor favoritesCursor = db.queryAllFavorites();
        final List<Beacon> beaconList = readBeacons(beaconCursor);
        if (null != beaconCursor && !beaconCursor.isClosed()) {
            beaconCursor.close();
        }


        IStoreRepository.UserStoreInput storeEntry;
        switch (profileType) {
            // Types 0 and 3 become PNA stores. As in every case, the smart-card flag goes to
            // setAllowed and the RSA flag to setHidden.
            case 0://PNA
            case 3:
                PnaStore defaultStoreRecord = new PnaStore(address, url, storeId);
                defaultStoreRecord.setAllowed(useSaml);
                defaultStoreRecord.setHidden(isUsingRsa);
                if (gatewayList != null && gatewayList.size() != 0) {
                    defaultStoreRecord.setGateway(gatewayList.get(defaultGatewayIndex.get()));
                }
                // Favorites are inserted as endpoints while the row is being read, before
                // migrateProfiles inserts the store itself.
                addFavorites(favoritesCursor, id, defaultStoreRecord, sessionId);
                storeEntry = new IStoreRepository.UserStoreInput(profileName, defaultStoreRecord);
                break;

            case 1:
                CitrixWiStore citrixWIStore = new CitrixWiStore(address, url, storeId);
                citrixWIStore.setAllowed(useSaml);
                citrixWIStore.setHidden(isUsingRsa);
                if (gatewayList != null && gatewayList.size() != 0) {
                    citrixWIStore.setGateway(gatewayList.get(defaultGatewayIndex.get()));
                }
                // Web interface stores are keyed by their lower-cased URL instead of by the
                // profile name, and this toLowerCase call uses the default locale.
                String key = url.toString().toLowerCase();
                storeEntry = new IStoreRepository.UserStoreInput(key, citrixWIStore);
                break;

            case 2:
            case 4:
            case 5:
                if (profileType == 5) {
                    // strip a trailing web/receiver.html page from the store address
                    String addressLowerCase = address.toLowerCase(Locale.ENGLISH);
                    if (addressLowerCase.endsWith("web/receiver.html")) {
                        address = address.substring(0, address.length() - 17);
                        url = UrlUtil.toUrl(address);
                    }
                }
                // Empty gateway or beacon lists are passed as null. readGateways and readBeacons
                // never return null, so size() is called on them directly.
                StoreFrontStore storeFront = new StoreFrontStore(address, url, gatewayList.size() == 0 ? null : gatewayList, beaconList.size() == 0 ? null : beaconList, storeId);
                storeFront.setSessionId(sessionId);
                storeFront.setAllowed(useSaml);
                storeFront.setHidden(isUsingRsa);
                // The store name is left empty, and the profile name becomes the input key below.
                storeFront.setName("");
                // only profile type 5 carries the default gateway over
                if (profileType == 5 && gatewayList.size() != 0) {
                    storeFront.setGateway(gatewayList.get(defaultGatewayIndex.get()));
                }

                storeEntry = new IStoreRepository.UserStoreInput(profileName, storeFront);
                break;

            // An unknown type is logged and yields null, which migrateProfiles skips.
            default:
                AppLogger.warn(CLASS_NAME, "Unknown ProfileType: " + profileType);
                storeEntry = null;
                break;
        }
        return storeEntry;
    }

    /**
     * Builds one Beacon per row from its type and address. A null or empty cursor, or a missing
     * column, gives an empty list. On an exception it logs the error and returns the beacons read
     * so far.
     */
    private List<Beacon> readBeacons(Cursor beaconCursor) {
        List<Beacon> beaconList = new ArrayList<>();
        if (beaconCursor == null || beaconCursor.getCount() == 0) {
            return beaconList;
        }
        try {
            if (beaconCursor.moveToFirst()) {
                int fieldIndexBeaconType = beaconCursor.getColumnIndex("BeaconType");
                if (fieldIndexBeaconType == -1) {
                    return beaconList;
                }

                final int fieldIndexBeaconAddress = beaconCursor.getColumnIndex("BeaconAddress");
                if (fieldIndexBeaconAddress == -1)
                    return beaconList;

                do {
                    final String avalue = beaconCursor.getString(fieldIndexBeaconType);
                    // Any type value other than "0" and "1" keeps the EXTERNAL default. A null
                    // type value throws, which ends the loop through the catch.
                    Beacon.BeaconType type = Beacon.BeaconType.EXTERNAL;
                    if (avalue.equalsIgnoreCase("0")) {
                        type = Beacon.BeaconType.INTERNAL;
                    } else if (avalue.equalsIgnoreCase("1")) {
                        type = Beacon.BeaconType.EXTERNAL;
                    }
                    URL url = UrlUtil.toUrl(beaconCursor.getString(fieldIndexBeaconAddress));
                    Beacon beacon = new Beacon(url, type);
                    beaconList.add(beacon);
                } while (beaconCursor.moveToNext());
            }
        } catch (Exception ex) {
            AppLogger.info(CLASS_NAME, "Old Classic Receiver database getBeaconsForProfileId Exception: " + AppLogger.stackTraceOf(ex));
        }
        return beaconList;
    }

    /**
     * Inserts one endpoint for each favorite row whose ProfileId equals id and whose favorite
     * column is exactly 1. An exception is logged and stops further inserts, while endpoints
     * already inserted stay.
     */
    private void addFavorites(Cursor favoritesCursor, int id, PnaStore pnaStore, String username) {
        if (favoritesCursor == null || favoritesCursor.getCount() == 0) {
            return;
        }
        ReceiverSqliteHelper helper = getStoreRepository();
        try {
            if (favoritesCursor.moveToFirst()) {

                //retrieve favorite entry
                int fieldIndexFProfileId = favoritesCursor.getColumnIndex("ProfileId");
                if (fieldIndexFProfileId == -1)
                    return;

                int fieldIndexFFavourite = favoritesCursor.getColumnIndex("favorite");
                if (fieldIndexFFavourite == -1)
                    return;

                int fieldIndexFFName = favoritesCursor.getColumnIndex("inName");
                if (fieldIndexFFName == -1)
                    return;

                do {
                    int profileId = favoritesCursor.getInt(fieldIndexFProfileId);
                    int isFavorite = favoritesCursor.getInt(fieldIndexFFavourite);
                    if ((isFavorite == 1) && (profileId == id)) {
                        String appName = favoritesCursor.getString(fieldIndexFFName);
                        helper.insertEndpoint(pnaStore, username, appName);
                    }
                } while (favoritesCursor.moveToNext());
            }
        } catch (Exception ex) {
            AppLogger.info(CLASS_NAME, "Old Classic Receiver database getFavoritesForPNA Exception: " + AppLogger.stackTraceOf(ex));
        }
    }

    /**
     * Builds gateways with their integer auth code converted through toAuthType and AMParams. It
     * marks one default gateway enabled and writes its list position into defaultGatewayIndex. The
     * default is the first row when defaultGatewayId is -1, otherwise the first row whose
     * GatewayID equals it. For example, rows with ids 4, 7 and 9 and a default of 7 give index 1.
     */
    private List<Gateway> readGateways(Cursor gateWayCursor, int defaultGatewayId, AtomicInteger defaultGatewayIndex) {
        List<Gateway> gateWays = new ArrayList<>();

        if (gateWayCursor == null || gateWayCursor.getCount() == 0) {
            return gateWays;
        }
        try {
            if (gateWayCursor.moveToFirst()) {
                // without a stored default gateway id the first gateway becomes the default
                boolean setDefaultFirst = (defaultGatewayId == -1);
                boolean gatewaySet = false;
                int index = 0;

                final int fieldIndexGAuth = gateWayCursor.getColumnIndex("GatewayAuth");
                if (fieldIndexGAuth == -1)
                    return gateWays;

                final int fieldIndexGAddr = gateWayCursor.getColumnIndex("GatewayAddress");
                if (fieldIndexGAddr == -1)
                    return gateWays;

                do {
                    final int authType = gateWayCursor.getInt(fieldIndexGAuth);
                    final String addr = gateWayCursor.getString(fieldIndexGAddr);
                    URL url = UrlUtil.toUrl(addr);
                    Gateway gateWay = new Gateway(url, AMParams.authTypeToString(toAuthType(authType)));
                    if (!gatewaySet) {
                        // GatewayID is looked up on each row until a default is found. If that
                        // column is missing, only the -1 case can choose a default.
                        int fieldIndexDefaultGatewayId = gateWayCursor.getColumnIndex("GatewayID");
                        if (setDefaultFirst || ((fieldIndexDefaultGatewayId >= 0) && (gateWayCursor.getInt(fieldIndexDefaultGatewayId) == defaultGatewayId))) {
                            gateWay.setEnabled("true");
                            defaultGatewayIndex.set(index);
                            gatewaySet = true;
                        }
                    }
                    gateWays.add(gateWay);
                    index++;
                } while (gateWayCursor.moveToNext());
            }
        } catch (Exception ex) {
            AppLogger.info(CLASS_NAME, "Old Classic Receiver database getGatewaysForProfileId Exception: " + AppLogger.stackTraceOf(ex));
        }
        return gateWays;
    }

    /**
     * Converts AuthType as integer to AuthType as enum
     */
    private AuthType toAuthType(int auth) {
        AuthType authType = AuthType.NONE;
        // Codes 1, 2 and 3 map to DOMAIN, RSA and DOMAIN_AND_RSA; 0 and any other code fall back
        // to NONE.
        switch (auth) {
            case 1:
                authType = AuthType.DOMAIN;
                break;
            case 2:
                authType = AuthType.RSA;
                break;
            case 3:
                authType = AuthType.DOMAIN_AND_RSA;
                break;
            default:
                AppLogger.verbose(CLASS_NAME, "Old authType found wasn't supported authType:" + authType);
                break;
        }
        return authType;
    }

    /**
     * Returns true when the stores table was walked without an exception, and also when the query
     * gives a null cursor. A failure partway through returns false and leaves the stores already
     * inserted in place.
     */
    private boolean migrateProfiles() {
        boolean result = true;
        ProfileDatabase db = ProfileDatabase.getInstance(getContext());
        Cursor storesCursor = db.queryUnifiedStores();
        if (null == storesCursor) {
            AppLogger.verbose(CLASS_NAME, "Old Classic Receiver database getAllProfileEntries returned NULL cursor.");
            return result;
        }

        ReceiverSqliteHelper helper = getStoreRepository();
        try {
            //retrieve profile entries
            if (storesCursor.moveToFirst()) {
                do {
                    // Rows that readStore rejects come back as null and are skipped without
                    // failing the migration.
                    IStoreRepository.UserStoreInput store = readStore(db, storesCursor);
                    if (null != store) {
                        helper.insertStore(store.getUserInput(), store.getStore());
                    }
                } while (storesCursor.moveToNext());
            }
        } catch (Exception ex) {
            AppLogger.info(CLASS_NAME, "Old Classic Receiver database getAllProfileEntries Exception: " + AppLogger.stackTraceOf(ex));
            result = false;
        } finally {
            // Closing the cursor and releasing the database share one branch, so the reference
            // taken by getInstance is released only when the cursor is still open at this point.
            if (!storesCursor.isClosed()) {
                storesCursor.close();
                ProfileDatabase.release(db);
            }
        }
        return result;
    }

    /**
     * Check if old classic receiver database exists
     *
     * @return true if old classic receiver database is migratable
     */
    public boolean needsMigration() {
        // Only the existence of the old database file decides; its contents are not checked.
        File dbFile = getContext().getDatabasePath(DatabaseHelper.DATABASE_NAME);
        if (dbFile.exists()) {
            AppLogger.verbose(CLASS_NAME, "Old Classic Receiver database exists, we need migration.");
            return true;
        } else {
            AppLogger.verbose(CLASS_NAME, "Old Classic Receiver database does not exist, we don't need migration.");
            return false;
        }
    }

    /**
     * Migrates the old database, then renames it to a backup file.
     */
    public void migrate() {
        Context context = getContext();
        File dbFile = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        if (!dbFile.exists()) {
            AppLogger.verbose(CLASS_NAME, "Old Classic Receiver database doesn't exist.");
            return;
        }

        // The old file is renamed to .bak on both success and failure. Once the rename succeeds,
        // needsMigration returns false, so the migration is not attempted again.
        boolean migrateSuccessful = migrateProfiles();
        if (!migrateSuccessful) {
            File dbFileBackup = context.getDatabasePath(DatabaseHelper.DATABASE_NAME+".bak");
            dbFile.renameTo(dbFileBackup);
            return;
        }
        File dbFileBackup = context.getDatabasePath(DatabaseHelper.DATABASE_NAME+".bak");
        dbFile.renameTo(dbFileBackup);
    }
}
