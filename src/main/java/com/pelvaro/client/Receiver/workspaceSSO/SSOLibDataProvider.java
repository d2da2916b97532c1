/*
 * Serves the active store's workspace SSO data to other apps as a content provider: query reads
 * single values, insert writes them and delete clears them. onCreate looks up this provider's own
 * authority and registers one path per operation, each mapped to a numeric code that query, insert
 * and delete switch on. Each read returns a one-column, one-row MatrixCursor whose column is named
 * column1. Each single-value write takes its value from the ContentValues key key1, while the AML
 * path reads four named keys and binds a store, token and auth domain together. Except for the
 * login-state path, query, insert and delete first check the caller with ContentProviderUtil. A
 * SecurityException along that path is logged and ends in a null result or -1.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.client.Receiver.repository.android.ApplicationContextHolder;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.google.gson.Gson;

import app.auth2.TokenJsonBuilder;
import app.factory.ServiceFactory2;

public class SSOLibDataProvider extends ContentProvider
{
    /**
     * Filled only by registerUris in onCreate; until then, or if onCreate failed, every match is
     * NO_MATCH, so query and insert return null and delete returns -1.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String logTag = SSOLibDataProvider.class.getSimpleName();
    /**
     * Code for the setSSOTokenFromAML path. The other codes are literals: odd numbers for getters,
     * even numbers for setters, 11 for clear and 12 for login state.
     */
    private static final int SET_SSO_TOKEN_FROM_AML = 51;

    @Override
    public boolean onCreate()
    {
        // Runs before the provider-info lookup, so the holder is initialised even when that lookup
        // fails.
        ApplicationContextHolder.Companion.initialize(getContext().getApplicationContext());
        try {
            // The component name is this package plus this class's canonical name, so the lookup
            // fails with NameNotFoundException unless the provider is declared under exactly that
            // class; only the authority is read from the result.
            ProviderInfo providerInfo = getContext().getPackageManager().getProviderInfo(new ComponentName(getContext().getPackageName(), getClass().getCanonicalName()), PackageManager.GET_META_DATA);
            registerUris(providerInfo);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.info(logTag, "Package name not found.", AppLogger.stackTraceOf(e));
        } catch (Exception e) {
            AppLogger.error(logTag, e.getMessage(), e);
        }
        // Reached after any caught failure, leaving the matcher with no URIs.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The login state is answered without validating the caller
        if (uriMatcher.match(uri) == 12) {
            return getLoginState();
        }
        try
        {
            // The check gets the URI and the calling package; a SecurityException from it or from
            // getCallingPackage is caught below and yields a null cursor.
            boolean isValidClient = new ContentProviderUtil().isValidClient(getContext(), uri, this.getCallingPackage());
            if (!isValidClient)
            {
                AppLogger.info(logTag, "Not a valid client");
                return null;
            }

            // Setter codes, the clear code and unmatched URIs have no case here and fall through
            // to the null result.
            switch (uriMatcher.match(uri))
            {
                case 1:
                    return getActiveWorkspaceStoreAddress();

                case 3:
                    return getAthenaPrimaryToken();

                case 5:
                    return getAthenaSecondaryTokenShareFile();

                case 7:
                    return getAthenaAuthDomain();

                case 9:
                    return getShareFileData();
            }
        }
        catch (SecurityException e)
        {
            AppLogger.error(logTag, "SecurityException thrown while fetching the Package name of the calling app: " + getCallingPackage() + ". Returning null cursor.", e);
        }

        return null;
    }

    private void registerUris(ProviderInfo providerInfo)
    {
        // Paths are matched exactly under this authority; for example, a URI whose path is
        // getAthenaAuthDomain matches 7, which query sends to getAthenaAuthDomain.
        uriMatcher.addURI(providerInfo.authority, "getActiveWorkspaceStoreAddress", 1);
        uriMatcher.addURI(providerInfo.authority, "setActiveWorkspaceStoreAddress", 2);
        uriMatcher.addURI(providerInfo.authority, "getAthenaPrimaryToken", 3);
        uriMatcher.addURI(providerInfo.authority, "setAthenaPrimaryToken", 4);
        uriMatcher.addURI(providerInfo.authority, "getAthenaSecondaryTokenShareFile", 5);
        uriMatcher.addURI(providerInfo.authority, "setAthenaSecondaryTokenShareFile", 6);
        uriMatcher.addURI(providerInfo.authority, "getAthenaAuthDomain", 7);
        uriMatcher.addURI(providerInfo.authority, "setAthenaAuthDomain", 8);
        uriMatcher.addURI(providerInfo.authority, "getShareFileData", 9);
        uriMatcher.addURI(providerInfo.authority, "setShareFileData", 10);
        uriMatcher.addURI(providerInfo.authority, "clearWorkspaceStoreData", 11);
        uriMatcher.addURI(providerInfo.authority, "getLoginState", 12);
        uriMatcher.addURI(providerInfo.authority, "setSSOTokenFromAML", SET_SSO_TOKEN_FROM_AML);
    }

    Cursor getActiveWorkspaceStoreAddress()
    {
        // Each getter builds a cursor like this one with a single row, and that row holds null
        // when the store has no value.
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { "column1" });
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        String storeAddress = storeRepository.getActiveStore().getActiveWorkSpaceStoreAddress();
        AppLogger.warn(logTag, "Android Sample Client, ContentProvider - getActiveWorkSpaceStoreAddress invoked.");
        matrixCursor.addRow(new Object[] { storeAddress });
        return matrixCursor;
    }

    Cursor getLoginState()
    {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { "column1" });
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();

        int isLoggedIn;

        // Only the primary token decides the value, and the repository's isLoggedIn is not
        // consulted; the row holds the Integer 1 when a token is present and 0 otherwise.
        if(storeRepository.getActiveStore().getAthenaPrimaryToken() != null) {
            isLoggedIn = 1;
        } else {
            isLoggedIn = 0;
        }
        matrixCursor.addRow(new Object[] { isLoggedIn });
        return matrixCursor;
    }

    Cursor getAthenaPrimaryToken()
    {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { "column1" });
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        // The token string goes into the row exactly as the store returns it.
        String athenaPrimaryToken = storeRepository.getActiveStore().getAthenaPrimaryToken();
        AppLogger.warn(logTag, "Android Sample Client, ContentProvider - getAthenaPrimaryToken invoked.");
        matrixCursor.addRow(new Object[] { athenaPrimaryToken });
        return matrixCursor;
    }

    Cursor getAthenaSecondaryTokenShareFile()
    {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { "column1" });
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        String athenaSecondaryToken = storeRepository.getActiveStore().getAthenaSecondaryTokenShareFile();
        AppLogger.warn(logTag, "Android Sample Client, ContentProvider - getAthenaSecondaryTokenShareFile invoked.");
        matrixCursor.addRow(new Object[] { athenaSecondaryToken });
        return matrixCursor;
    }

    Cursor getAthenaAuthDomain()
    {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { "column1" });
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        String athenaAuthDomain = storeRepository.getActiveStore().getAthenaAuthDomain();
        AppLogger.warn(logTag, "Android Sample Client, ContentProvider - getAthenaAuthDomain invoked.");
        matrixCursor.addRow(new Object[] { athenaAuthDomain });
        return matrixCursor;
    }

    Cursor getShareFileData()
    {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] { "column1" });
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        String shareFileData = storeRepository.getActiveStore().getShareFileData();
        AppLogger.warn(logTag, "Android Sample Client, ContentProvider - getShareFileData invoked.");
        matrixCursor.addRow(new Object[] { shareFileData });
        return matrixCursor;
    }

    /**
     * Writes key1 to the active store. On success it returns a URI rebuilt from the request's
     * scheme, authority and path; it returns null when key1 is absent or the store reports
     * failure. A key1 that is present but holds null is still passed to the store.
     */
    private Uri setActiveWorkspaceStoreAddress(Uri uri, ContentValues contentValues)
    {
        if (contentValues.containsKey("key1"))
        {
            String storeAddress = contentValues.getAsString("key1");
            IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
            boolean success = storeRepository.getActiveStore().setActiveWorkSpaceStoreAddress(storeAddress);
            if (!success)
            {
                AppLogger.info(logTag, "setActiveWorkspaceStoreAddress : FAILED: " + storeAddress);
                return null;
            }
            else
            {
                AppLogger.warn(logTag, "setActiveWorkspaceStoreAddress : SUCCEEDED: " + storeAddress);
                // Rebuilding from scheme, authority and path only drops any query or fragment that
                // was on the request URI.
                return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
            }
        }
        else
        {
            AppLogger.verbose(logTag, "Active workspace store address not present!");
            return null;
        }
    }

    /**
     * Same contract as setActiveWorkspaceStoreAddress, key1 in and a rebuilt URI or null out,
     * except that the token value is not written to the log.
     */
    private Uri setAthenaPrimaryToken(Uri uri, ContentValues contentValues)
    {
        if (contentValues.containsKey("key1"))
        {
            String primaryToken = contentValues.getAsString("key1");
            IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
            boolean success = storeRepository.getActiveStore().setAthenaPrimaryToken(primaryToken);
            if (!success)
            {
                AppLogger.info(logTag, "setAthenaPrimaryToken : FAILED");
                return null;
            }
            else
            {
                AppLogger.warn(logTag, "setAthenaPrimaryToken : SUCCEDED");
                return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
            }
        }
        else
        {
            AppLogger.verbose(logTag, "Athena primary Token not present!");
            return null;
        }
    }

    /**
     * Same key1 contract, storing the value through setAthenaSecondaryTokenShareFile.
     */
    private Uri setAthenaSecondaryTokenShareFile(Uri uri, ContentValues contentValues)
    {
        if (contentValues.containsKey("key1"))
        {
            String sfToken = contentValues.getAsString("key1");
            IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
            boolean success = storeRepository.getActiveStore().setAthenaSecondaryTokenShareFile(sfToken);
            if (!success)
            {
                AppLogger.info(logTag, "setAthenaSecondaryTokenShareFile : FAILED");
                return null;
            }
            else
            {
                AppLogger.warn(logTag, "setAthenaSecondaryTokenShareFile : SUCCEEDED");
                return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
            }
        }
        else
        {
            AppLogger.verbose(logTag, "Athena secondary Token for ShareFile not present!");
            return null;
        }
    }

    /**
     * Same key1 contract for the auth domain; the broadcast receiver logs off only when
     * getAthenaAuthDomain on the active store yields an empty string.
     */
    private Uri setAthenaAuthDomain(Uri uri, ContentValues contentValues)
    {
        if (contentValues.containsKey("key1"))
        {
            String authDomain = contentValues.getAsString("key1");
            IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
            boolean success = storeRepository.getActiveStore().setAthenaAuthDomain(authDomain);
            if (!success)
            {
                AppLogger.info(logTag, "setAthenaAuthDomain : FAILED");
                return null;
            }
            else
            {
                AppLogger.warn(logTag, "setAthenaAuthDomain : SUCCEEDED");
                return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
            }
        }
        else
        {
            AppLogger.verbose(logTag, "Athena auth not present!");
            return null;
        }
    }

    /**
     * Same key1 contract, storing the value through setShareFileData.
     */
    private Uri setShareFileData(Uri uri, ContentValues contentValues)
    {
        if (contentValues.containsKey("key1"))
        {
            String sfData = contentValues.getAsString("key1");
            IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
            boolean success = storeRepository.getActiveStore().setShareFileData(sfData);
            if (!success)
            {
                AppLogger.info(logTag, "setShareFileData : FAILED");
                return null;
            }
            else
            {
                AppLogger.warn(logTag, "setShareFileData : SUCCEEDED");
                return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
            }
        }
        else
        {
            AppLogger.verbose(logTag, "ShareFile data not present!");
            return null;
        }
    }

    /**
     * Reads four keys with no presence check, so any missing key becomes null. It finds the stored
     * store whose address matches storeUrl ignoring case, parses amlToken as JSON into a
     * RequestTokenResponse and rebuilds it with serviceUrl into the primary-token JSON. It then
     * binds the store, token and auth domain to the active store.
     */
    private Uri setAthenaDataFromAML(Uri uri, ContentValues contentValues)
    {
        String amlToken = contentValues.getAsString("amlToken");
        String authDomain = contentValues.getAsString("authDomain");
        String serviceUrl = contentValues.getAsString("serviceUrl");

        String webPath = contentValues.getAsString("storeUrl");

        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();

        // Stays null when no store address matches the given store url
        Store storefrontStore = null;

        // The repository's list is cast unchecked. Any exception while reading a store or its
        // address, such as a null address, returns null before anything is bound.
        for (IStoreRepository.UserStoreInput userStoreInput : (java.util.List<IStoreRepository.UserStoreInput>) storeRepository.getStores()) {
            Store candidateStore;
            boolean isWebPathMatching;
            try {
                candidateStore = userStoreInput.getStore();
                isWebPathMatching = candidateStore.getAddress().equalsIgnoreCase(webPath);
            } catch (Exception e) {
                AppLogger.info(logTag, "!@ exception in setAthenaDataFromAML " + e);
                return null;
            }
            // The first matching store is used and the rest of the list is not examined.
            if(isWebPathMatching) {
                storefrontStore = candidateStore;
                break;
            }
        }

        Gson gson = new Gson();
        // Gson returns null for a null or empty amlToken and throws JsonSyntaxException on
        // malformed JSON, which propagates out of insert.
        RequestTokenResponse requestTokenResponse = gson.fromJson(amlToken, RequestTokenResponse.class);
        TokenJsonBuilder tokenJsonBuilder = new TokenJsonBuilder(requestTokenResponse, serviceUrl);
        String primaryToken = tokenJsonBuilder.toJson();

        // storefrontStore is still null here when no address matched; the cast passes null through
        // to bindStore.
        boolean status = storeRepository.getActiveStore().bindStore((StoreFrontStore) storefrontStore, primaryToken, authDomain);

        AppLogger.warn(logTag, "!@ updated setAthenaDataFromAML " + status);

        // On success it returns the request URI itself, not a rebuilt one as the single-value
        // setters do.
        return !status ? null : uri;
    }

    /**
     * Returns whatever count clearWorkspaceData reports, and delete passes that value straight
     * back to the caller.
     */
    int clearWorkspaceStoreData()
    {
        AppLogger.warn(logTag, "Clearing Workspace data.");
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        int result = storeRepository.getActiveStore().clearWorkspaceData();
        return result;
    }

    @Override
    public String getType(final Uri paramUri)
    {
        // No MIME type is given for any URI.
        AppLogger.warn(logTag, "Ignoring getType.");
        return null;
    }

    @Override
    public Uri insert(final android.net.Uri paramUri, final ContentValues paramContentValues)
    {
        // Stays null for unmatched codes, failed writes, the AML path and a caught
        // SecurityException.
        Uri uri = null;
        try
        {
            ContentProviderUtil validator = new ContentProviderUtil();
            // getCallingPackage is read here for logging before the check, so a SecurityException
            // it throws is also handled by the catch below.
            AppLogger.warn(logTag, "Android Sample Client, ContentProvider - CallingPackage:  " +  getCallingPackage());
            boolean isValidClient = validator.isValidClient(getContext(), paramUri, getCallingPackage());
            if (!isValidClient)
            {
                AppLogger.info(logTag, "Not a valid client");
                return null;
            }

            switch (uriMatcher.match(paramUri))
            {
                case 2:
                    uri = setActiveWorkspaceStoreAddress(paramUri, paramContentValues);
                    break;

                case 4:
                    uri = setAthenaPrimaryToken(paramUri, paramContentValues);
                    break;

                case 6:
                    uri = setAthenaSecondaryTokenShareFile(paramUri, paramContentValues);
                    break;

                case 8:
                    uri = setAthenaAuthDomain(paramUri, paramContentValues);
                    break;

                case 10:
                    uri = setShareFileData(paramUri, paramContentValues);
                    break;
                case SET_SSO_TOKEN_FROM_AML:
                    // The result of this call is not returned to the caller
                    setAthenaDataFromAML(paramUri, paramContentValues);
                    break;
            }
        }
        catch (SecurityException e)
        {
            AppLogger.error(logTag, "SecurityException thrown while fetching the Package name of the calling app: " + getCallingPackage() + ". Returning null cursor.", e);
        }
        return uri;
    }

    @Override
    public int delete(final android.net.Uri paramUri, final String paramString, final String[] paramArrayOfString)
    {
        // Returned as -1 for a URI other than clearWorkspaceStoreData or a caught
        // SecurityException; an invalid caller also gets -1 from the early return.
        int clearWorkspaceStoreData = -1;
        try
        {
            ContentProviderUtil validator = new ContentProviderUtil();
            boolean isValidClient = validator.isValidClient(getContext(), paramUri, getCallingPackage());
            if (!isValidClient)
            {
                AppLogger.info(logTag, "Not a valid client");
                return -1;
            }

            switch (uriMatcher.match(paramUri))
            {
                case 11:
                    // Only code 11 clears data, and the store's count becomes the result.
                    clearWorkspaceStoreData = clearWorkspaceStoreData();
                    break;
            }
        }
        catch (SecurityException e)
        {
            AppLogger.error(logTag, "SecurityException thrown while fetching the Package name of the calling app: " + getCallingPackage() + ". Returning null cursor.", e);
        }
        return clearWorkspaceStoreData;
    }

    @Override
    public int update(final android.net.Uri paramUri, final ContentValues paramContentValues, final String paramString, final String[] paramArrayOfString)
    {
        // Updates are not handled; every call returns -1 without checking the caller or the URI.
        return -1;
    }
}
