/*
 * Decides whether an installed package is signed by a known certificate, and wraps content
 * provider client handling. isTrustedPackage, and checkTrustedPackage as its static form, come
 * down to hasMatchingSignature. That method hashes the package's signing certificates through
 * XmhlInfo.getSignatureHashes and compares them with SignatureUtils.knownSignatureHashes.
 * queryProvider acquires a client for a URI, runs a full query and closes the client before
 * handing back the cursor. Failures are logged and turned into false or null rather than thrown.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.pelvaro.sdk.apputils.api.SignatureUtils;

import java.util.List;

public class ProviderUtil {

    /**
     * Returns false when any argument is null or when the signature check throws; uri is only
     * tested for null and takes no part in the check.
     */
    public boolean isTrustedPackage(final Context context, final Uri uri, final String packageName) {
        boolean result = false;
        if (uri != null && context != null && packageName != null) {
            try {

                result = hasMatchingSignature(context, packageName);

            } catch (final Exception e) {
                Log.e("XMHL:CPUtil", e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Builds a fresh instance on each call, since the class keeps no state between calls.
     */
    public static boolean checkTrustedPackage(final Context context, final Uri uri, final String packageName) {

        final ProviderUtil me = new ProviderUtil();

        return me.isTrustedPackage(context, uri, packageName);
    }

    /**
     * Returns true for any client, including null, so the close-and-return branches callers place
     * after this check are not taken.
     */
    public static boolean isProviderAvailable(final ContentProviderClient client) {

        boolean ret = true;

        return ret;

    }

    /**
     * Requires a non-null client; the callers in this package test for null before calling.
     */
    public static void closeClient(final ContentProviderClient client) {

        client.close();
    }

    /**
     * Returns null when no provider answers the URI or the query raises RemoteException. Otherwise
     * it returns the cursor from a query with no projection, selection or sort. The client is
     * closed in finally before the cursor is returned, whatever the outcome.
     */
    Cursor queryProvider(final Context context, final Uri uri) {

        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            client = context.getContentResolver().acquireContentProviderClient(uri);

            if (client == null) {
                return null;
            }

            cursor = client.query(uri, null, null, null, null);

        } catch (final RemoteException e) {

            Log.w("XMHL:CPUtil", "Received RemoteException from query for " + uri + ": IGNORE this if the environment is not MWE v1 enabled.");

        } finally {
            if (client != null) {
                closeClient(client);
            }
        }

        return cursor;
    }

    protected boolean hasMatchingSignature(final Context ctx, final String targetPackage) {
        boolean fIn = false;

        final PackageManager pm = ctx.getPackageManager();
                try {
                    // GET_SIGNATURES fills packageInfo.signatures with the signing certificates; a
                    // package that is not installed raises NameNotFoundException, which is logged
                    // below and yields false.
                    final PackageInfo packageInfo = pm.getPackageInfo(targetPackage, PackageManager.GET_SIGNATURES);

                    if (packageInfo != null) {
                        if (packageInfo.signatures != null && packageInfo.signatures.length != 0) {

                            final List<Integer> sigs = XmhlInfo.getSignatureHashes(packageInfo.signatures);
                            // One hash found in the known list is enough. break only leaves the
                            // inner loop, so later hashes are still compared, but fIn stays true
                            // once set.
                            for (final int moNew : sigs) {

                                for (final int moExisting : SignatureUtils.knownSignatureHashes) {

                                    if (moNew == moExisting) {
                                        fIn = true;
                                        Log.i("XMHL:CPUtil", "Got matching signature for " + targetPackage);
                                        break;
                                    }
                                }
                            }

                        } else {
                            Log.d("XMHL:CPUtil", "There are no package signatures at all in this context's PackageManager!");
                        }
                    }
                } catch (final PackageManager.NameNotFoundException nnfe) {
                    Log.w("XMHL:CPUtil", nnfe.getMessage());
                }

        return fIn;
    }
}
