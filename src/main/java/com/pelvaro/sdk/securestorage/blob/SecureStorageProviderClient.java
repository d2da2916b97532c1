package com.pelvaro.sdk.securestorage.blob;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * SecureStorage provider client interface.
 * Flag bit 1 marks a non-persisted item, flag bit 2 selects the provider shared among MAM apps.
 */
public abstract class SecureStorageProviderClient {
    private static final Logger logger = Logger.getLogger("SecureStorage");
    /**
     * Passed as selection arguments when flag bit 1 is set; otherwise no selection arguments are
     * sent.
     */
    private static String[] noPersistArgs = new String[]{"do-not-persist"};

    /**
     * register a change notification for a resource with the SecureStorage provider
     *
     * @param context     the current application context
     * @param resourceKey the key of the resource
     * @param flags       mixture of additional preferences
     * @return count of rows updated
     */
    public static int addNotification(Context context, String resourceKey, int flags) {
        // Selection arguments depend only on bit 1, so they stay the same when the call is retried
        // locally.
        String[] selectionArgs = selectionArgs(flags);
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues(1);
        cv.put("name", resourceKey);

        int count = -1;
        try {
            // The resource key goes in the selection string, and the provider reads it from there;
            // "nn" is the notification path.
            count = cr.update(buildProviderUri(context, "nn", flags), cv, resourceKey, selectionArgs);
        } catch (IllegalArgumentException iae) {
            // Failures against the shared provider are not logged here because the local fallback
            // below handles them.
            if ((flags & 2) == 0)
                logIllegalArgument("add notification", resourceKey, iae);
        }

        if (count <= 0) {
            // fall back to this app's local provider
            if (!AppUtils.isThisAppCWA(context) && ((flags & 2) != 0)) {
                logSharedStorageFailure("update", resourceKey);
                // Clearing bit 2 switches buildProviderUri to this app's own authority, e.g. flags
                // 3 becomes 1 and keeps the non-persisted bit.
                int flags_local = flags & (~2);
                // This retry is not wrapped in a try block, so an IllegalArgumentException from
                // the local provider reaches the caller.
                count = cr.update(buildProviderUri(context, "nn", flags_local), cv, resourceKey, selectionArgs);
            }

            if (count <= 0) {
                logger.warning("Failed to addNotification for " + resourceKey);
            }
        }

        logger.exit("addNotification", resourceKey, count);

        return count;
    }

    /**
     * Log an IllegalArgumentException with the specified operation, name and IAE
     *
     * @param action - EX: "delete"
     * @param name   - EX: "ABC"
     * @param iae    exception causing log (usually operation failure)
     */
    private static void logIllegalArgument(String action, String name, Exception iae) {
        logger.critical("IllegalArgumentException thrown from " + action + " for " + name, iae);
    }

    /**
     * Log a failure when going to the secure shared storage with the specified operation and name
     *
     * @param action - EX: "update"
     * @param name   - EX: "ABC"
     */
    private static void logSharedStorageFailure(String action, String name) {
        logger.warning("Shared Storage " + action + " failed for " + name + ", trying locally");
    }

    /**
     * Utility function to read a blob value out of a cursor.
     *
     * @param name   - for logging messages, name of the blob being read.
     * @param cursor -- the cursor with the row & columns to pull the blob from
     * @return byte array of blob
     */
    private static byte[] readBlobFromCursor(String name, Cursor cursor) {
        // Only the first row is read; any further rows are ignored.
        boolean moved = cursor.moveToFirst();
        byte[] out = null;
        if (moved) {
            // Expects exactly one column; any other shape yields null, the same as a missing item.
            if (cursor.getColumnCount() == 1) {
                out = cursor.getBlob(0);
            } else {
                logger.warning("Query got non-empty cursor with wrong # of columns for '" + name + "'");
            }
        } else {
            logger.warning("Query got empty cursor for '" + name + "'");
        }
        // Closes the cursor on every path, so callers must not use it afterwards.
        cursor.close();
        return out;
    }

    /**
     * Returns the provider's open cursor or null; the caller must close it. There is no local
     * fallback here.
     */
    public static Cursor getSecureStorageLog(Context context, int flags) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(buildProviderUri(context, "sl", flags), null, "__SecureStorageLog__", null, null);
        } catch (IllegalArgumentException iae) {
            logIllegalArgument("query", "log", iae);
        }

        logger.exit("getSecureStorageLog");
        return cursor;
    }

    /**
     * Returns null rather than an empty array when bit 1 is clear.
     */
    private static String[] selectionArgs(final int flags) {
        String[] args = null;
        if ((flags & 1) != 0)
            args = noPersistArgs;
        return args;
    }

    /**
     * parse a list of resources from JSON
     *
     * @param resourcelist JSON representation of a list of Resource objects
     * @return list of Resource objects, empty if parsing fails
     */
    public static ArrayList parseResourceList(String resourcelist) {
        // Starts empty so bad or null JSON gives an empty list instead of an exception.
        ArrayList al = new ArrayList();
        try {
            ExtJsonObject json = new ExtJsonObject(resourcelist);
            al = json.optListOfResources("resourceList");
        } catch (Exception ignored) {
        }

        return al;
    }

    /**
     * serialize a list of resources to JSON
     *
     * @param al list of Resource objects
     * @return JSON serialization of a list of Resource objects, or null on failure
     */
    public static String serializeResourceList(List al) {
        String s = null;
        try {
            ExtJsonObject json = new ExtJsonObject();
            json.putListOfResources("resourceList", al);
            s = json.toString();
        } catch (Exception e) {
            s = null;
        }
        return s;
    }

    /**
     * updated blob in SecureStorage provider
     *
     * @param context    Your applications context
     * @param key        The name of item to update
     * @param data       The contents upated
     * @param flags      special flags to control operation
     * @return count of rows updated
     */
    public static int updateBlob(Context context, String key, byte[] data, int flags) {
        String[] selectArgs = selectionArgs(flags);

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues(1);

        cv.put(key, data);
        int rowCountUpdated = -1;

        try {
            // The key is both the ContentValues column name and the selection string; "nv" is the
            // blob path.
            rowCountUpdated = cr.update(buildProviderUri(context, "nv", flags), cv, key, selectArgs);
        } catch (IllegalArgumentException iae) {
            if ((flags & 2) == 0)
                logIllegalArgument("update", key, iae);
        }

        if (rowCountUpdated <= 0) {
            // fall back to this app's local provider
            if (!AppUtils.isThisAppCWA(context) && ((flags & 2) != 0)) {
                logSharedStorageFailure("update", key);
                int flags_local = flags & (~2);
                // Same local retry as addNotification; an exception from it propagates.
                rowCountUpdated = cr.update(buildProviderUri(context, "nv", flags_local), cv, key, selectArgs);
            }
            if (rowCountUpdated <= 0)
                logger.warning("Failed to update " + key);
        }

        logger.exit("update", key, rowCountUpdated);
        return rowCountUpdated;
    }

    /**
     * delete blob in SecureStorage provider
     *
     * @param context    Your applications context
     * @param key        The name of item to delete
     * @param flags      special flags to control operation
     * @return count of rows deleted
     */
    public static int deleteBlob(Context context, String key, int flags) {
        String[] selectArgs = selectionArgs(flags);
        ContentResolver contentResolver = context.getContentResolver();
        int rowDeletedCnt = -1;

        try {
            // A non-positive count also covers an IllegalArgumentException, since the count stays
            // -1.
            rowDeletedCnt = contentResolver.delete(buildProviderUri(context, "nv", flags), key, selectArgs);
        } catch (IllegalArgumentException iae) {
            if ((flags & 2) == 0)
                logIllegalArgument("delete", key, iae);
        }

        // Unlike update, no warning is logged when both attempts delete nothing.
        if (rowDeletedCnt <= 0) {
            // fall back to this app's local provider
            if (!AppUtils.isThisAppCWA(context) && ((flags & 2) != 0)) {
                logSharedStorageFailure("delete", key);
                int flags_local = flags & (~2);
                rowDeletedCnt = contentResolver.delete(buildProviderUri(context, "nv", flags_local), key, selectArgs);
            }
        }

        logger.exit("delete", key, rowDeletedCnt);
        return rowDeletedCnt;
    }

    /**
     * build the content URI of the shared or this app's SecureStorage provider
     *
     * @param ctx   Your applications context
     * @param path  the path appended to the URI
     * @param flags special flags to control operation
     * @return the provider URI
     */
    private static synchronized Uri buildProviderUri(Context ctx, String path, int flags) {
        String provider = ((flags & 2) != 0) ? AppUtils.getSharedSecureStorageProviderAuthority(ctx) : AppUtils.getThisSecureStorageProviderAuthority(ctx);
        Uri.Builder builder = new Uri.Builder();
        return builder.authority(provider).scheme("content").appendPath(path).build();
    }

    /**
     * query SecureStorage provider for blob
     *
     * @param context      Your applications context
     * @param resourceName The name of item to get
     * @param flags        special flags to control operation
     * @return the byte[] of the item
     */
    public static byte[] queryBlob(Context context, String resourceName, int flags) {
        String[] selectArgs = selectionArgs(flags);

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            // Only a null cursor causes the local retry; an empty cursor from the shared provider
            // is accepted and yields null.
            cursor = cr.query(buildProviderUri(context, "nv", flags), null, resourceName, selectArgs, null);
        } catch (IllegalArgumentException iae) {
            if ((flags & 2) == 0)
                logIllegalArgument("query", resourceName, iae);
        }

        if (cursor == null) {
            /* fall back to this app's local provider */
            if (!AppUtils.isThisAppCWA(context) && ((flags & 2) != 0)) {
                logSharedStorageFailure("query", resourceName);
                int flags_local = flags & (~2);
                cursor = cr.query(buildProviderUri(context, "nv", flags_local), null, resourceName, selectArgs, null);
            }
        }

        byte[] out = null;
        if (cursor != null)
            out = readBlobFromCursor(resourceName, cursor);
        else
            logger.warning("Query got null cursor for '" + resourceName + "'");

        logger.exit("query", resourceName, out);
        return out;
    }

    /**
     * remove a change notification for a resource from the SecureStorage provider
     *
     * @param context     the current application context
     * @param resourceKey the key of the resource
     * @param flags       mixture of additional preferences
     * @return count of rows deleted
     */
    public static int removeNotification(Context context, String resourceKey, int flags) {
        String[] selectionArgs = selectionArgs(flags);
        ContentResolver cr = context.getContentResolver();

        int count = -1;
        try {
            count = cr.delete(buildProviderUri(context, "nn", flags), resourceKey, selectionArgs);
        } catch (IllegalArgumentException iae) {
            if ((flags & 2) == 0)
                logIllegalArgument("remove notification", resourceKey, iae);
        }

        // The order of the checks differs from the other methods, but the outcome is the same:
        // retry locally only for non-CWA apps that asked for the shared provider.
        if (!AppUtils.isThisAppCWA(context) && count <= 0) {
            // fall back to this app's local provider
            if ((flags & 2) != 0) {
                logSharedStorageFailure("remove notification", resourceKey);
                int flagsLocal = flags & (~2);
                count = cr.delete(buildProviderUri(context, "nn", flagsLocal), resourceKey, selectionArgs);
            }
        }

        logger.exit("removeNotification", resourceKey, count);

        return count;
    }
}
