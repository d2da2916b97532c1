/*
 * Serves two read-only queries to other apps through a ContentProvider: the logon status of one
 * store, and the XMHL version from SecureHubApi.getXmhlVersion. onCreate reads this provider's own
 * authority from the package manager and registers two paths under it in the static UriMatcher.
 * query first checks the caller with ProviderUtil.checkTrustedPackage, then dispatches on the
 * matched path. A logon query maps the given value to a store id and asks the auth client for its
 * status on a one-thread pool, waiting for the answer. Insert, update and delete change nothing.
 */
package com.pelvaro.client.Receiver.XMHelper;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.xmhl.ProviderUtil;
import com.pelvaro.xmhl.SecureHubApi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;

import app.auth2.AuthServiceClient;

public class XMDataProvider extends ContentProvider {
    public static final String LOG_TAG = "XMDataProvider";

    /**
     * Static, so every instance of this class shares it; it answers NO_MATCH until onCreate adds
     * the paths.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int LOGON_DATA = 1;
    private static final int XMHL_VERSION = 2;

    /**
     * Columns of the logon cursor. query's own projection parameter hides this field and is never
     * read, so callers always get these two columns.
     */
    private  static String[] projection = {"srid", "logonValue"};

    /**
     * A cursor with one column and one row, holding the version as an int.
     */
    private MatrixCursor buildXmhlVersionCursor() {
        MatrixCursor xmhlVersionCursor = new MatrixCursor(new String[]{"RXMHLVersion"});
        final int xmhlVersion = SecureHubApi.getXmhlVersion();
        xmhlVersionCursor.addRow(new Object[]{xmhlVersion});
        return xmhlVersionCursor;
    }

    /**
     * Turns srid into a store id through the store repository, then asks the auth client for that
     * store's status. A LoggedOff answer from checkLogonStatus is checked again with
     * getLogonStatus, and the second answer is used whatever it is. The status is sent as its
     * string form, so a null status becomes the text null.
     */
    private static void addLogonStatusRow(final String srid, final AuthServiceClient authServiceClient,
                                          final MatrixCursor logonDataCursor) {
        final String key = ServiceFactory2.createStoreRepository().getStoreIdByUrl(srid);
        AuthMan.LogonStatus logonStatus = authServiceClient.checkLogonStatus(key);
        if (logonStatus == AuthMan.LogonStatus.LoggedOff) {
            logonStatus = authServiceClient
                    .getLogonStatus(key);
        }

        final Object[] databaseRow = {srid, String.valueOf(logonStatus)};

        AppLogger.warn(LOG_TAG, "SRID: " + srid + "LogonStatus: " + logonStatus);

        logonDataCursor.addRow(databaseRow);
    }

    /**
     * Runs addLogonStatusRow on one worker thread and blocks for up to 300 seconds. shutdown lets
     * the submitted task finish but accepts no new ones, so awaitTermination returns when that
     * task ends or the time runs out. An exception inside the task stays in the Future, which is
     * not kept, and leaves the cursor without rows. An interrupt while waiting returns null.
     */
    private MatrixCursor queryLogonData(final String srid) {
        final MatrixCursor logonDataCursor = new MatrixCursor(projection);

        final AuthServiceClient authServiceClient = ServiceLocator.getDataStore();
        Runnable addLogonStatusRow = () -> addLogonStatusRow(srid, authServiceClient, logonDataCursor);
        ExecutorService odsThreadPool = Executors.newFixedThreadPool(1);
        odsThreadPool.submit(addLogonStatusRow);
        odsThreadPool.shutdown();

        try {
            odsThreadPool.awaitTermination(300, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            AppLogger.info(LOG_TAG, AppLogger.stackTraceOf(e));
            return null;
        }

        return logonDataCursor;
    }

    /**
     * Looks up this class's ProviderInfo by package and canonical class name to learn the
     * authority declared for it, so the URIs follow whatever authority the manifest gives. If the
     * lookup throws, no paths are added and false is returned, and queries then fall to the
     * unsupported branch.
     */
    @Override
    public boolean onCreate() {
        boolean res = false;
        final Context context = getContext();
        final PackageManager packageManager = context.getPackageManager();
        try {
            final ProviderInfo providerInfo = packageManager.getProviderInfo(new ComponentName(
                    context.getPackageName(), this.getClass().getCanonicalName()), PackageManager.GET_META_DATA);
            uriMatcher.addURI(providerInfo.authority, "LOGON_DATA", LOGON_DATA);
            uriMatcher.addURI(providerInfo.authority, "xmhlVersionForR", XMHL_VERSION);
            res = true;
            AppLogger.verbose(LOG_TAG, "Created provider for authority: " + providerInfo.authority);
        } catch (Exception e) {
            AppLogger.info(LOG_TAG, "Failed to create SecureProvider, exception: " + e);
        }
        return res;

    }

    /**
     * Returns null for an untrusted caller, an unknown path, a logon query with null
     * selectionArgs, or an interrupted logon lookup. Only selectionArgs[0] is read; selection and
     * sortOrder are ignored. A SecurityException while resolving the calling package is logged and
     * also gives null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor queryResponse = null;

        try {
            if (!ProviderUtil.checkTrustedPackage(getContext(), uri,
                    getCallingPackage())) {
                AppLogger.info(LOG_TAG, "Not a valid client");
                return null;
            }

            switch (uriMatcher.match(uri)) {
                case LOGON_DATA:
                    if (selectionArgs != null) {
                        queryResponse = queryLogonData(selectionArgs[0]);
                    }
                    if (queryResponse != null) {
                        AppLogger.verbose(LOG_TAG, "Query succeeded for " + uri);
                    } else {
                        AppLogger.info(LOG_TAG, "Query failed for " + uri);
                    }
                    break;
                case XMHL_VERSION:
                    queryResponse = buildXmhlVersionCursor();
                    break;
                default:
                    AppLogger.info(LOG_TAG, "Query not supported for " + uri);
            }
        } catch (SecurityException e) {
            AppLogger.info(LOG_TAG, "SecurityException thrown while fetching the Package name of the calling app." +
                    " Returning null cursor." + e.getLocalizedMessage());
        }

        return queryResponse;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Access to this provider is read-only
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Access to this provider is read-only
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        //nothing to delete
        return 0;
    }

    /**
     * No MIME type is reported for either path.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

}
