/*
 * Implements a ContentProvider that serves encrypted named blobs, per-package notification
 * registrations, a storage log, the resource list of published apps, the host package name and
 * analytics forwarding. Each service is selected by a URI path that maps to a match code from 1 to
 * 7. attachInfo saves the context, a copy of the ProviderInfo and an empty UriMatcher. The first
 * query, insert, update or delete then calls ensureInitialized, which opens the database, starts
 * the core SDK by reflection, registers the paths and, for an exported provider, loads the
 * resource list. On an exported provider, every operation must first pass isCallerAllowed. Blob
 * reads and writes go through BlobStorage, with forApp true whenever selectionArgs is null.
 */
package com.pelvaro.sdk.securestorage.api;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.sdk.analytics.api.SecureStorageAnalyticsHelper;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.api.SignatureUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.blob.BlobStorage;
import com.pelvaro.sdk.securestorage.blob.SecureStorageDatabase;
import com.pelvaro.sdk.securestorage.blob.SecureStorageProviderClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SecureStorageProvider extends ContentProvider
{
    /**
     * Returned by getType for every URI, whether or not it matches a path.
     */
    public static final String MIME_TYPE = "vnd.android.cursor.item/securestorage.item";

    /**
     * Path segments registered in ensureInitialized, mapped in declaration order to match codes 1
     * (nv) through 7 (ap).
     */
    public static final String PATH_NAMED_VALUE = "nv";

    public static final String PATH_NOTIFY_NAME = "nn";

    public static final String PATH_SECURE_LOG = "sl";

    public static final String PATH_RESOURCE_LIST = "rl";

    public static final String PATH_PACKAGE_NAME = "pn";

    public static final String PATH_ANALYTIC_EVENT = "ae";

    public static final String PATH_ANALYTIC_USER_PROPERTY = "ap";

    public static final String SECURE_STORAGE_LOG = "__SecureStorageLog__";

    /**
     * Used both as the ContentValues key and as the selection string when the resource list is
     * pushed through update code 4.
     */
    public static final String SECURE_STORAGE_RESOURCE_LIST = "__SecureStorageResourceList__";

    private static final Logger logger = Logger.getLogger("SecureStorageProvider");

    /**
     * Static and shared by every provider instance in the process. It is filled by
     * loadResourcesFromBlob or update code 4, and null means not yet loaded, which isCallerAllowed
     * treats as allowed.
     */
    private static List resourceList;

    /**
     * Null until ensureInitialized runs; its non-null value marks initialization as done.
     */
    private SecureStorageDatabase blobRepository = null;
    private UriMatcher uriMatcher;
    private Context context;
    private ProviderInfo providerInfo;

    /**
     * The body runs only while blobRepository is null. It depends on attachInfo having already set
     * providerInfo and created uriMatcher. A failure while starting the core SDK is logged and
     * does not stop path registration.
     */
    private void ensureInitialized()
    {
        if( blobRepository == null )
        {
            if( context == null )
            {
                context = getContext();
            }

            blobRepository = SecureStorageDatabase.getInstance(context);

            try
            {
                initializeCoreSdk(context);
            }
            catch( Exception e )
            {
                logger.critical("Exception thrown invoking CoreSdk.initialize", e);
            }

            // Codes used by the switches below: 1 named value, 2 notify name, 3 secure log, 4
            // resource list, 5 package name, 6 analytic event, 7 user property.
            uriMatcher.addURI(providerInfo.authority, PATH_NAMED_VALUE, 1);
            uriMatcher.addURI(providerInfo.authority, PATH_NOTIFY_NAME, 2);
            uriMatcher.addURI(providerInfo.authority, PATH_SECURE_LOG, 3);
            uriMatcher.addURI(providerInfo.authority, PATH_RESOURCE_LIST, 4);
            uriMatcher.addURI(providerInfo.authority, PATH_PACKAGE_NAME, 5);
            uriMatcher.addURI(providerInfo.authority, PATH_ANALYTIC_EVENT, 6);
            uriMatcher.addURI(providerInfo.authority, PATH_ANALYTIC_USER_PROPERTY, 7);

            // If this is an exported provider, then we need to load the Resource List
            // so that we can determine if the caller is a published app.

            if( providerInfo.exported )
            {
                if( !loadResourceList(context, blobRepository) )
                {
                    logger.warning("Failed to obtain an initial list of published apps/resources!");
                }
            }
        }
    }

    /**
     * Copies the ProviderInfo, and starts the matcher with NO_MATCH so unregistered URIs fall to
     * the default branches.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        // Save the context info.

        super.attachInfo(context, info);

        this.context = context;
        this.providerInfo = new ProviderInfo(info);
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    /**
     * Returns -1 for a rejected caller. Otherwise it returns the rows removed: code 1 removes
     * stored crypto data and code 2 removes the calling package's notice for key. Codes 3 and 4
     * are refused with 0, as is any other code.
     */
    @Override
    public int delete(Uri uri, String key, String[] selectionArgs)
    {
        ensureInitialized();

        if( providerInfo.exported && !isCallerAllowed(getContext()) )
        {
            logger.error("Caller is not permitted");
            return -1;
        }

        int rows = 0;

        switch( uriMatcher.match(uri) )
        {
            case 1:
                // Any non-null selectionArgs, even an empty array, selects the shared rather than
                // the per-app store.
                boolean forApp = selectionArgs != null ? false : true;

                rows = blobRepository.removeCryptoData(context, key, forApp);
                break;

            case 2:
                // Notices are keyed by the calling package, so a caller can only delete its own
                // registration.
                String packageName = AppUtils.getCallingPackage(getContext());

                rows = blobRepository.deleteNotice(packageName, key);
                break;

            case 3:
            case 4:
                logger.critical(key + " cannot be deleted");
                break;
        }

        logger.exit("delete", key, rows);

        return rows;
    }

    @Override
    public String getType(Uri uri)
    {
        return MIME_TYPE;
    }

    /**
     * Returns the given uri for codes 2, 6 and 7, even when code 2 lacks a name, and null for a
     * rejected caller or any other code.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        Uri rc = uri;
        String value;

        ensureInitialized();

        if( providerInfo.exported && !isCallerAllowed(getContext()) )
        {
            logger.error("Caller is not permitted");
            return null;
        }

        switch( uriMatcher.match(uri) )
        {
            case 2:
                String key = contentValues.getAsString("name");

                if( key == null || key.length() == 0 )
                {
                    logger.critical("insert: missing 'name' value");
                }
                else
                {
                    final String packageName = AppUtils.getCallingPackage(getContext());

                    blobRepository.insertNotice(packageName, key);
                }
                break;

            case 6:
                value = contentValues.getAsString("json");

                handleAnalyticEvent(value);
                break;

            case 7:
                value = contentValues.getAsString("json");

                handleAnalyticUserProperty(value);
                break;

            default:
                logger.critical("insert: SecureStorageProvider.insert() method is not implemented by-design");
                rc = null;
                break;
        }

        logger.exit("insert");

        return rc;
    }

    /**
     * Setup is deferred to ensureInitialized, which runs on the first data call.
     */
    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * The selection string name serves as the blob name and as the cursor column name.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String name, String[] selectionArgs, String sortOrder)
    {
        Cursor rc = null;
        byte[] bytes;

        logger.entering("query", name);

        ensureInitialized();

        if( providerInfo.exported && !isCallerAllowed(getContext()) )
        {
            logger.error("Caller is not permitted");
            return null;
        }

        switch( uriMatcher.match(uri) )
        {
            case 1:
            // Codes 1 and 4 both read the blob named name. The result is a one-row, one-column
            // cursor whose cell holds the decrypted bytes, or null when the read or decryption
            // fails.
            case 4:
                boolean forApp = selectionArgs != null ? false : true;

                bytes = BlobStorage.readBlob(context, blobRepository, name, forApp);

                rc = new MatrixCursor(new String[]{name});

                ((MatrixCursor) rc).addRow(new Object[]{bytes});

                logger.exit("query", name);
                break;

            case 2:
                rc = blobRepository.queryNotices(name);

                logger.exit("query", name);
                break;

            case 3:
                rc = blobRepository.listEntries();

                logger.exit("query", name);
                logger.exit("query", name);
                break;

            case 5:
                // Returns the package name of the app hosting this provider, under a column named
                // after name.
                rc = new MatrixCursor(new String[]{name});

                Object[] row = new Object[]{getContext().getPackageName()};

                ((MatrixCursor) rc).addRow(row);

                logger.exit("query", name);
                break;

            default:
                // Unmatched URIs return a null cursor.
                logger.warning("Unhandled uri = " + uri);
                logger.exit("query", name);
                break;
        }

        return rc;
    }

    @Override
    public void shutdown()
    {
        if( blobRepository != null )
        {
            blobRepository.close();
        }
        logger.exit("shutdown");
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String key, String[] selectionArgs)
    {
        // Every branch below reassigns rows, so the initial 1 is never returned.
        int rows = 1;

        ensureInitialized();

        if( providerInfo.exported && !isCallerAllowed(getContext()) )
        {
            logger.error("Caller is not permitted");
            return -1;
        }

        switch( uriMatcher.match(uri) )
        {
            case 1:
                // Returns 1 when the blob is written, or -1 for bad input or a failed write.
                rows = writeContentValues(contentValues, key, selectionArgs);
                break;

            case 2:
                String packageName = AppUtils.getCallingPackage(getContext());

                // The long returned by insertNotice is narrowed to int as the row result.
                rows = (int) blobRepository.insertNotice(packageName, key);
                break;

            case 3:
                logger.critical("SecureStorageLog cannot be updated");
                rows = 0;
                break;

            case 4:
                String value = contentValues.getAsString(SECURE_STORAGE_RESOURCE_LIST);

                // Replaces the shared list. A null parse result resets it to null, which
                // isCallerAllowed treats as not yet loaded, and the method then reports 0 rows.
                resourceList = SecureStorageProviderClient.parseResourceList(value);

                rows = resourceList == null ? 0 : 1;
                break;

            default:
                rows = 0;
                break;
        }

        logger.exit("update", key, rows);

        return rows;
    }

    private static Uri buildResourceListUri(Context context)
    {
        String authority = AppUtils.getThisSecureStorageProviderAuthority(context);

        Uri uri = new Uri.Builder().authority(authority).scheme("content").appendPath(PATH_RESOURCE_LIST).build();

        return uri;
    }

    /**
     * Expects JSON with name, category and params. An empty name is skipped, and any exception is
     * caught and logged, so insert still returns the uri.
     */
    private void handleAnalyticEvent(String value)
    {
        try
        {

            ExtJsonObject obj = new ExtJsonObject(value);

            final String name = obj.optString("name");

            if( !TextUtils.isEmpty(name) )
            {
                final String category = obj.optString("category");
                final Bundle params = obj.optBundle("params");

                SecureStorageAnalyticsHelper.logEvent(category, name, params);
            }
        }
        catch( Exception e )
        {
            logger.critical("Exception thrown handling Analytic Event: " + value, e);
        }
    }

    /**
     * Reads name and value from the JSON and logs the user property only when name is non-empty;
     * exceptions are caught and logged.
     */
    private void handleAnalyticUserProperty(String value)
    {
        try
        {

            ExtJsonObject obj = new ExtJsonObject(value);

            final String name = obj.optString("name");
            final String property = obj.optString("value");

            if( !TextUtils.isEmpty(name) )
            {
                SecureStorageAnalyticsHelper.logUserProperty(name, property);
            }
        }
        catch( Exception e )
        {
            logger.critical("Exception thrown handling Analytic User Property: " + value, e);
        }
    }

    /**
     * Switches to the application context, loads the class by name through its class loader and
     * invokes the static initialize(Context) method with a null receiver. Every failure propagates
     * to ensureInitialized.
     */
    private static void initializeCoreSdk(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        if( !(context instanceof Application) )
        {
            context = context.getApplicationContext();
        }

        // Invoke CoreSdk.initialize(Context) by reflection with the application context.

        ClassLoader loader = context.getClassLoader();
        String className = "com.pelvaro.sdk.core.api.CoreSdk";

        Class<?> clazz = loader.loadClass(className);
        Method method = clazz.getDeclaredMethod("initialize", Context.class);

        method.invoke(null, context);
    }

    /**
     * Tries MamState/resourceList first and reads EnrollmentConfig/resources only if resourceList
     * is still null. A failed read leaves any earlier list in place, so the result can be true
     * from a previous load.
     */
    protected static boolean loadResourceList(Context context, SecureStorageDatabase blobRepository)
    {
        loadResourcesFromBlob(context, blobRepository, "MamState", "resourceList");
        if( null == resourceList )
        {
            loadResourcesFromBlob(context, blobRepository, "EnrollmentConfig", "resources");
        }
        return null != resourceList;
    }

    private static void loadResourcesFromBlob(Context context, SecureStorageDatabase blobRepository, String blobName, String property)
    {
        try
        {
            byte[] data = BlobStorage.readBlob(context, blobRepository, blobName, true);

            // Uses the default charset. A null blob makes this line throw, and the catch below
            // then leaves resourceList unchanged.
            String contents = new String(data);

            resourceList = new ExtJsonObject(contents).optListOfResources(property);
        }
        catch( Exception e )
        {
            logger.warning("Did not read a list of published apps/resources from " + blobName);
        }
    }

    /**
     * The checks run in order and the first match decides. A null package is denied, while this
     * app's own package is allowed. After that come a verified signature, a not-yet-loaded list,
     * and then membership in the published list. Anything else is denied, and the certificate hash
     * is logged.
     */
    public static boolean isCallerAllowed(Context context)
    {
        boolean isCallerAllowed = false;

        String packageName = AppUtils.getCallingPackage(context);

        if( packageName == null )
        {
            logger.warning("Caller is null, not allowed");
        }
        else if( packageName.equals(context.getPackageName()) )
        {
            isCallerAllowed = true;
        }
        else if( SignatureUtils.verifyCallingPackageSignature(context, packageName) )
        {
            logger.debug10("Caller is trusted (" + packageName + "), allowed");
            isCallerAllowed = true;
        }
        else if( resourceList == null )
        {
            logger.warning("Caller is temporarily allowed until AppCoore initialized (" + packageName + "), allowed");
            isCallerAllowed = true;
        }
        else if( AppUtils.isPublishedApp(context, packageName, resourceList) )
        {
            logger.debug10("Caller is a published app (" + packageName + "), allowed");
            isCallerAllowed = true;
        }
        else
        {
            logger.warning("Caller is not recognized (" + packageName + ", cert hash=" + SignatureUtils.getSignatureHashForPackage(context, packageName) + "), not allowed");
        }

        return isCallerAllowed;
    }

    /**
     * Sends the serialized list through a ContentResolver update to this app's provider, where
     * update code 4 parses it. A null list returns false without any call.
     */
    public static boolean pushResourceList(Context context, List<Resource> resourceList)
    {
        boolean success = false;

        if( resourceList != null )
        {
            String value = SecureStorageProviderClient.serializeResourceList(resourceList);

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);

            values.put(SECURE_STORAGE_RESOURCE_LIST, value);

            // Starts at -1 so a caught IllegalArgumentException counts as failure; only a positive
            // row count succeeds.
            int rowsUpdated = -1;
            try
            {
                rowsUpdated = resolver.update(buildResourceListUri(context), values, SECURE_STORAGE_RESOURCE_LIST, null);
            }
            catch( IllegalArgumentException ex )
            {
                logger.critical("IllegalArgException", ex);
            }

            if( rowsUpdated <= 0 )
            {
                logger.warning("Failed to update Resource List");
            }
            else
            {
                success = true;
            }
        }

        logger.exit("pushResourceList", SECURE_STORAGE_RESOURCE_LIST, success);

        return success;
    }

    /**
     * The value must be a non-empty byte[] stored under the same key as name. For example,
     * {"token": 16 bytes} under name "token" is encrypted and written, and the method returns 1. A
     * null map, a missing key, a value that is empty or not a byte array, or a failed write
     * returns -1.
     */
    private int writeContentValues(ContentValues contentValues, String name, String[] selectionArgs)
    {
        if( contentValues == null )
        {
            logger.critical("update: passed null ContentValues for " + name);
            return -1;
        }

        if( contentValues.containsKey(name) == false )
        {
            logger.critical("update: ContentValues missing data for " + name);
            return -1;
        }

        final byte[] data = contentValues.getAsByteArray(name);

        if( data == null || data.length == 0 )
        {
            logger.critical("update: could not get byte[] data from ContentValues for " + name);
            return -1;
        }

        boolean forApp = selectionArgs != null ? false : true;

        boolean success = BlobStorage.writeBlob(context, blobRepository, name, data, forApp);

        if( success )
        {
            return 1;
        }

        logger.critical("Failed to write data to storage for " + name);

        return -1;
    }
}
