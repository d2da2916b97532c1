/*
 * Stores Serializable objects as rows in two content providers and reads them back. saveObject
 * serializes with Java object streams, Base64-encodes the bytes and inserts a row keyed by an
 * integer type. It writes to the receiver URI first, then to the URI given by getSecureHubUri.
 * loadObject reads from the receiver first and falls back to the second URI, then decodes and
 * deserializes. Reads go through fetchBytes, which only queries a provider whose package passes
 * ProviderUtil.checkTrustedPackage. AuthInfo is stored under type 1, and deleteAll removes the
 * rows of one type from both providers.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * SecureStorage is a utility class for retrieving and saving secure data like
 * tokens and session data to a storage mechanism.
 *
 * Objects are serialized, encoded and written to the receiver and Secure Hub storage providers.
 */
public class SecureStorage{

    /**
     * Struct that contains the objects of interest that are saved in storage
     */
    public static class AuthInfo implements Serializable {
        /**
         * A fixed serialVersionUID lets previously saved bytes deserialize into this class while
         * the field layout stays compatible.
         */
        private static final long serialVersionUID = 1L;

        private final int type;
        public String server;
        public String user;
        public String storeId;

        public AuthInfo(String server, String user, String storeId) {
            // type is always 1 here, the same key saveAuthInfo and getAuthInfo pass for storage.
            this.type = 1;
            this.server = server;
            this.user = user;
            this.storeId = storeId;
        }
    }

    /**
     * fetchBytes asks only for the data column.
     */
    private final static String[] projection = { "data" };

    private static final String TAG = "XMHL:SecureStorage";

    /**
     * Serialise an Object into bytes.
     * @param obj the Serialisable object to be converted
     * @return the serialised object in a byte array
     */
    private static byte[] objectToBytes2(final Serializable obj) {
        // Stays null when writing fails, for example when obj or an object it refers to cannot be
        // serialized; the caller then receives null.
        byte[] ret = null;

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);

            oos.writeObject(obj);
            // Flushing moves data buffered inside the object stream into bos before toByteArray
            // copies it; without it the array could come out short.
            oos.flush();

            ret = bos.toByteArray();

        } catch (final Exception e) {
            Log.w(TAG, "objectToBytes() failed: : IGNORE this if the environment is not MWE v1 enabled.");
        }

        return ret;

    }

    /**
     * De-serialise an Object from bytes.
     * @param bytes byte array to be converted
     * @return an copy of the object that was serialised
     */
    private static Object bytesToObject2(final byte[] bytes) {
        // Returns null for a malformed stream, an unknown class or a null array, since every
        // exception is caught and logged.
        Object ret = null;

        try {
            final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            final ObjectInputStream ois = new ObjectInputStream(bis);
            ret = ois.readObject();
        } catch (final Exception e) {
            Log.w(TAG, "bytesToObject() failed: : IGNORE this if the environment is not MWE v1 enabled.");
        }

        return ret;
    }


    private static void persistBytes(final Context context, final Uri uri, final int type, final byte[] bytes) {

        // A null client means no provider is registered for the URI; then nothing is written and
        // no error is raised.
        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);

        if (client != null) {

            if (!ProviderUtil.isProviderAvailable(client)) {

                ProviderUtil.closeClient(client);

                return;
            }

            // Create a new row of values to insert.
            final ContentValues newValues = new ContentValues();

            // Assign values for each row.
            newValues.put("type", type);
            newValues.put("data", bytes);

            try {
                // Insert failures are only logged, so a save can reach one provider and not the
                // other without the caller knowing.
                client.insert(uri, newValues);
            } catch (final Exception e) {
                Log.w(TAG, "persistBytes failed: : IGNORE this if the environment is not MWE v1 enabled.");
            }

            ProviderUtil.closeClient(client);

        }

    }

    protected static String getSecureHubUri() {

        return "content://com.pelvaro.xmhl.securehub/storage";
    }

    protected static String getReceiverUri() {
        return "content://com.pelvaro.xmhl.receiver/storage";
    }

    private static byte[] fetchBytes(final Context context, final Uri uri, final int type) {

        byte[] bytes = null;

        // Resolving the authority first gives the package that owns the provider, and that
        // package's signature is checked before any data is read from it.
        final ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);

        if (providerInfo == null || !ProviderUtil.checkTrustedPackage(context, uri, providerInfo.packageName)) {
            return null;
        }

        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);

        if (client != null) {

            if (!ProviderUtil.isProviderAvailable(client)) {

                ProviderUtil.closeClient(client);

                return null;
            }

            try {

                // Selects rows whose type column equals the key; if several match, only the first
                // row's data blob is used.
                final Cursor cursor = client.query(uri, projection, "type = ?", new String[] { String.valueOf(type) }, null);

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        bytes = cursor.getBlob(cursor.getColumnIndex("data"));
                    }

                    cursor.close();
                }

            } catch (final Exception e) {
                Log.w(TAG, "fetchBytes failed: : IGNORE this if the environment is not MWE v1 enabled.");
            }

            ProviderUtil.closeClient(client);

        }

        return bytes;
    }

    /**
     * obj is serialized, then Base64-encoded with DEFAULT flags, which insert line breaks. The
     * same encoded bytes go to both providers, receiver first.
     */
    public static void saveObject(final Context context, final int type, final Serializable obj) {

        byte[] bytes = objectToBytes2(obj);

        bytes = Base64.encode(bytes, Base64.DEFAULT);

        persistBytes(context, Uri.parse("content://com.pelvaro.xmhl.receiver/storage"), type, bytes);
        persistBytes(context, Uri.parse("content://com.pelvaro.xmhl.securehub/storage"), type, bytes);
    }

    /**
     * itemKey is the type value used when saving. If both providers hold data, the receiver's copy
     * wins. The second provider is only asked when the first gives null, which also happens when
     * the first is missing or fails the signature check. Returns null when neither has a row or
     * deserialization fails.
     */
    public static Object loadObject(final Context context, final int itemKey) {

        byte[] bytes = fetchBytes(context, Uri.parse("content://com.pelvaro.xmhl.receiver/storage"), itemKey);

        if (bytes == null) {
        	bytes = fetchBytes(context, Uri.parse("content://com.pelvaro.xmhl.securehub/storage"), itemKey);
        	if (bytes == null) {
        		return null;
        	}
        }

        // Reverses the encoding saveObject applied, so bytesToObject2 receives the raw serialized
        // stream.
        bytes = Base64.decode(bytes, Base64.DEFAULT);

        final Object obj = bytesToObject2(bytes);

        return obj;
    }

    protected static void saveAuthInfo(final Context context, final AuthInfo ai) {

        // Copies ai with server and user trimmed, so both must be non-null; storeId is stored as
        // given.
        final AuthInfo savedAuthInfo = new AuthInfo(ai.server.trim(), ai.user.trim(), ai.storeId);

        saveObject(context, 1, savedAuthInfo);
    }

    protected static AuthInfo getAuthInfo(final Context context) {

        // Returns null when nothing is found. If the object stored under type 1 deserializes to
        // something other than AuthInfo, the cast throws ClassCastException.
        return (AuthInfo) loadObject(context, 1);
    }

    /**
     * Same client handling as persistBytes: with no provider nothing happens, and delete failures
     * are only logged.
     */
    private void deleteBytes(final Context context, final Uri uri, final int type) {

        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);


        if (client != null) {

            if (!ProviderUtil.isProviderAvailable(client)) {

                ProviderUtil.closeClient(client);

                return;
            }

            // Delete the rows of the given type.
            int success = 0;

            try {
                success = client.delete(uri, "type = ?", new String[] { String.valueOf(type) });

                Log.d(TAG, success + " rows deleted for Uri: " + uri);

            } catch (final Exception e) {
                Log.w(TAG, "Delete failed: : IGNORE this if the environment is not MWE v1 enabled.");
            }

            ProviderUtil.closeClient(client);
        }
    }

    /**
     * An instance method, so unlike the static save and load paths it needs a SecureStorage
     * object; it clears the type from the receiver provider, then the second one.
     */
    protected void deleteAll(final Context context, final int type) {

        deleteBytes(context, Uri.parse("content://com.pelvaro.xmhl.receiver/storage"), type);
        deleteBytes(context, Uri.parse("content://com.pelvaro.xmhl.securehub/storage"), type);
    }
}
