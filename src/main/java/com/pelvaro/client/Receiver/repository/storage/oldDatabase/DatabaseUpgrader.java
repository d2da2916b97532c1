/*
 * Migrates store profiles from an older SQLite profile database into the current store repository.
 * The public upgrade entry point checks for the old database file and walks every profile row. For
 * each row, private helpers read gateways, beacons and, for PNA profiles, favorites from separate
 * cursors and combine them into one store object. Stores and favorites are written through the
 * shared SQLLiteDBWrapper singleton. The old file is then renamed with a .bak suffix, so the
 * existence check reports false afterwards if the rename succeeds.
 */
package com.pelvaro.client.Receiver.repository.storage.oldDatabase;

import android.database.Cursor;
import android.util.Log;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.SQLLiteDBWrapper;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.CitrixWIServer;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for managing stores migration from old Classic Receiver database.
 */
public class DatabaseUpgrader {

    private static final String TAG = "DatabaseUpgrader";

    /**
     * Turns each gateway row into a Gateway, mapping the stored auth integer through
     * getOldAuthTypeToNewAuthType, and marks one of them as preferred. A defaultGatewayID of -1
     * marks the first row; otherwise the first row whose GatewayID equals it is marked. That row's
     * list position is written to out_DefaultGatewayIndex, which keeps the caller's starting value
     * when nothing matches. Example: rows with IDs 7, 9 and 12 and a default of 9 give index 1.
     */
    private static List<Gateway> getGatewaysForProfileId(Cursor cursorGateways, int defaultGatewayID, AtomicInteger out_DefaultGatewayIndex) {
        List<Gateway> gateways = new ArrayList<Gateway>();
        if (cursorGateways == null || cursorGateways.getCount() == 0) {
            return gateways;
        }
        try {
            if (cursorGateways.moveToFirst()) {
                int gatewayCounter = 0;
                boolean makeFirstGatewayPreferred = defaultGatewayID == -1 ? true : false;
                // This flag keeps at most one gateway preferred, even if several rows share the
                // default ID.
                boolean gatewayHasBeenSet = false;
                do {
                    int oldAuthType = cursorGateways.getInt(cursorGateways.getColumnIndex("GatewayAuth"));
                    String currentAddress = cursorGateways.getString(cursorGateways.getColumnIndex("GatewayAddress"));
                    URL currentURL = UrlUtil.getURL(currentAddress);
                    Gateway currentGateway = new Gateway(currentURL, AMParams.getAuthTypeString(getOldAuthTypeToNewAuthType(oldAuthType)));

                    // Set default gateway if it isn't set already
                    if (!gatewayHasBeenSet) {
                        if (makeFirstGatewayPreferred || cursorGateways.getInt(cursorGateways.getColumnIndex("GatewayID")) == defaultGatewayID) {
                            currentGateway.setIsPreferred("true");
                            gatewayHasBeenSet = true;
                            out_DefaultGatewayIndex.set(gatewayCounter);
                        }
                    }
                    gateways.add(currentGateway);

                    gatewayCounter++;
                } while (cursorGateways.moveToNext());
            }
        } catch (Exception ex) {
            Log.i(TAG, "Old Classic Receiver database getGatewaysForProfileId Exception: " + ex.getStackTrace().toString());
        }
        return gateways;
    }

    /**
     * Writes favorites for one PNA store straight into the new database, keyed by user name, and
     * returns nothing. The cursor holds favorites of every profile, so each row must have favorite
     * equal to 1 and a ProfileId matching profileID.
     */
    private static void getFavoritesForPNA(Cursor cursorFavorites, int profileID, CitrixPNAServer pna, String userName) {
        if (cursorFavorites == null || cursorFavorites.getCount() == 0) {
            return;
        }
        SQLLiteDBWrapper newDB = SQLLiteDBWrapper.getInstance();
        try {
            if (cursorFavorites.moveToFirst()) {
                do {
                    // Obtain the profile Id for this entry
                    int curProfileId = cursorFavorites.getInt(cursorFavorites.getColumnIndex("ProfileId"));
                    // Make sure it is a favorite, and matches the profile id
                    if ((cursorFavorites.getInt(cursorFavorites.getColumnIndex("favorite")) == 1) && (curProfileId == profileID)) {
                        // Obtain the favorite resource name as well
                        String pnaFavRes = cursorFavorites.getString(cursorFavorites.getColumnIndex("inName"));
                        newDB.addPNAFavorite(pna, userName, pnaFavRes);
                    }
                } while (cursorFavorites.moveToNext());
            }
        } catch (Exception ex) {
            Log.i(TAG, "Old Classic Receiver database getFavoritesForPNA Exception: " + ex.getStackTrace().toString());
        }
    }

    /**
     * Reads every row of the cursor into a Beacon; the cursor is expected to hold only this
     * profile's beacons.
     */
    private static List<Beacon> getBeaconsForProfileId(Cursor cursorBeacons) {
        List<Beacon> beacons = new ArrayList<Beacon>();
        if (cursorBeacons == null || cursorBeacons.getCount() == 0) {
            return beacons;
        }
        try {
            if (cursorBeacons.moveToFirst()) {
                do {
                    // Obtain the beacon type for this entry
                    Beacon.BeaconType beaconType = Beacon.BeaconType.EXTERNAL;
                    String beaconTypeString = cursorBeacons.getString(cursorBeacons.getColumnIndex("BeaconType"));
                    if (beaconTypeString.equalsIgnoreCase("0")) {
                        beaconType = Beacon.BeaconType.INTERNAL;
                    } else if (beaconTypeString.equalsIgnoreCase("1")) {
                        beaconType = Beacon.BeaconType.EXTERNAL;
                    }
                    String currentAddress = cursorBeacons.getString(cursorBeacons.getColumnIndex("BeaconAddress"));
                    URL currentURL = UrlUtil.getURL(currentAddress);
                    Beacon currentBeacon = new Beacon(currentURL, beaconType);

                    beacons.add(currentBeacon);
                } while (cursorBeacons.moveToNext());
            }
        } catch (Exception ex) {
            Log.i(TAG, "Old Classic Receiver database getBeaconsForProfileId Exception: " + ex.getStackTrace().toString());
        }
        return beacons;
    }

    /**
     * Builds one store from the profile row the cursor currently points at, without moving the
     * cursor. A fresh upper-case random UUID becomes the store id, and profileType selects the
     * store kind. Unknown types return null, which the caller skips. The gateway and beacon
     * cursors are closed right after reading; the favorites cursor stays open until the end
     * because the PNA branch reads it.
     */
    private static IStoreRepository.UserStoreInput extractStoreWrapper(ProfileDatabase oldDB, Cursor cursor) {
        IStoreRepository.UserStoreInput extractedStore = null;
        int profileId = cursor.getInt(cursor.getColumnIndex("_id"));
        int profileType = cursor.getInt(cursor.getColumnIndex("ProfileType"));
        String currentAddress = cursor.getString(cursor.getColumnIndex("hostName"));
        String userInput = cursor.getString(cursor.getColumnIndex("profileName"));
        String userName = cursor.getString(cursor.getColumnIndex("userName"));
        String storeid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        boolean useRSAToken = cursor.getInt(cursor.getColumnIndex("useRSAToken")) != 0;
        boolean usingSmartCardAuth = cursor.getInt(cursor.getColumnIndex("usingSmartCardAuth")) != 0;
        // A null user name becomes empty, so the setters and favorite keys always receive a
        // string.
        userName = userName == null ? "" : userName;

        // Obtain the default gateway id
        int defaultGatewayId = cursor.getInt(cursor.getColumnIndex("DefaultGatewayId"));

        // The host name is converted by getVPNLessUrl before it is parsed, and the converted
        // string is the address given to every store constructor.
        currentAddress = UrlUtil.getVPNLessUrl(currentAddress);
        URL currentURL = UrlUtil.getURL(currentAddress);


        // Create gateways vector
        List<Gateway> gateways = null;
        // Starting at 0 means that when no gateway matches the default ID, the first gateway is
        // still used as the default.
        AtomicInteger out_defaultGatewayIndex = new AtomicInteger(0);
        Cursor cursorGateways = oldDB.getGatewayCursorForProfile(profileId);
        gateways = getGatewaysForProfileId(cursorGateways, defaultGatewayId, out_defaultGatewayIndex);

        if (cursorGateways != null && !cursorGateways.isClosed()) {
            cursorGateways.close();
        }

        // Create beacon vector
        Cursor cursorBeacons = oldDB.getAllBeaconsAllTypesForProfile(profileId);
        // Create favorites cursor
        Cursor cursorFavorites = oldDB.getAllFavoritesForAllProfiles();

        List<Beacon> beacons = getBeaconsForProfileId(cursorBeacons);
        if (cursorBeacons != null && !cursorBeacons.isClosed()) {
            cursorBeacons.close();
        }
        switch (profileType) {
            // PNA profiles
            case 0:
            case 3:
                CitrixPNAServer pna = new CitrixPNAServer(currentAddress, currentURL, storeid);
                pna.setUsingSmartCardAuth(usingSmartCardAuth);
                pna.setUseRSAToken(useRSAToken);
                // The index is used only when gateways exist, since get on an empty list would
                // throw.
                if (gateways != null && gateways.size() != 0) {
                    pna.setDefaultGateway(gateways.get(out_defaultGatewayIndex.get()));
                }

                // Only PNA types migrate favorites; the other branches leave the favorites cursor
                // unread.
                getFavoritesForPNA(cursorFavorites, profileId, pna, userName);
                extractedStore = new IStoreRepository.UserStoreInput(userInput, pna);
                break;
            // StoreFront profiles
            case 2:
            case 4:
                // Empty gateway and beacon lists are passed as null rather than as empty lists.
                // This branch sets no default gateway, although the preferred flag on the gateway
                // itself is kept.
                CitrixStoreFront storeFront = new CitrixStoreFront(currentAddress, currentURL, gateways.size() == 0 ? null : gateways,
                        beacons.size() == 0 ? null : beacons, storeid);
                storeFront.setUserName(userName);
                storeFront.setUsingSmartCardAuth(usingSmartCardAuth);
                storeFront.setUseRSAToken(useRSAToken);
                storeFront.setDisplayName("");

                extractedStore = new IStoreRepository.UserStoreInput(userInput, storeFront);
                break;
            // Web Interface profile
            case 1:
                CitrixWIServer webInterface = new CitrixWIServer(currentAddress, currentURL, storeid);
                webInterface.setUsingSmartCardAuth(usingSmartCardAuth);
                webInterface.setUseRSAToken(useRSAToken);
                if (gateways != null && gateways.size() != 0) {
                    webInterface.setDefaultGateway(gateways.get(out_defaultGatewayIndex.get()));
                }
                // For this type the profile name is replaced by the lower-cased URL text as the
                // user input.
                userInput = currentURL.toString().toLowerCase();
                extractedStore = new IStoreRepository.UserStoreInput(userInput, webInterface);
                break;
            // Gateway-hosted StoreFront profile
            case 5:
                if (currentAddress.toLowerCase(Locale.ENGLISH).endsWith("web/receiver.html")) {
                    currentAddress = currentAddress.substring(0, currentAddress.length() - "web/receiver.html".length());
                    currentURL = UrlUtil.getURL(currentAddress);
                }
                CitrixStoreFront controller = new CitrixStoreFront(currentAddress, currentURL, gateways.size() == 0 ? null : gateways,
                        beacons.size() == 0 ? null : beacons, storeid);
                controller.setUserName(userName);
                controller.setUsingSmartCardAuth(usingSmartCardAuth);
                controller.setUseRSAToken(useRSAToken);
                controller.setDisplayName("");
                if (gateways != null && gateways.size() != 0) {
                    controller.setDefaultGateway(gateways.get(out_defaultGatewayIndex.get()));
                }
                extractedStore = new IStoreRepository.UserStoreInput(userInput, controller);
                break;
            default:
                Log.i(TAG, "Unknown ProfileType: " + profileType);
                break;
        }
        if (cursorFavorites != null && !cursorFavorites.isClosed()) {
            cursorFavorites.close();
        }
        return extractedStore;
    }

    /**
     * Walks every profile row, converts each with extractStoreWrapper and adds the non-null
     * results to the new database. Returns false only when an exception escapes the loop, and
     * stores added before it remain. A null profile cursor still counts as success.
     */
    private static boolean migrateStoreListTable() {
        boolean migrationSuccess = true;
        ProfileDatabase oldDB = ProfileDatabase.obtainProfileDatabase(CitrixApplication.getInstance().getApplicationContext());
        Cursor cursorProfiles = oldDB.getAllProfileEntries();
        if (cursorProfiles == null) {
            Log.d(TAG, "Old Classic Receiver database getAllProfileEntries returned NULL cursor.");
        } else {
            SQLLiteDBWrapper newDB = SQLLiteDBWrapper.getInstance();
            try {
                if (cursorProfiles.moveToFirst()) {
                    do {
                        // extractStoreWrapper reads only the current row, leaving cursor movement
                        // to this loop.
                        IStoreRepository.UserStoreInput storeWrapper = extractStoreWrapper(oldDB, cursorProfiles);
                        if (storeWrapper != null) {
                            // Add the store to the changed store list
                            newDB.addStore(storeWrapper.getUserInput(), storeWrapper.getPreferredStore());
                        }
                    } while (cursorProfiles.moveToNext());
                }
            } catch (Exception ex) {
                Log.i(TAG, "Old Classic Receiver database getAllProfileEntries Exception: " + ex.getStackTrace().toString());
                migrationSuccess = false;
            } finally {
                // The old database handle is released here, inside the same check that closes the
                // cursor.
                if (cursorProfiles != null && !cursorProfiles.isClosed()) {
                    cursorProfiles.close();
                    ProfileDatabase.releaseProfileDatabase(oldDB);
                }
            }
        }
        return migrationSuccess;
    }

    /**
     * Check the existence of old Classic Receiver database.
     * @return true if old database exists, otherwise false.
     */
    public static boolean isMigrationFromClassicReceiverNeeded() {
        boolean upgradeNeeded;
        // This resolves the same path that upgradeDatabaseFromClassicReceiver renames, so once the
        // rename succeeds this returns false.
        File oldDB = CitrixApplication.getInstance().getApplicationContext().getDatabasePath(DatabaseHelper.getCitrixDatabaseName());
        if (oldDB.exists()) {
            Log.d(TAG, "Old Classic Receiver database exists, we need migration.");
            upgradeNeeded = true;
        } else {
            Log.d(TAG, "Old Classic Receiver database does not exist, we don't need migration.");
            upgradeNeeded = false;
        }
        return upgradeNeeded;
    }

    /**
     * Migrates the stores of the old Classic Receiver database, if present, and renames
     * the old database file with a ".bak" suffix.
     */
    public static void upgradeDatabaseFromClassicReceiver() {
        File oldDB = CitrixApplication.getInstance().getApplicationContext().getDatabasePath(DatabaseHelper.getCitrixDatabaseName());

        if (!oldDB.exists()) {
            Log.d(TAG, "Old Classic Receiver database doesn't exist.");
        } else {
            // The file is renamed to .bak whatever migrateStoreListTable returns, so it no longer
            // sits at the checked path either way. The boolean returned by renameTo is not
            // checked.
            if (!migrateStoreListTable()) {
                oldDB.renameTo(CitrixApplication.getInstance().getApplicationContext().getDatabasePath(DatabaseHelper.getCitrixDatabaseName() + ".bak"));
            } else {
                oldDB.renameTo(CitrixApplication.getInstance().getApplicationContext().getDatabasePath(DatabaseHelper.getCitrixDatabaseName() + ".bak"));
            }
        }
    }

    /**
     * Maps legacy auth codes 1, 2 and 3 to DOMAIN, RSA and DOMAIN_AND_RSA. Every other code,
     * including 0, is logged and yields NONE.
     */
    private static AuthType getOldAuthTypeToNewAuthType(int oldAuthType) {
        AuthType authType = AuthType.NONE;
        switch (oldAuthType) {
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
                Log.d(TAG, "Old authType found wasn't supported authType:" + oldAuthType);
        }
        return authType;
    }
}
