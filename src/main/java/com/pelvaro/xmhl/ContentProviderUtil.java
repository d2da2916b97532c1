/*
 * Decides whether a calling package is signed with a known certificate, and wraps content-provider
 * queries. isThisValidClient checks its arguments for null and then hands off to
 * verifyPackageSignature. That method hashes the package's signing certificates through
 * Info.getSignatures and compares each hash with SignatureUtils.knownSignatureHashes.
 * getQueryCursorForUri acquires a client for a URI, runs an unfiltered query and then releases the
 * client through closeContentProviderClient, which picks the release call by platform level.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.sdk.apputils.api.SignatureUtils;

import java.util.List;

public class ContentProviderUtil {
    private static final String TAG = "XMHL:CPUtil";

    @Deprecated
    public static boolean isValidClient(Context context, Uri uri, String callingApp) {
        // Static entry point that builds a new ContentProviderUtil on each call and delegates to
        // it.
        return (new ContentProviderUtil()).isThisValidClient(context, uri, callingApp);
    }

    public boolean isThisValidClient(Context context, Uri uri, String callingApp) {
        boolean retVal = false;
        // A null uri or context yields false without touching the package manager; the uri is only
        // null-checked here and is not otherwise used.
        if (uri != null && context != null) {
            try {
                retVal = this.verifyPackageSignature(context, callingApp);
            } catch (Exception e) {
                // Any exception thrown by the signature check is logged, and the method then
                // returns false.
                Log.e("XMHL:CPUtil", e.getMessage(), e);
            }
        }

        return retVal;
    }

    protected boolean verifyPackageSignature(Context context, String callingApp) {
        PackageManager pm = context.getPackageManager();
        boolean isValidPkg = false;

        try {
            // 64 = PackageManager.GET_SIGNATURES
            PackageInfo mPackageInfo = pm.getPackageInfo(callingApp, 64);
            if (mPackageInfo == null) {
                return false;
            }

            if (mPackageInfo.signatures != null && mPackageInfo.signatures.length != 0) {
                List<Integer> signatureValues = Info.getSignatures(mPackageInfo.signatures);

                boolean isMatched = false;

                // The package is accepted if any of its certificate hashes equals any known hash;
                // the break leaves only the inner loop, so later signatures are still scanned, but
                // isMatched stays true.
                for (int signature : signatureValues) {
                    int[] knownSignatures = SignatureUtils.knownSignatureHashes;

                    for (int value : knownSignatures) {
                        if (signature == value) {
                            Log.i("XMHL:CPUtil", "Got matching signature for " + callingApp);
                            isMatched = true;
                            break;
                        }
                    }
                }

                isValidPkg = isMatched;
            } else {
                Log.e("XMHL:CPUtil", "There are no package signatures at all in this context's PackageManager!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("XMHL:CPUtil", "Received NameNotFoundException for package: " + callingApp, e);
        }

        return isValidPkg;
    }

    public static void closeContentProviderClient(ContentProviderClient client) {
        // ContentProviderClient.close() is available from API level 24; older levels use release()
        // instead.
        if (Build.VERSION.SDK_INT >= 24) {
            client.close();
        } else {
            client.release();
        }

    }

    @Nullable
    Cursor getQueryCursorForUri(Context context, Uri uri) {
        Cursor cursor = null;
        ContentProviderClient client = null;

        // The finally block releases the client on every path, including after a RemoteException,
        // and it runs after the cursor has been chosen as the return value.
        try {
            try {
                client = context.getContentResolver().acquireContentProviderClient(uri);

                if (client != null) {
                    cursor = client.query(uri, null, null, null, null);
                } else {
                    Log.w("XMHL:CPUtil", "Failed to get ContentProviderClient for " + uri);
                }
            } catch (RemoteException e) {
                Log.e("XMHL:CPUtil", "Received RemoteException from query for " + uri, e);
            }

            return cursor;
        } finally {
            if (client != null) {
                closeContentProviderClient(client);
            }

        }
    }

    public static boolean isValidProvider(ContentProviderClient client) {
        return true;
    }

}
