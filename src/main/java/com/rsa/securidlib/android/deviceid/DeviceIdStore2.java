/*
 * Keeps one 16 byte key encrypted separately under each device identifier, stored as three blobs
 * in a single row of the "datas" table, so the key can still be recovered when one identifier is
 * missing or has changed. loadIds reads that row into a three element Vector ordered IMEI, MAC,
 * AltIMEI, and storeIds writes the same Vector back. ensureIds, getKey and migrateIds each compare
 * the stored blobs with the identifiers from CryptoManager.getDeviceIds, then decrypt, add or
 * rewrite entries. getKey opens its own writable database and closes the helper when done, while
 * ensureIds and migrateIds use the database the caller passes in. All three wipe the encrypted
 * blobs in finally blocks once they are done.
 */
package com.rsa.securidlib.android.deviceid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.util.SecureBytes;
import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Stores a 16 byte key in the "datas" table, encrypted once under each
 * device ID (IMEI, MAC and AltIMEI).
 */
public class DeviceIdStore2 {

    /**
     * Shared helper from TokenDatabaseHelper.getInstance; storeIds, getKey and loadIds throw
     * DatabaseException while it is null.
     */
    private TokenDatabaseHelper dbHelper = null;
    /**
     * Shared DeviceIdStore whose setBlobFlag is called for each identifier that gets an encrypted
     * entry.
     */
    private DeviceIdStore settings= null;
    /**
     * Constructor
     * 
     * @param context
     *        Context
     * @throws InvalidParameterException
     *         if context is null
     */
    public DeviceIdStore2(final Context context)
            throws InvalidParameterException {

        // Checked before any shared instance is fetched, so a null context leaves both fields
        // unset.
        if (context == null) {
            throw new InvalidParameterException();
        }

        dbHelper = TokenDatabaseHelper.getInstance(context);
        settings= DeviceIdStore.getInstance(context);
    }

    /**
     * Creates a new key and stores it encrypted under IMEI and MAC when no
     * IDs are stored in the database yet.
     * 
     * @param db
     * @throws DeviceIDInaccessibleException
     */

    void ensureIds(SQLiteDatabase db)
            throws DeviceIDInaccessibleException {
        // key is a fresh 16 byte buffer handed to CryptoManager.reset before it is encrypted; the
        // other three hold the stored or newly built blobs so the finally block can wipe them.
        byte[] key = new byte[16], encryptedImei = null, encryptedMac = null, encryptedAltImei = null;
        Vector EncImeiMac = null;
        try {

            // loadIds always returns three slots, filled with nulls when the table is empty, so
            // the get calls at indexes 0 to 2 cannot go out of range.
            EncImeiMac = loadIds(db);
            encryptedImei = (byte[]) EncImeiMac.get(0);
            encryptedMac = (byte[]) EncImeiMac.get(1);
            encryptedAltImei = (byte[]) EncImeiMac.get(2);

            // IMEI, MAC and AltIMEI are all null
            if (encryptedImei == null && encryptedMac == null
                    && encryptedAltImei == null) {

                final Vector EncryptionKeys = CryptoManager.getInstance()
                        .getDeviceIds();

                // Index 0 is used as the IMEI identifier and index 1 as the MAC identifier, so
                // fewer than two entries counts as no usable identifiers.
                if (EncryptionKeys == null || EncryptionKeys.size() < 2) {
                    throw new DeviceIDInaccessibleException();
                }

                final byte[] EncryptionKeyImei = (byte[]) EncryptionKeys.get(0);
                final byte[] EncryryptionKeyMac = (byte[]) EncryptionKeys
                        .get(1);

                // One available identifier is enough; for example, with IMEI present and MAC null
                // only the IMEI entry is written and the MAC slot stays null.
                if (EncryptionKeyImei == null && EncryryptionKeyMac == null) {
                    throw new DeviceIDInaccessibleException();
                }

                // Prepares the new key in place in the 16 byte buffer before it is encrypted under
                // each identifier.
                CryptoManager.getInstance().reset(key);

                if (EncryptionKeyImei != null) {
                    // encrypt IMEI

                    encryptedImei = CryptoManager.getInstance().encrypt(key,
                            EncryptionKeyImei);
                    // The flag is set only for identifiers that actually produced a blob.
                    settings.setBlobFlag(CachedIdType.IMEI, true);
                }

                if (EncryryptionKeyMac != null) {
                    // encrypt MAC
                    encryptedMac = CryptoManager.getInstance().encrypt(key,
                            EncryryptionKeyMac);
                    settings.setBlobFlag(CachedIdType.MAC, true);
                }

                // Save the encrypted IDs
                EncImeiMac.set(0, encryptedImei);
                // The AltIMEI slot is written back unchanged, and it is null on this path.
                EncImeiMac.set(1, encryptedMac);
                EncImeiMac.set(2, encryptedAltImei);

                // Inserts a row when the table is empty, otherwise updates rowid 1; the blobs are
                // wiped only after this, in the finally block.
                storeIds(db, EncImeiMac);
          

            }

        } catch (final InvalidParameterException ipe) {
        } catch (final DatabaseException ipe) {

        } catch (final EncryptFailException efe) {

        } finally {

        
            // Runs on every exit, including the swallowed exceptions above, so the blobs read or
            // built here are wiped before the method returns or throws
            // DeviceIDInaccessibleException.
            try {

                if (encryptedImei != null) {
                    SecureBytes.wipe(encryptedImei);
                }

                if (encryptedMac != null) {
                    SecureBytes.wipe(encryptedMac);
                }

                if (encryptedAltImei != null) {
                    SecureBytes.wipe(encryptedAltImei);
                }

               
            } catch (final EncryptFailException efe) {

            } catch (final InvalidParameterException ipe) {
            }
        }
    }

    /**
     * Stores Encrypted IDs to the "datas" table.
     * 
     * @param vectorIds
     *        Vector of encrypted IMEI, MAC and AltIMEI
     * @param db
     *        the database to be queried/written to
     * @throws InvalidParameterException
     *         if any of the arguments are null
     * @throws DatabaseException
     *         if exception occurs while trying to store Encrypted IDs
     */
    private void storeIds(SQLiteDatabase db, final Vector vectorIds)
            throws InvalidParameterException, DatabaseException {

        // Both arguments are checked before the helper so that a null argument gives
        // InvalidParameterException rather than DatabaseException.
        if (vectorIds == null || db == null) {
            throw new InvalidParameterException();
        }

        try {

            // Only checked for presence; the passed db is what gets written.
            if (dbHelper == null) {
                throw new DatabaseException();
            }

            ContentValues values = new ContentValues();

            values.put("KEYVALUEIMEI", (byte[]) vectorIds.get(0));
            values.put("KEYVALUEMAC", (byte[]) vectorIds.get(1));
            values.put("KEYVALUEALTIMEI", (byte[]) vectorIds.get(2));
            // The query is used only to see whether any row exists, which decides between update
            // and insert.
            Cursor c = db.query("datas", null, null, null, null, null, null);

            // Any existing row leads to an update of rowid 1, so the table keeps a single row that
            // loadIds later reads as its first row.
            if (c.getCount() > 0 ) {
                if (-1l == db.update("datas",
                        values, "rowid=1", null))
                    throw new DatabaseException();

            } else {
                // Only reached while the table is empty, so the inserted row becomes the one that
                // later updates target.
                if (-1l == db.insert("datas", null, values))
                    throw new DatabaseException();

            }
 
        } catch (SQLException e) {
            // SQLException from the query, update or insert is rethrown as the library's
            // DatabaseException.
            throw new DatabaseException();

        }

    }

    /**
     * Retrieves raw key value
     * 
     * @return the decrypted key, or a newly created one if no IDs are stored
     * @throws InvalidParameterException
     *         if reading the IDs or wiping them fails on an invalid parameter
     * @throws DecryptFailException
     *         if the key cannot be decrypted or the IDs cannot be read or
     *         stored
     * @throws DeviceIDInaccessibleException
     */
    protected byte[] getKey() throws InvalidParameterException,
            DecryptFailException, DeviceIDInaccessibleException {

        // New key buffer; it is also the value of decryptedKey until one of the decrypt calls
        // replaces it.
        final byte[] key = new byte[16];

        Vector EncImeiMac = null;
        // decryptedKey is what gets returned, while the three encrypted blobs are wiped in
        // finally.
        byte[] encryptedImei = null, encryptedMac = null, encryptedAltImei = null, decryptedKey = key;
        SQLiteDatabase db = null;

        try {
        

            if (dbHelper == null) {
                throw new DatabaseException();
            }

            // getKey opens its own database here; the helper is closed in finally whatever the
            // outcome.
            db = dbHelper.getWritableDatabase();
            EncImeiMac = loadIds(db);

            encryptedImei = (byte[]) EncImeiMac.get(0);
            encryptedMac = (byte[]) EncImeiMac.get(1);
            encryptedAltImei = (byte[]) EncImeiMac.get(2);

            final Vector EncryptionKeys = CryptoManager.getInstance()
                    .getDeviceIds();

            // Same rule as in ensureIds: at least two identifier slots are required, although
            // either slot may be null.
            if (EncryptionKeys == null || EncryptionKeys.size() < 2) {
                throw new DeviceIDInaccessibleException();
            }

            final byte[] EncryptionKeyImei = (byte[]) EncryptionKeys.get(0);
            final byte[] EncryryptionKeyMac = (byte[]) EncryptionKeys.get(1);

            // Only IMEI and MAC are tested here, so a row holding just an AltIMEI blob also gets a
            // new key, and the stored AltIMEI blob is written back as it was.
            if (encryptedImei == null && encryptedMac == null) {

                CryptoManager.getInstance().reset(key);

                if (EncryptionKeyImei != null) {
                    // encrypt IMEI
                    encryptedImei = CryptoManager.getInstance().encrypt(key,
                            EncryptionKeyImei);
                }

                if (EncryryptionKeyMac != null) {
                    // encrypt MAC
                    encryptedMac = CryptoManager.getInstance().encrypt(key,
                            EncryryptionKeyMac);
                }

                // Save the encrypted IDs
                EncImeiMac.set(0, encryptedImei);
                EncImeiMac.set(1, encryptedMac);
                EncImeiMac.set(2, encryptedAltImei);

                storeIds(db, EncImeiMac);
            } else {
                // Example: stored IMEI blob, no MAC blob, device MAC available. The key is
                // decrypted with the current IMEI, encrypted under the MAC, stored in slot 1, and
                // the MAC flag is set.
                if (encryptedImei != null && encryptedMac == null) {
                    // only the IMEI entry is stored
                    if (EncryptionKeyImei == null) {
                        throw new DeviceIDInaccessibleException();
                    }

                    try {
                        // If the IMEI blob no longer decrypts with the current IMEI, the AltIMEI
                        // blob is tried with the same identifier.
                        decryptedKey = CryptoManager.getInstance().decrypt(
                                encryptedImei, EncryptionKeyImei);
                    } catch (DecryptFailException de) {

                        // fall back to the AltIMEI entry
                        if (encryptedAltImei == null) {
                            // Without an AltIMEI blob there is no other entry to fall back on, so
                            // the key counts as unreachable.
                            throw new DeviceIDInaccessibleException();
                        }

                        decryptedKey = CryptoManager.getInstance().decrypt(
                                encryptedAltImei, EncryptionKeyImei);

                    }

                    // When the MAC is unavailable nothing is written and the key decrypted from
                    // IMEI or AltIMEI is returned as it is.
                    if (EncryryptionKeyMac != null) {
                        // add the MAC entry
                        encryptedMac = CryptoManager.getInstance().encrypt(
                                decryptedKey, EncryryptionKeyMac);
                        settings.setBlobFlag(CachedIdType.MAC, true);
                        EncImeiMac.set(1, encryptedMac);
                        storeIds(db, EncImeiMac);
                    }

                } else if ((encryptedImei == null && encryptedMac != null)) {
                    // only the MAC entry is stored

                    if (EncryryptionKeyMac == null) {
                        // Only the MAC blob is stored, so without a current MAC there is nothing
                        // to decrypt with.
                        throw new DecryptFailException();
                    }

                    // A DecryptFailException here is not caught in this method and leaves getKey
                    // as is, after the finally block.
                    decryptedKey = CryptoManager.getInstance().decrypt(
                            encryptedMac, EncryryptionKeyMac);


                    // Re-encrypts the recovered key under the current IMEI so that both entries
                    // exist again.
                    if (EncryptionKeyImei != null) {
                        // add the IMEI entry
                        encryptedImei = CryptoManager.getInstance().encrypt(
                                decryptedKey, EncryptionKeyImei);

                        settings.setBlobFlag(CachedIdType.IMEI, true);

                        EncImeiMac.set(0, encryptedImei);
                        storeIds(db, EncImeiMac);
                    }

                } else // both IMEI and MAC entries are stored

                {

                    // With both blobs stored, the IMEI entry is preferred; the MAC entry is used
                    // only when no IMEI is available.
                    if (EncryptionKeyImei == null) {
                        if (EncryryptionKeyMac != null) {
                            decryptedKey = CryptoManager.getInstance().decrypt(
                                    encryptedMac, EncryryptionKeyMac);
                        } else {
                            throw new DecryptFailException();
                        }
                    } else {

                        // Order of attempts: the IMEI blob, then the AltIMEI blob, and only when
                        // no AltIMEI blob exists, the MAC blob.
                        try {
                            decryptedKey = CryptoManager.getInstance().decrypt(
                                    encryptedImei, EncryptionKeyImei);

                        } catch (DecryptFailException de) {

                            // A stored AltIMEI blob is decrypted with the current IMEI; if that
                            // also fails the exception leaves the method.
                            if (encryptedAltImei != null) {
                                decryptedKey = CryptoManager.getInstance()
                                        .decrypt(encryptedAltImei,
                                                EncryptionKeyImei);
                            } else {
                                // recover the key from the MAC entry and
                                // store it under the current IMEI as AltIMEI
                                decryptedKey = CryptoManager.getInstance()
                                        .decrypt(encryptedMac,
                                                EncryryptionKeyMac);
                                // Example: IMEI changed, MAC unchanged, no AltIMEI yet. The key
                                // comes from the MAC blob, is encrypted under the new IMEI into
                                // slot 2 and stored, so the next call succeeds at the AltIMEI
                                // step.
                                encryptedAltImei = CryptoManager.getInstance()
                                        .encrypt(decryptedKey,
                                                EncryptionKeyImei);
                                settings.setBlobFlag(CachedIdType.AltIMEI, true);
                                EncImeiMac.set(2, encryptedAltImei);
                                storeIds(db, EncImeiMac);
                            }

                        }

                    }

                }
            }

            // The finally block still runs before the key reaches the caller.
            return decryptedKey;
        } catch (DeviceIDInaccessibleException die) {

        } catch (DatabaseException de) {

        } catch (EncryptFailException efe) {

        } finally {
            // Wipes only the encrypted blobs; the returned decryptedKey is left intact.
            try {
                if (encryptedImei != null) {
                    SecureBytes.wipe(encryptedImei);
                }

                if (encryptedMac != null) {
                    SecureBytes.wipe(encryptedMac);
                }

                if (encryptedAltImei != null) {
                    SecureBytes.wipe(encryptedAltImei);
                }

            } catch (final EncryptFailException efe) {
                // A failed wipe is reported to the caller as DecryptFailException.
                throw new DecryptFailException();
            }

            // Closes the helper that getWritableDatabase came from, on success as well as on
            // failure.
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        // Reached only when one of the three catch blocks above swallowed
        // DeviceIDInaccessibleException, DatabaseException or EncryptFailException, so these reach
        // the caller as DecryptFailException.
        throw new DecryptFailException();
    }

    /**
     * Reads Encrypted IDs from the "datas" table
     * 
     * @param db
     *        the database to be queried/written to
     * @return Vector of encrypted IMEI, MAC and AltIMEI
     * @throws InvalidParameterException
     * @throws DatabaseException
     *         if dbHelper or db is null, or if exception occurs while trying
     *         to retrieve the Encrypted IDs
     */
    private Vector loadIds(SQLiteDatabase db)
            throws InvalidParameterException, DatabaseException {

        // Always ends with exactly three slots, IMEI, MAC and AltIMEI, which is the layout
        // storeIds and every caller rely on.
        Vector ids = new Vector(3);


        try {

            if (dbHelper == null) {
                throw new DatabaseException();
            }

            if (db == null) {
                throw new DatabaseException();
            }


            Cursor c = db.query("datas", null, null,
                    null, null, null, null);

            // Only the first row is read; storeIds keeps the table at a single row, and an empty
            // table takes the else branch.
            if (c.getCount() > 0) {

                // Moves the cursor onto the first row before any column is read.
                if (c.isFirst() == false) {
                    c.moveToFirst();
                }
                // Columns are read by position 0, 1 and 2, so the table column order must match
                // IMEI, MAC, AltIMEI; a SQL NULL becomes a null slot.
                if  (c.isNull(0) == false )
                     ids.add(c.getBlob(0));
                 else 
                     ids.add(null);
                
                if  (c.isNull(1) == false )
                     ids.add(c.getBlob(1));
                 else 
                     ids.add(null);
                if  (c.isNull(2) == false )
                    ids.add(c.getBlob(2));
                 else 
                    ids.add(null);
                // The cursor is closed only in this branch, after all three columns have been
                // copied out.
                if (c.isClosed() == false) {
                    c.close();
                }
            } 
            else { 
                    // An empty table yields three null slots, which ensureIds and getKey treat as
                    // no stored key.
                    ids.add(null);
                    ids.add(null);
                    ids.add(null);
                }
            // Any exception other than SQLException, such as DatabaseException from the checks
            // above, passes straight through to the caller.
            return ids;
            
        } catch (SQLException e) {
            // Query and cursor errors become DatabaseException, matching storeIds.
            throw new DatabaseException();

        }

    }

    
    /**
     * Adds the MAC entry when only the IMEI entry is stored, by decrypting
     * the key with the IMEI and encrypting it with the MAC.
     * 
     * @param db
     *        the database to be queried/written to
     * @throws DeviceIDInaccessibleException
     *         if a device ID is missing or the key cannot be decrypted
     */
    void migrateIds(SQLiteDatabase db)
            throws DeviceIDInaccessibleException {

    	byte[] key = null, imei = null, mac = null, altImei = null;

            Vector idsVector = null;
            try {

                idsVector = loadIds(db);
                
                imei = (byte[]) idsVector.get(0);
                mac = (byte[]) idsVector.get(1);
                altImei = (byte[]) idsVector.get(2);
                
                // Acts only when the IMEI entry exists and the MAC entry does not; every other
                // combination leaves the table untouched.
                if ((imei != null) && (mac == null)) { 
                
	            	// Unlike ensureIds and getKey, the result is neither checked for null nor for
	            	// size before get(0) and get(1).
	            	Vector idVector = CryptoManager.getInstance().getDeviceIds();
	            	
	                byte[] eidVector = (byte[]) idVector.get(0);
	                byte[] mkVector = (byte[]) idVector.get(1);
	                
	                // Both identifiers are needed, since one decrypts the stored entry and the
	                // other encrypts the new one.
	                if ((eidVector == null) || (mkVector == null))
	                	throw new DeviceIDInaccessibleException();
	                
	                // A failed decryption with the current IMEI is reported as
	                // DeviceIDInaccessibleException, and no AltIMEI fallback is tried.
	                try {
	                	key = CryptoManager.getInstance().decrypt(imei, eidVector);
	                	mac = CryptoManager.getInstance().encrypt(key, mkVector);
	                	settings.setBlobFlag(CachedIdType.MAC, true);
	                } catch (DecryptFailException e) {
	                	throw new DeviceIDInaccessibleException();
	                }
	                
	                // Slots 0 and 2 are written back as read; only slot 1 gains the new MAC blob.
	                idsVector.set(0, imei);
	                idsVector.set(1, mac);
	                idsVector.set(2, altImei);
	
					// Updates rowid 1, since loadIds found a stored IMEI entry and so the row
					// exists.
					storeIds(db, idsVector);
                }
            } catch (final InvalidParameterException ipe) {
            } catch (final DatabaseException ipe) {

            } catch (final EncryptFailException efe) {

            } finally {

                // Also wipes the decrypted key, which this method only uses to build the MAC entry
                // and never returns.
                try {
                    
                    if (key != null) {
                        SecureBytes.wipe(key);
                    }

                    if (imei != null) {
                        SecureBytes.wipe(imei);
                    }

                    if (mac != null) {
                        SecureBytes.wipe(mac);
                    }

                    if (altImei != null) {
                        SecureBytes.wipe(altImei);
                    }

                } 
            catch (final EncryptFailException efe) {

            	} catch (final InvalidParameterException ipe) {
            	}
            }
    	
    	
      }


}
