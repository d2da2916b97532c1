/*
 * Turns each request into a content query on the provider whose authority
 * AppUtils.getSHMDXProviderAuthority names. The URI is built from MDXProvider's scheme and
 * authority, the request path, and query parameters that always include this app's package name.
 * queryWithParams copies the result into a MatrixCursor before releasing the provider client;
 * readString and readBundle then read the first row and close the cursor, and readBundle decodes a
 * Base64 string into a Parcel and reads a Bundle from it. The static helpers differ only in path,
 * parameters and result column, while handleIntent starts an activity for result instead of
 * querying.
 */
package com.pelvaro.sdk.appcore.mdx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.pelvaro.mdx.lib.MDXProvider;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app side of SecureHub's MDX provider: each call is a query of citrix://mdx/PATH?pkgName=...
 * on SecureHub's provider; bundles come back Base64-encoded marshalled Parcels in the first
 * column, as MDXProvider.getAppInfo reads them.
 */
final class SecureHubBridge {
    private static final Logger LOGGER = Logger.getLogger("SecureHubBridge");
    /**
     * Request code for startActivityForResult, and also the code passed to handleResult when the
     * auth activity can't be started, so the caller sees both outcomes under one code.
     */
    static final int AUTH_REQUEST_CODE = 49425;
    /**
     * Rewritten by each query from whether a provider client could be acquired, and false until
     * the first query runs; volatile so a thread calling isAvailable sees the latest query's
     * outcome.
     */
    private static volatile boolean available;

    private SecureHubBridge() {
    }

    static boolean isAvailable() {
        return available;
    }

    /**
     * Parameters whose value is null are dropped, so callers can pass optional ones
     * unconditionally; when getBundle is called with refreshPolicies false, the URI carries only
     * pkgName and pkgId. Returns null when the provider is absent, the query returns null, or it
     * throws RemoteException or a RuntimeException, logging the path in the two error cases.
     */
    static Cursor queryWithParams(Context context, String path, Map<String, String> params, String[] projection) {
        Uri.Builder builder = new Uri.Builder().scheme(MDXProvider.URI_SCHEME).authority(MDXProvider.URI_AUTHORITY).path(path);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AppUtils.getSHMDXProviderAuthority());
        // Set before the null check, so a missing provider also clears the flag.
        available = client != null;
        if (client == null) {
            LOGGER.error("SecureHub MDX provider not found for " + path);
            return null;
        }
        try {
            Cursor cursor = client.query(builder.build(), projection, null, null, null);
            // The cursor is copied so that it stays readable once the provider client is released.
            return cursor == null ? null : copy(cursor);
        } catch (RemoteException | RuntimeException e) {
            LOGGER.error("SecureHub query failed for " + path + ": " + e);
            return null;
        } finally {
            // Runs on every path out of the try, after the copy has finished or after a caught
            // failure.
            client.release();
        }
    }

    /**
     * Reads the source from its current position to the end, keeping blob columns as byte arrays
     * and reading every other column type with getString, then closes the source.
     */
    private static Cursor copy(Cursor cursor) {
        MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
        while (cursor.moveToNext()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(i) : cursor.getString(i);
            }
            result.addRow(row);
        }
        cursor.close();
        return result;
    }

    /**
     * pkgName is put first, then keyValues are taken as key, value pairs; the loop needs i + 1 in
     * range, so an odd trailing key is ignored. ("a", "1", "b") gives pkgName plus a=1. A later
     * duplicate key replaces an earlier one, including pkgName itself.
     */
    private static Map<String, String> params(Context context, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        params.put("pkgName", context.getPackageName());
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    static Cursor queryProvider(Context context, String path) {
        return queryWithParams(context, path, params(context), null);
    }

    /**
     * Closes the cursor in every non-null case, so it can't be reused afterwards. Returns null for
     * a null cursor, an empty cursor or a missing column.
     */
    private static String readString(Cursor cursor, String column) {
        String value = null;
        if (cursor != null) {
            int index = cursor.getColumnIndex(column);
            if (cursor.moveToFirst() && index >= 0) {
                value = cursor.getString(index);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * readString has already closed the cursor before decoding starts. A malformed Base64 string
     * makes Base64.decode throw IllegalArgumentException, which reaches the caller, while the
     * finally block still returns the Parcel to the pool. Classes inside the bundle are loaded
     * with this class's loader.
     */
    private static Bundle readBundle(Cursor cursor) {
        String encoded = readString(cursor, MDXProvider.COLUMN_APP_INFO_BUNDLE);
        if (encoded == null) {
            return null;
        }
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(SecureHubBridge.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    /** The AppInfo bundle (policies, client properties, state) of the app SecureHub knows as pkgId. */
    static Bundle getBundle(Context context, boolean refreshPolicies, String pkgId) {
        // refreshPolicies chooses the path and whether refreshPolicies=true is sent; when it is
        // false the value is null, so queryWithParams leaves the parameter out.
        String path = refreshPolicies ? MDXProvider.URI_PATH_APP_REFRESH : MDXProvider.URI_PATH_APP_LAUNCH;
        return readBundle(queryWithParams(context, path, params(context, "pkgId", pkgId, "refreshPolicies", refreshPolicies ? "true" : null), null));
    }

    static Bundle getShareFileConnectorBundle(Context context) {
        return readBundle(queryProvider(context, "shareFileConnector"));
    }

    static Bundle getCertBundle(Context context, boolean fromStorefront) {
        return readBundle(queryWithParams(context, "getCert", params(context, "fromStorefront", String.valueOf(fromStorefront)), null));
    }

    static Bundle revokeCertBundle(Context context, boolean fromStorefront, String revokedCert) {
        return readBundle(queryWithParams(context, "revokeCert", params(context, "fromStorefront", String.valueOf(fromStorefront), "revokedCert", revokedCert), null));
    }

    static Bundle getTranslatedUrlBundle(Context context, String fqdn, boolean isHttps, boolean isWInternal) {
        return readBundle(queryWithParams(context, "translatedUrl", params(context, "fqdn", fqdn, "isHttps", String.valueOf(isHttps), "isWInternal", String.valueOf(isWInternal)), null));
    }

    /** The gateway FQDNs SecureHub holds for this app, one a row. */
    static List<String> getAgFqdns(Context context) {
        // Empty rather than null when the query fails. The index check means a missing fqdn column
        // skips the loop, and moveToNext starts from the copied cursor's position before the first
        // row.
        List<String> fqdns = new ArrayList<>();
        Cursor cursor = queryProvider(context, "agFqdns");
        if (cursor != null) {
            int index = cursor.getColumnIndex("fqdn");
            while (index >= 0 && cursor.moveToNext()) {
                fqdns.add(cursor.getString(index));
            }
            cursor.close();
        }
        return fqdns;
    }

    static String getUserName(Context context) {
        return readString(queryProvider(context, "getUsername"), "userName");
    }

    static String getStaTicket(Context context) {
        return readString(queryProvider(context, "staTicket"), "STATicket");
    }

    static boolean getFlag(Context context, String path, String... keyValues) {
        // Boolean.parseBoolean returns false for null, so a missing provider, a failed query or an
        // absent result column all read as false; only a case-insensitive "true" gives true.
        return Boolean.parseBoolean(readString(queryWithParams(context, path, params(context, keyValues), null), "result"));
    }

    /**
     * Hands the MamClientAuthActivity's request on to SecureHub's auth activity; its answer comes
     * back to the activity's onActivityResult under AUTH_REQUEST_CODE.
     */
    static void handleIntent(Activity activity, Intent intent) {
        Intent request = new Intent().setClassName(AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName());
        // Only these four flags are carried over, each false when the incoming intent lacks it.
        for (String key : new String[]{"Refresh", "GetPolicies", "DoDeviceCheck", "GetSTATicket"}) {
            request.putExtra(key, intent.getBooleanExtra(key, false));
        }
        request.putExtra("pkgName", activity.getPackageName());
        try {
            activity.startActivityForResult(request, AUTH_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            LOGGER.error("SecureHub auth activity not found");
            // A MamClientAuthActivity gets a cancelled result at once, as if an answer had come
            // back, so it isn't left waiting; other activities get only the log entry.
            if (activity instanceof MamClientAuthActivity) {
                ((MamClientAuthActivity) activity).handleResult(AUTH_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        }
    }
}
