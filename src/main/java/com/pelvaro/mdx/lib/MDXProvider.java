package com.pelvaro.mdx.lib;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

/*
* Class for accessing MDX Provider and Managed App Helper classes.
*/
public class MDXProvider {

    public enum MDXProviderApp {
        MDXPROVIDER_RECEIVER,
        MDXPROVIDER_MEATWORK,
        MDXPROVIDER_OTHER,
    }

    public enum CitrixAppType {
        GENERAL,
        PREMIUM,
        MDXONLY;
        /**
         * Matching ignores case. Any other value, including null, maps to MDXONLY; for example
         * "premium" gives PREMIUM and "" gives MDXONLY.
         */
        public static CitrixAppType fromString(String type) {
            CitrixAppType eType = MDXONLY;
            if (GENERAL.name().equalsIgnoreCase(type))
                eType = GENERAL;
            else if (PREMIUM.name().equalsIgnoreCase(type))
                eType = PREMIUM; 
            return eType;
        }
    }

    public static final String URI_PATH_GET_POLICIES_XML = "policiesXML";
    public static final String URI_PATH_DEVICE_CHECK     = "deviceCheck";
    
    public static final String URI_PATH_APP_REFRESH      = "appRefresh";
    public static final String URI_PATH_APP_LAUNCH       = "appLaunch";
    public static final String URI_PATH_SVC_LAUNCH       = "svcLaunch";
        
    private static final String URI_PATH_REGISTER_WITH_PROFILE = "registerWithProfile";
    
    private static final String URI_QUERY_PKGNAME             = "pkgName";
    private static final String URI_QUERY_PKGID               = "pkgId";
    private static final String URI_QUERY_PROFILEID           = "profileid";
    private static final String URI_QUERY_POLICY_REFRESH       = "policyRefresh";

    public static final String URI_SCHEME                = "citrix";
    public static final String URI_AUTHORITY             = "mdx";
    public static final String URI_AUTHORITY_MEATWORK    = "mdxmdm";
    
    private static final String URI_VALUE_TRUE           = "true";

    public static final String URI_QUERY_APPTYPE         = "appType";
    public static final String URI_QUERY_APPVERSION      = "appVersion";
    
    public static final String COLUMN_APP_INFO_BUNDLE    =  "AppInfoBundle";
    
    protected static final String KEY_ENCRYPTION_SALT    =  "EncrSalt";
    protected static final String KEY_IS_MANAGED         =  "KeyIsManaged";
    protected static final String KEY_IS_DATA_WIPED      =  "DataIsWiped";

    protected static final String PREFERENCES_FILENAME   = "ctxmdx_preferences";

    // OPT IN Keys
    public static final String KEY_OPT_IN_PROFILE_ID = "OPT_IN_PROFILE_ID";
    public static final String KEY_OPT_IN_PROFILE_NAME = "OPT_IN_PROFILE_NAME";
    public static final String KEY_OPT_IN_PROFILE_ADDRESS = "OPT_IN_PROFILE_ADDRESS";

    private static final String MANAGED_APP_PROVIDER         = "com.pelvaro.MAM.Android.ManagedApp.ManagedAppInfoProvider";
    private static final String MANAGED_APP_COLUMN_KEY       = "key";
    private static final String MANAGED_APP_URI_PATH_ENCKEY  = "enckey";
        
    public static final String CITRIX_RECEIVER_PACKAGE                      = "com.pelvaro.Receiver";
    private static final String MDX_PROVIDER_CLASS                           = "com.pelvaro.MAM.Android.ManagedAppHelper.MDXProvider";
    /**
     * The Receiver provider uses one string as both authority and provider name. Its URI authority
     * is the separate value URI_AUTHORITY.
     */
    private static final String MDX_PROVIDER_AUTHORITY                       = CITRIX_RECEIVER_PACKAGE + ".MDXProvider";
    /**
     * This is an alias of MDX_PROVIDER_AUTHORITY. acquireContentProviderClient uses it as an
     * authority.
     */
    private static final String MDX_PROVIDER                                 = MDX_PROVIDER_AUTHORITY;
    
    public static final String CITRIX_RECEIVER_AUTHENTICATE_TO_STORE_CLASS   = "com.pelvaro.MAM.Android.ManagedAppHelper.AuthenticateToStore";
    public static final String CITRIX_RECEIVER_AUTHENTICATE_OFFLINE_CLASS    = "com.pelvaro.MAM.Android.ManagedAppHelper.AuthenticateOffline";

    public static final String CITRIX_MEATWORK_PACKAGE                       = "com.zenprise";
    private static final String MEATWORK_PACKAGE                             = "com.zenprise";
    private static final String MDX_PROVIDER_MEATWORK_CLASS                  = "com.pelvaro.work.MAM.MDXProvider";
    private static final String MDX_PROVIDER_MEATWORK_AUTHORITY              = "com.pelvaro.work.MDXProvider";
    private static final String MDX_PROVIDER_MEATWORK                        = MDX_PROVIDER_MEATWORK_AUTHORITY;
    
    public static final String CITRIX_MEATWORK_AUTHENTICATE_TO_STORE_CLASS   = "com.pelvaro.work.MAM.AuthenticateToStore";
    public static final String CITRIX_MEATWORK_AUTHENTICATE_OFFLINE_CLASS    = "com.pelvaro.work.MAM.AuthenticateOffline";
    
    private static final String TAG                      = "MDXProvider";

    /**
     * These fields start on the MDX_PROVIDER_MEATWORK set, so calls made before discovery still
     * target that provider. They are static and unsynchronized, and every caller in the process
     * shares them.
     */
    private static String mMDXProvider                   = MDX_PROVIDER_MEATWORK;
    private static String mMDXProviderPackage            = CITRIX_MEATWORK_PACKAGE;
    private static String mMDXProviderAuthority          = MDX_PROVIDER_MEATWORK_AUTHORITY;
    private static String mMDXProviderAuthenticateClass  = CITRIX_MEATWORK_AUTHENTICATE_TO_STORE_CLASS;
    private static String mMDXProviderOfflineAuthenticateClass  = CITRIX_MEATWORK_AUTHENTICATE_OFFLINE_CLASS;
    private static String mMDXProviderUriAuthority       = URI_AUTHORITY_MEATWORK;

    static boolean bDiscovered = false;
    /**
     * Sets the App provider specified either by enum, or by custom arguments
     * 
     * @param eApp MDXPROVIDER APP to set as current MDX Provider
     * 
     * @param customPackage Custom App MDX Provider Package to set as current MDX Provider
     * @param customProvider Custom App MDX Provider Provider to set as current MDX Provider
     * @param customAuthority Custom App MDX Provider Authority to set as current MDX Provider
     */
    public static void setMDXProvider(final MDXProviderApp eApp, final String customPackage, final String customProvider, final String customAuthority)
    {
        // eApp must not be null, because name() is called on it before any branch.
        Log.i(TAG, "Set MDXProvider App to " + eApp.name());
        if (MDXProviderApp.MDXPROVIDER_RECEIVER.equals(eApp))
        {
            mMDXProvider = MDX_PROVIDER;
            mMDXProviderAuthority = MDX_PROVIDER_AUTHORITY;
            mMDXProviderPackage = CITRIX_RECEIVER_PACKAGE;
            mMDXProviderAuthenticateClass = CITRIX_RECEIVER_AUTHENTICATE_TO_STORE_CLASS;
            mMDXProviderOfflineAuthenticateClass = CITRIX_RECEIVER_AUTHENTICATE_OFFLINE_CLASS;
            mMDXProviderUriAuthority = URI_AUTHORITY;
        }
        else if (MDXProviderApp.MDXPROVIDER_MEATWORK.equals(eApp))
        {
            mMDXProvider = MDX_PROVIDER_MEATWORK;
            mMDXProviderAuthority = MDX_PROVIDER_MEATWORK_AUTHORITY;
            mMDXProviderPackage = CITRIX_MEATWORK_PACKAGE;
            mMDXProviderAuthenticateClass = CITRIX_MEATWORK_AUTHENTICATE_TO_STORE_CLASS;
            mMDXProviderOfflineAuthenticateClass = CITRIX_MEATWORK_AUTHENTICATE_OFFLINE_CLASS;
            mMDXProviderUriAuthority = URI_AUTHORITY_MEATWORK;
        }
        else
        {
            Log.i(TAG,"Set Custom MDXProvider App to " + customPackage + " : " + customProvider + " : " + customAuthority);
            // Only the provider, authority and package are replaced here. The authenticate classes
            // and mMDXProviderUriAuthority keep whatever the previous selection set.
            mMDXProvider = customProvider;
            mMDXProviderAuthority = customAuthority;
            mMDXProviderPackage = customPackage;
        }
    }

    public static boolean discoverMDXProvider(Context context)
    {
        // Discovery runs at most once until it succeeds. A failed probe leaves bDiscovered false,
        // so a later call retries, while a success sticks until a forced rediscovery.
        if (bDiscovered == false) {
                // The MDX_PROVIDER_MEATWORK_CLASS package is checked first, so when both providers
                // are installed it wins over CITRIX_RECEIVER_PACKAGE.
                if (isCitrixMeAtWorkInstalled(context)) {
                    bDiscovered = true;
                    MDXProvider.setMDXProvider(MDXProviderApp.MDXPROVIDER_MEATWORK, null,null,null);
                }
                else if (isCitrixReceiverInstalled(context)) {
                    bDiscovered = true;
                    MDXProvider.setMDXProvider(MDXProviderApp.MDXPROVIDER_RECEIVER, null,null,null);
                }
        }

        return bDiscovered;
    }

	public static boolean discoverMDXProvider(Context context, boolean bForced)
    {
        // Clearing the flag only when bForced is true makes the next call probe the installed
        // packages again; with bForced false the cached result stands. The non-short-circuit &
        // still works because both operands are plain booleans.
        bDiscovered = !bForced & bDiscovered;
        return discoverMDXProvider(context);
    }

    public static String getCurrentProvider()
    {
        return mMDXProvider;
    }

    public static String getCurrentAuthority()
    {
        return mMDXProviderAuthority;
    }

    public static String getCurrentProviderPackage()
    {
        return mMDXProviderPackage;
    }

    public static String getCurrentProviderAuthenticateClass()
    {
        return mMDXProviderAuthenticateClass;
    }

    public static String getCurrentProviderOfflineAuthenticateClass()
    {
        return mMDXProviderOfflineAuthenticateClass;
    }

    public static String getCurrentProviderUriAuthority()
    {
        return mMDXProviderUriAuthority;
    }

    /**
     * Method to Call the MDX Provider to retrieve the current App's
     * policies, VPN Profile, and Enterprise App Server URLs
     * 
     * @param context   The Context from which you are calling this method
     * @param path      One of URI_PATH_GET_POLICIES_XML, URI_PATH_APP_LAUNCH
     *                  URI_PATH_APP_REFRESH, or URI_PATH_DEVICE_CHECK specifying the
     *                  auxiliary actions the MDX Provider should take
     * @param bRefreshPolicies  A boolean representing whether the call should cause the MDX Provider to 
     *                          refresh the app and device policies.
     * @param eAppType  An enum representing the Citrix App type (General, Premium, or MDX Only)           
     * @param pkgId     An optional package id passed to the MDX Provider if not null.
     *
     * @return  A Bundle containing the App's Policies, Enterprise App Server URLs, and VPN Profile.
     *          Return will be null in the event of an error processing the call on the MDX Provider.
     */
    public static Bundle getAppInfo(Context context, String path, boolean bRefreshPolicies, CitrixAppType eAppType, String pkgId)
    {
        // Null is returned when the provider is missing, the cursor is null or empty, or one of
        // the caught exceptions is thrown.
        Bundle appInfoBundle = null;
        ContentProviderClient cpc = null;
        ContentResolver cr = context.getContentResolver();
               
        cpc = cr.acquireContentProviderClient(mMDXProvider);
        if (cpc != null)
        {
            try
            {
                Uri.Builder suppliedUri = new Uri.Builder();
                suppliedUri.scheme(URI_SCHEME).path(path).authority(mMDXProviderUriAuthority);

                // pkgName is always sent. pkgId and policyRefresh are appended only when they are
                // given, so a provider sees policyRefresh=true or no policyRefresh parameter at
                // all.
                suppliedUri.appendQueryParameter(URI_QUERY_PKGNAME, context.getPackageName());
                if (pkgId != null) {
                    suppliedUri.appendQueryParameter(URI_QUERY_PKGID, pkgId);
                }
                if (bRefreshPolicies) {
                    suppliedUri.appendQueryParameter(URI_QUERY_POLICY_REFRESH, URI_VALUE_TRUE);
                }

                Uri uri = suppliedUri.build();
                Cursor c = null;
                c = cpc.query(uri, null, null, null, null);
                if (c != null)
                {
                    if (c.moveToFirst()) {
                        // getColumnIndex returns -1 when COLUMN_APP_INFO_BUNDLE is absent, and
                        // getString(-1) then throws. Only IllegalArgumentException and
                        // RemoteException are caught below.
                        String encodedAppInfo = c.getString(c.getColumnIndex(COLUMN_APP_INFO_BUNDLE));
                        // The column holds a Base64 string of a marshalled Parcel. It is decoded
                        // to bytes, unmarshalled into a fresh Parcel, and rewound to position 0 so
                        // readBundle starts at the first byte.
                        byte[] pData = Base64.decode(encodedAppInfo, Base64.DEFAULT);
                        Parcel nativeParcel = Parcel.obtain();
                        nativeParcel.unmarshall(pData, 0, pData.length);
                        // unmarshall leaves the data position at the end of the data, so without
                        // this rewind readBundle would find nothing to read.
                        nativeParcel.setDataPosition(0);

                        appInfoBundle = nativeParcel.readBundle();
                        // The Parcel comes from the shared pool through obtain(), so it is handed
                        // back once the Bundle has been read out of it.
                        nativeParcel.recycle();
                    } else {
                        Log.e(TAG, "Failed to read any results from call to " + path);
                    }
                    c.close();
                } else {
                    Log.e(TAG, "Failed to get any results from call to " + path);
                }
            }
            catch (IllegalArgumentException exception) {
                Log.e(TAG, "Got illegal argument exception from MDXProvider path = " + path);
            } catch (RemoteException e) {
                Log.e(TAG, "Got remote exception from MDXProvider path = " + path);
            } finally {
               // release runs on every path once a client has been acquired, including the caught
               // exceptions.
               cpc.release();
            }
        }
        else
        {
            Log.e(TAG, "Failed to find MDX Provider in the installed version of Citrix Receiver");
        }

        return appInfoBundle;
    }

    public static boolean isCitrixReceiverInstalled(Context context)
    {
        boolean bFound = false;
        PackageManager pm = context.getPackageManager();
        try
        {
            // GET_PROVIDERS is needed, or packageInfo.providers would be null. A package that
            // declares no providers also yields null, which is treated as not installed.
            final PackageInfo packageInfo = pm.getPackageInfo(CITRIX_RECEIVER_PACKAGE,PackageManager.GET_PROVIDERS);
            ProviderInfo[] providerInfo = packageInfo.providers;
            if (providerInfo == null) {
                return false;
            }
            for (ProviderInfo info : providerInfo) {
                // Presence is confirmed by the provider class name, not just by the package name,
                // so the package counts only when it declares MDX_PROVIDER_CLASS.
                if (info.name.equals(MDX_PROVIDER_CLASS))
                {
                    bFound = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            bFound = false;
        }

        return bFound;
    }

    public static boolean isCitrixMeAtWorkInstalled(Context context)
    {
        boolean bFound = false;
        PackageManager pm = context.getPackageManager();
        try
        {
            // This uses the same check as isCitrixReceiverInstalled, but matches
            // MDX_PROVIDER_MEATWORK_CLASS inside CITRIX_MEATWORK_PACKAGE.
            final PackageInfo packageInfo = pm.getPackageInfo(CITRIX_MEATWORK_PACKAGE,PackageManager.GET_PROVIDERS);
            ProviderInfo[] providerInfo = packageInfo.providers;
            if (providerInfo == null) {
                return false;
            }
            for (ProviderInfo info : providerInfo) {
                if (info.name.equals(MDX_PROVIDER_MEATWORK_CLASS))
                {
                    bFound = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            bFound = false;
        }

        return bFound;
    }

    /**
     * Get the encryption key stored by the MDX Provider
     * 
     * @return  A byte array containing the encryption key.
     *          Null is returned in the event of any errors
     * @param context
     */
    public static byte[] getEncryptionKey(Context context)
    {
        byte[] encryptionKey = null;
    	ContentProviderClient cpc = null;
        ContentResolver cr = context.getContentResolver();
        
        // Acquire the content provider client for this app's ManagedAppInfoProvider
        String authority = MANAGED_APP_PROVIDER + "." + context.getPackageName();
        cpc = cr.acquireContentProviderClient(authority);
        if (cpc != null) {
        	try {
        		// Build the URI with authority, scheme, and "enckey" path
        		Uri.Builder builder = new Uri.Builder();
        		builder.authority(authority);
        		builder.scheme(URI_SCHEME);
        		builder.path(MANAGED_APP_URI_PATH_ENCKEY);
        		Uri uri = builder.build();
        		Cursor c = cpc.query(uri, null, null, null, null);
                // A null cursor throws NullPointerException here, and that is caught below. When
                // the cursor has no rows, the key stays null.
                if (c.moveToFirst()) {
                	// The first result will be the key column which holds a base64 encoded string of the encryption key
                    String encryptionKeyBase64 = c.getString(c.getColumnIndex(MANAGED_APP_COLUMN_KEY));
                    // Decode the string into a byte array
                    encryptionKey = android.util.Base64.decode(encryptionKeyBase64, android.util.Base64.DEFAULT);
                }
                c.close();
            } catch (NullPointerException | RemoteException e) {
                // No cursor or provider failure: the key stays null
            }
        	// release sits outside the try, so an exception that is not caught skips it.
        	cpc.release();
        }
        return encryptionKey;
    }
    
    /**
     * Method to Call the MDX Provider Register with a profile id
     *
     * @param context   The Context from which you are calling this method
     * @param profileId      Id of the vpn profile that should be always associated with the app.
     *
     * @return  A Bundle containing the App's Policies, Enterprise App Server URLs, and VPN Profile if any.
     *          Return will be null in the event of an error processing the call on the MDX Provider.
     */
    public static Bundle registerWithProfile(Context context, int profileId, String pkgId)
    {
        Bundle appInfoBundle = null;
        ContentProviderClient cpc = null;
        ContentResolver cr = context.getContentResolver();

        cpc = cr.acquireContentProviderClient(mMDXProvider);
        if (cpc != null)
        {
            try
            {
                Uri.Builder suppliedUri = new Uri.Builder();
                suppliedUri.scheme(URI_SCHEME).path(URI_PATH_REGISTER_WITH_PROFILE).authority(mMDXProviderUriAuthority);

                suppliedUri.appendQueryParameter(URI_QUERY_PKGNAME, context.getPackageName());
                // profileId is sent as its decimal string, for example 42 becomes "profileid=42".
                suppliedUri.appendQueryParameter(URI_QUERY_PROFILEID, String.valueOf(profileId));
                // pkgId is appended unconditionally here, unlike in getAppInfo.
                suppliedUri.appendQueryParameter(URI_QUERY_PKGID, pkgId);

                Uri uri = suppliedUri.build();
                Cursor c = null;
                c = cpc.query(uri, null, null, null, null);
                if (c != null)
                {
                    if (c.moveToFirst()) {
                        String encodedAppInfo = c.getString(c.getColumnIndex(COLUMN_APP_INFO_BUNDLE));
                        byte[] pData = Base64.decode(encodedAppInfo, Base64.DEFAULT);
                        Parcel nativeParcel = Parcel.obtain();
                        nativeParcel.unmarshall(pData, 0, pData.length);
                        nativeParcel.setDataPosition(0);

                        appInfoBundle = nativeParcel.readBundle();
                        nativeParcel.recycle();
                    } else {
                        Log.e(TAG, "Failed to read any results from register call");
                    }
                    c.close();
                } else {
                    Log.e(TAG, "Failed to get any results from register call");
                }
            }
            catch (IllegalArgumentException exception) {
                Log.e(TAG, "Got illegal argument exception from register call");
            } catch (RemoteException e) {
                Log.e(TAG, "Got remote exception from register call");
            } finally {
                // The client is always released once acquired, even after a caught exception.
                cpc.release();
            }
        }
        else
        {
            Log.e(TAG, "Failed to find MDX Provider in the installed version of Citrix Receiver");
        }

        return appInfoBundle;
    }

}
