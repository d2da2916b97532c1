/*
 * Reads and writes single string values through a content provider at one fixed authority, with
 * one URI path per value. Each public getter passes its own path to getSSOValue, which queries
 * that URI and returns the first row's "column1" string or null. Each setter passes its own path
 * to setSSOValue, which inserts the value under "key1". clearWorkspaceStoreData issues a delete
 * and returns the provider's count. All of these build their URI from getSSODataLibProviderBuilder
 * and share one lazily created instance.
 */
package com.pelvaro.workspace.ssolibaccessor;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

public class SSOData {
    private static final String TAG = "SSOData";

    /**
     * The JVM initializes LazyHolder only once, on its first access, so the instance is created
     * the first time this method is called.
     */
    public static SSOData getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        final static SSOData INSTANCE = new SSOData();
    }

    private String getSSOValue(Context context, String path) {
        Uri.Builder builder = getSSODataLibProviderBuilder();
        builder.path(path);
        Uri uri = builder.build();
        String value = null;
        Cursor cursor = null;
        ContentProviderClient contentProviderClient = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentProviderClient = contentResolver.acquireContentProviderClient(uri);
            if (contentProviderClient == null) {
                Log.w(TAG, "Failed to get ContentProviderClient for " + uri);
                return null;
            }

            cursor = contentProviderClient.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex("column1"));
                } else {
                    Log.w(TAG, "Got empty cursor for " + uri);
                }
                cursor.close();
            } else {
                Log.w(TAG, "Got null cursor from " + uri);
            }
            closeContentProviderClient(contentProviderClient);
        } catch (RemoteException e) {
            Log.e(TAG, "Received RemoteException while fetching uri: " + uri.toString(), e);
        } catch (Exception unknown) {
            Log.e(TAG, "Received Exception while fetching uri: " + uri.toString(), unknown);
        }
        return value;
    }

    /**
     * Inserts the value under the "key1" column at the path's URI. The insert result is discarded,
     * so a missing client or a failed insert only produces a log entry and the caller gets no
     * signal.
     */
    private void setSSOValue(Context context, String path, String value) {
        Uri.Builder builder = getSSODataLibProviderBuilder();
        builder.path(path);
        Uri uri = builder.build();
        ContentProviderClient contentProviderClient;

        ContentResolver contentResolver = context.getContentResolver();
        contentProviderClient = contentResolver.acquireContentProviderClient(uri);
        if (contentProviderClient == null) {
            Log.w(TAG, "Failed to get ContentProviderClient for " + uri);
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("key1", value);
        try {
            contentProviderClient.insert(uri, contentValues);
        } catch (Exception e) {
            Log.e(TAG, "Insertion failed for uri: " + uri, e);
        }
        closeContentProviderClient(contentProviderClient);
    }

    /**
     * Deletes at the clearWorkspaceStoreData path with no selection and returns the provider's row
     * count. The -1 initial value stays when no client is acquired or a RemoteException occurs,
     * which lets callers tell these cases apart from a real count of 0.
     */
    public int clearWorkspaceStoreData(Context context) {
        Uri.Builder builder = getSSODataLibProviderBuilder();
        builder.path("clearWorkspaceStoreData");
        Uri uri = builder.build();
        int deletedCount = -1;
        try {
            ContentProviderClient contentProviderClient = null;
            ContentResolver contentResolver = context.getContentResolver();
            contentProviderClient = contentResolver.acquireContentProviderClient(uri);
            if (contentProviderClient == null) {
                Log.w(TAG, "Failed to get ContentProviderClient for " + uri);
                return deletedCount;
            }
            deletedCount = contentProviderClient.delete(uri, null, null);
            closeContentProviderClient(contentProviderClient);
        } catch (RemoteException e) {
            Log.e(TAG, "Received RemoteException while clearing workspace store data.", e);
        }
        return deletedCount;
    }

    /**
     * Closes the client without a null check; the callers in this class test for null before they
     * reach this call.
     */
    public void closeContentProviderClient(ContentProviderClient contentProviderClient) {
        contentProviderClient.close();
    }


    /**
     * Each getter uses a provider path of the same name, and a null return means the value could
     * not be read.
     */
    public String getActiveWorkspaceStoreAddress(Context context) {
        return getSSOValue(context, "getActiveWorkspaceStoreAddress");
    }

    public String getAthenaAuthDomain(Context context) {
        return getSSOValue(context, "getAthenaAuthDomain");
    }

    public String getAthenaPrimaryToken(Context context) {
        return getSSOValue(context, "getAthenaPrimaryToken");
    }

    public String getAthenaSecondaryTokenShareFile(Context context) {
        return getSSOValue(context, "getAthenaSecondaryTokenShareFile");
    }

    /**
     * Returns a new builder on each call, with the content scheme, the fixed authority and no
     * path, so each caller can set its own path without affecting the others.
     */
    public Uri.Builder getSSODataLibProviderBuilder() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider");
    }

    public String getShareFileData(Context context) {
        return getSSOValue(context, "getShareFileData");
    }

    /**
     * Setters use their own set-prefixed paths, so a write goes to a different URI than the read
     * of the same value.
     */
    public void setActiveWorkspaceStoreAddress(Context context, String value) {
        setSSOValue(context, "setActiveWorkspaceStoreAddress", value);
    }

    public void setAthenaAuthDomain(Context context, String value) {
        setSSOValue(context, "setAthenaAuthDomain", value);
    }

    public void setAthenaPrimaryToken(Context context, String value) {
        setSSOValue(context, "setAthenaPrimaryToken", value);
    }

    public void setAthenaSecondaryTokenShareFile(Context context, String value) {
        setSSOValue(context, "setAthenaSecondaryTokenShareFile", value);
    }

    public void setShareFileData(Context context, String value) {
        setSSOValue(context, "setShareFileData", value);
    }
}
