package com.pelvaro.sdk.apputils.api;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * SDK for apps to detect CWA or CWA wrapping, default to public (unwrapped)
 * Note that there are three ways to lookup packages using Android
 * PackageManager (the app manifest).  They are by Package Name, UID or package signature
 * In this case we explicitly pass the package name in to ensure that whoever is
 * making a decision on behalf of another app is doing so with that app's name,
 * never another (as if they used the UID and had multiple in the UID).
 * Also worth noting that an app could change in the manifest but without changing UID
 * therefore the signature is the only way to make sure the package is the correct one.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AppUtils
{
    //
    // Constants
    //
    private static final String SH_PACKAGE_NAME                 = "com.zenprise";

    private static final String SH_ACTIVITY_CLASS_NAME          = "com.pelvaro.work.MAM.AuthenticateToStore";

    // this is the Authority for the MDX Database Content Provider for SH
    private static final String SH_MDX_PROVIDER_AUTHORITY_NAME  = "com.pelvaro.work.MDXProvider";

    // this is the Authority for the MAM Provider for the SH container
    private static final String SH_MAM_PROVIDER_AUTHORITY_NAME  = "com.pelvaro.work.MAMProvider";

    // SecureStorageProvider Authority to be shared across all Citrix products
    private static final String SHARED_SECURE_STORAGE_PROVIDER_AUTHORITY = "com.pelvaro.sdk.shared.SecureStorageProvider";

    private static final String DEVICE_GUID_STORE_NAME_FOR_OLD_DEVICES  = "com.pelvaro.sdk.deviceguid";
    private static final String DEVICE_GUID_KEY                         = "deviceGuid";
    private static final String DEVICE_GUID_FOR_OLD_DEVICES             = "DeviceGuidForNoSharedPrefs";

    //
    // private data members
    //
    private static Logger logger = Logger.getLogger("AppUtils");
    private static boolean wrappedChecked = false;
    private static boolean wrapped = false;
    private static boolean citrixSigned;
    private static Context appContext;
    private static boolean usesSharedStorage;

    private static AppUtils instance = new AppUtils();
    private final Object stateLock = new Object();
    private final Object keyLock = new Object();
    // cached state whether CWA is detected
    private CwaStatus cwaStatus = CwaStatus.NOT_FOUND;

    // material to derive a key from
    private static byte []keyMaterial;

    /**
     * This enumeration indicates the availability of CWA on this device
     */
    public enum CwaStatus
    {
        NOT_FOUND,
        FOUND,
        THIS_APP
    }

    /**
     * Get reference to singleton instance of AppUtils for detecting store address.
     */
    public static synchronized AppUtils getInstance()
    {
        return instance;
    }

    /**
     * Replace the singleton instance of AppUtils (e.g. for unit tests).
     * @return the previous instance
     */
    public static synchronized AppUtils setInstance(AppUtils newInstance)
    {
        AppUtils oldInstance = instance;
        instance = newInstance;
        logger.setTag("TEST-" + logger.getTag());
        return oldInstance;
    }

    /**
     * Check if we have a "friendly" CWA installed, must be signed with a known cert.
     * @param currentContext Any Android Context to get application info from
     * @return True if an application providing the shared SecureStorage authority is signed with a known certificate
     */
    public static boolean isCWAAvailable(Context currentContext)
    {
        return getInstance()._checkIfCWAIsInstalled(currentContext) != CwaStatus.NOT_FOUND;
    }

    /**
     * Check if CWA is installed and this is also the app
     * @param currentContext Any Android Context to get application info from
     * @return True if this app is the installed CWA.
     */
    public static boolean isThisAppCWA(Context currentContext)
    {
        return getInstance()._checkIfCWAIsInstalled(currentContext) == CwaStatus.THIS_APP;
    }

    /**
     * Get the calling package
     * @param currentContext Current Context
     * @return cpName the name of the package calling us
     */
    public static String getCallingPackage(Context currentContext)
    {
        return getInstance()._getCallingPackage(currentContext);
    }

    /**
     * Get data to use as key material
     * @param context current Context
     * @return data byte[] representing key material for this device
     */
    public static byte[] getKeyMaterial(Context context)
    {
        return getInstance()._getKeyMaterial(context);
    }

    /**
     * check whether the SecureHub is installed on this device
     * @param currentContext Context to be used
     * @return True if SecureHub is installed on the device and signed with a known certificate
     **/
    public static boolean isSHInstalled(Context currentContext)
    {
        return getInstance()._isSHInstalled(currentContext);
    }

    /**
     * Check if currently running in the foreground
     * @return true if app is not running as a background process
     */
    public static boolean isAppInForeground()
    {
       return getInstance()._isAppInForeground();
    }

    /**
     * check whether the running package (probably the one with AppUtils) is a Published APP
     * @param context Context to get package manager from
     * @param publishedApps A list of Citrix Publish Resource object that this app may belong to
     * @return true if this app is in the list and signed correctly
     * @note calls isPublishedApp with the packageName of the current package
     */
    public static boolean isThisAppPublished(Context context, List<Resource> publishedApps)
    {
        String thisPackageName = context.getPackageName();
        return isPublishedApp(context, thisPackageName, publishedApps);
    }

    /**
     * check whether the running package (probably the one with AppUtils) is a Published APP
     * @param context Context to get package manager from
     * @param publishedApps Citrix Publish Resource object that this app
     * @return true if this app is in the list and signed correctly
     */
    public static boolean isPublishedApp(Context context, String packageName, List<Resource> publishedApps)
    {
        return getInstance()._isPublishedApp(context, packageName, publishedApps);
    }

    /**
     * check whether the running package (probably the one with AppUtils) is wrapped with MDX
     * @note just check for a known class that would be in the wrapped application only
     * @returns true if running in MDX container
     */
    public static boolean isWrapped(Context ctx)
    {
        return getInstance()._isWrapped(ctx);
    }


    /**
     * get the name of the SecureHub Authentication Activity Class
     * @note just a consistent way to get it when required, it's short anyway!
     * @return Name of the WorxStore Authentication Activity class
     */
    public static String getSHAuthActivityClassName()
    {
        return getInstance()._getSHAuthActivityClassName();
    }

    /**
     * get the SecureHub Package Name
     * @note a consistent way of getting the WorxStore package name
     * @return Package name of the WorxStore Authentication Activity class
     */
    public static String getSHPackageName()
    {
        return getInstance()._getSHPackageName();
    }

    /**
     * get the SecureHub MDX Provider Authority (used for accessing WorxStore and Server Addresses)
     * @note a consistent way of getting the SH MDX Provider Authority name
     * @return SecureHub MDX Provider Authority name
     */
    public static String getSHMDXProviderAuthority()
    {
        return getInstance()._getSHMDXProviderAuthority();
    }

    /**
     * get the SecureHub Content Provider for Data Storage Authority
     * @note a consistent way of getting the SH MAM Provider Content Authority name
     * @return SecureHub Content Provider for Data Storage Authority (accessed via MAMContentProvider)
     */
    public static String getSHMAMProviderAuthority()
    {
        return getInstance()._getSHMAMProviderAuthority();
    }

    /**
     * get the preferred Secure Storage Content Provider Authority to use.
     * Defaults to packagename.SecureStorageProvider
     * but may return the shared value for all Citrix apps.
     * @param ctx is the context to use
     * @returns the package and class name to use when accessing the SecureStorageProvider, or
     * {@link #SHARED_SECURE_STORAGE_PROVIDER_AUTHORITY}
     * @note this method does *not* return the SH version, use getSharedSecureStorageProviderAuthority instead
     */
    public static String getThisSecureStorageProviderAuthority(Context ctx)
    {
        return getInstance()._getThisSecureStorageProviderAuthority(ctx);
    }

    /**
     * get the shared Secure Storage Content Provider Authority.
     * @param ctx is the context to use
     * @returns {@link #SHARED_SECURE_STORAGE_PROVIDER_AUTHORITY}
     * @note always hardcoded for use by MAMManager
     */
    public static String getSharedSecureStorageProviderAuthority(Context ctx)
    {
        return getInstance()._getSharedSecureStorageProviderAuthority(ctx);
    }

    /**
     * get the GUID identifying the current device; creates one if it does not already exist.
     * @param ctx is the context to use
     * @returns 128-bit GUID
     */
    public static String getOrCreateDeviceGuid(Context ctx)
    {
        return getInstance()._getOrCreateDeviceGuid(ctx);
    }

    //
    // default implementation methods (open to override in subclasses to simulate)
    //

    /**
     * Check if we have a "friendly" CWA installed.
     * @param context Current Application Context
     * @return the detected CWA status
     */
    public CwaStatus _checkIfCWAIsInstalled(Context context)
    {

        synchronized (stateLock)
        {
            if (cwaStatus != CwaStatus.THIS_APP)
            {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("content")
                        .authority(getSharedSecureStorageProviderAuthority(context))
                        .path("pn");
                Uri uri = builder.build();

                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                cwaStatus = statusFromCursor(context, cursor);
            }
        }

        return cwaStatus;
    }

    public String _getCallingPackage(Context currentContext)
    {
        int caller = Binder.getCallingUid();
        PackageManager packageManager = currentContext.getPackageManager();
        return packageManager.getNameForUid(caller);
    }

    public byte[] _getKeyMaterial(Context context)
    {
        synchronized(keyLock)
        {
            if (keyMaterial == null)
            {
                createKeyMaterial(context);
            }
        }
        return keyMaterial;
    }

    public boolean _isSHInstalled(Context context)
    {
        boolean shInstalled = false;
        boolean verify = SignatureUtils.verifySignatureMatches(context, SH_PACKAGE_NAME, 0);
        if (verify)
        {
            shInstalled = true;
        }
        return shInstalled;
    }

    public boolean _isAppInForeground()
    {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    public boolean _isPublishedApp(Context context, String packageName, List<Resource> publishedApps)
    {
        boolean isPublished = false;
        if (publishedApps != null)
        {
            // need to check all of the list, look for matching MamBundleID, match Signature
            for (Resource r : publishedApps)
            {
                String pkgName = r.properties.get("MamBundleID");
                if (packageName.equals(pkgName))
                {
                    isPublished = verifyResourceSignature(context, packageName, r);
                    if (isPublished)
                    {
                        logger.debug1("Found matching published app = " + packageName + ", r.id=" + r.properties.get("MamAppID"));
                        break;
                    }
                    else
                    {
                        logger.warning("Published app matched pkgname (" + packageName + "), but failed cert check, r.id=" + r.properties.get("MamAppID"));
                    }
                }
            }
        }
        return isPublished;
    }

    public boolean _isWrapped(Context ctx)
    {
        synchronized(stateLock)
        {
            if (!wrappedChecked)
            {
                // Do not require any MAM APIs from the SDK, so just fail if the wrapper isn't loaded
                try
                {
                    // the wrapper class is only present in MDX-wrapped applications
                    ctx.getClassLoader().loadClass("com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication");
                    wrapped = true;
                }
                catch (Exception ignored)
                {
                    wrapped = false;
                }
                wrappedChecked = true;
            }
        }
        return wrapped;
    }

    /**
     * get the name of the SecureHub Authentication Activity Class
     * @note just a consistent way to get it when required, it's short anyway!
     * @return Name of the WorxStore Authentication Activity class
     */
    public String _getSHAuthActivityClassName()
    {
        return SH_ACTIVITY_CLASS_NAME;
    }

    /**
     * get the SecureHub Package Name
     * @note a consistent way of getting the WorxStore package name
     * @return Package name of the WorxStore Authentication Activity class
     */
    public String _getSHPackageName()
    {
        return SH_PACKAGE_NAME;
    }

    /**
     * get the SecureHub MDX Provider Authority (used for accessing WorxStore and Server Addresses)
     * @note a consistent way of getting the SH MDX Provider Authority name
     * @return SecureHub MDX Provider Authority name
     */
    public String _getSHMDXProviderAuthority()
    {
        return SH_MDX_PROVIDER_AUTHORITY_NAME;
    }

    /**
     * get the SecureHub Content Provider for Data Storage Authority
     * @note a consistent way of getting the SH MAM Provider Content Authority name
     * @return SecureHub Content Provider for Data Storage Authority (accessed via MAMContentProvider)
     */
    public String _getSHMAMProviderAuthority()
    {
        return SH_MAM_PROVIDER_AUTHORITY_NAME;
    }

    /**
     * get the preferred Secure Storage Content Provider Authority to use.
     * Defaults to packagename.SecureStorageProvider
     * but may return the shared value for all Citrix apps.
     * @param ctx is the context to use
     * @returns the package and class name to use when accessing the SecureStorageProvider, or
     * {@link #SHARED_SECURE_STORAGE_PROVIDER_AUTHORITY}
     * @note this method does *not* return the SH version, use getSharedSecureStorageProviderAuthority instead
     */
    public String _getThisSecureStorageProviderAuthority(Context ctx)
    {
        synchronized (stateLock)
        {
            // initialize once; it inspects the package providers
            if (appContext == null)
            {
                initialize(ctx);
            }
        }

        if (usesSharedStorage)
        {
            return SHARED_SECURE_STORAGE_PROVIDER_AUTHORITY;
        }
        else
        {
            return ctx.getPackageName() + ".SecureStorageProvider";
        }
    }

    /**
     * get the shared Secure Storage Content Provider Authority.
     * @param ctx is the context to use
     * @returns {@link #SHARED_SECURE_STORAGE_PROVIDER_AUTHORITY}
     * @note always hardcoded for use by MAMManager
     */
    public String _getSharedSecureStorageProviderAuthority(Context ctx)
    {
        return SHARED_SECURE_STORAGE_PROVIDER_AUTHORITY;
    }

    /**
     * get the GUID identifying the current device; creates one if it does not already exist.
     * @param ctx is the context to use
     * @returns 128-bit GUID
     */
    public String _getOrCreateDeviceGuid(Context ctx)
    {
        String deviceGuid = DEVICE_GUID_FOR_OLD_DEVICES;

        synchronized (keyLock)
        {
            SharedPreferences prefs = ctx.getSharedPreferences(DEVICE_GUID_STORE_NAME_FOR_OLD_DEVICES, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                deviceGuid = prefs.getString(DEVICE_GUID_KEY, null);
                if (deviceGuid == null)
                {
                    // No GUID stored yet, so generate one
                    deviceGuid = UUID.randomUUID().toString();
                    logger.warning("Generated new Device GUID");
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null)
                    {
                        // Save the generated GUID
                        editor.putString(DEVICE_GUID_KEY, deviceGuid);
                        editor.apply();
                    }
                }
            }
        }

        return deviceGuid;
    }

    //
    // private helper methods
    //

    protected static void initialize(Context ctx)
    {
        if (!(ctx instanceof Application))
        {
            ctx = ctx.getApplicationContext();
        }
        appContext = ctx;

        String appName = ctx.getPackageName();
        if (appName != null)
        {
            PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
            if (packageManager != null)
            {
                try
                {
                    checkPackageProviders(ctx, appName, packageManager);
                }
                catch (PackageManager.NameNotFoundException ex)
                {
                    logger.critical("Failed to initialize for " + ctx.getPackageName(), ex);
                }
            }
            else
            {
                // Unit test probably does not have correct base service context, alert in log but otherwise carry on
                logger.critical("Context did not return a PackageManager, is this a UnitTest?");
            }
        }
    }

    private static synchronized void checkPackageProviders(Context ctx, String appName, PackageManager packageManager)
            throws PackageManager.NameNotFoundException
    {
        // check whether this app is signed with a known certificate
        citrixSigned = SignatureUtils.verifySignatureMatches(appContext, appName, 0);

        PackageInfo pkgInfo = packageManager.getPackageInfo(appName, PackageManager.GET_PROVIDERS);
        if (pkgInfo != null && pkgInfo.providers != null)
        {
            checkSecureStorageProvider(ctx, appName, pkgInfo);
        }
        else
        {
            logger.critical("This app does not have any providers?");
        }
    }

    private static void checkSecureStorageProvider(Context ctx, String appName, PackageInfo pkgInfo)
    {
        String thisSecureStorageProviderAuthority = appName + ".SecureStorageProvider";
        String sharedSecureStorageProviderAuthority = getSharedSecureStorageProviderAuthority(ctx);

        for (ProviderInfo info : pkgInfo.providers)
        {
            if (thisSecureStorageProviderAuthority.equals(info.authority))
            {
                logger.info(appName + " has local SecureStorage");
                break;
            }
            else if (sharedSecureStorageProviderAuthority.equals(info.authority))
            {
                if (info.exported)
                {
                    logger.info(appName + " is providing shared SecureStorage (is" + (citrixSigned ? " " : " not ")+ " a Citrix product)");
                    usesSharedStorage = true;
                }
                else
                {
                    logger.critical(appName + " has shared SecureStorage authority, but is not exported!");
                }
                break;
            }
        }
    }

    private static void createKeyMaterial(Context context)
    {
        String deviceGuid = getOrCreateDeviceGuid(context);

        // combine the hashes of the package signatures
        Signature[] signatures = SignatureUtils.getSignaturesForPackage(context, context.getPackageName());
        int expectedHashCode = 0;
        if (signatures != null)
        {
            for (Signature signature : signatures)
            {
                expectedHashCode += Objects.hash(signature);
            }
        }

        // key material is the device GUID, the package name and the signature hash
        try (ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream())
        {
            outputBuffer.write(deviceGuid.getBytes());
            outputBuffer.write(context.getPackageName().getBytes());
            outputBuffer.write(String.valueOf(expectedHashCode).getBytes());
            keyMaterial = outputBuffer.toByteArray();
        }
        catch (IOException | NullPointerException ex)
        {
            logger.critical("IOException creating keyMaterial",ex);
        }
    }

    private static CwaStatus statusFromCursor(Context context, Cursor cursor)
    {
        CwaStatus status = CwaStatus.NOT_FOUND;

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Get packageName from Cursor
                String packageName = cursor.getString(0);

                // check if signature matches a known one
                if (packageName != null && SignatureUtils.verifySignatureMatches(context, packageName, 0))
                {
                    status = packageName.equals(context.getPackageName()) ? CwaStatus.THIS_APP : CwaStatus.FOUND;
                }
            }
            cursor.close();
        }
        return status;
    }

    private static boolean verifyResourceSignature(Context context, String packageName, Resource r)
    {
        boolean isPublished = false;
        int resourcePublicKeyHash = SignatureUtils.getSignatureHashFromResource(r);
        if (resourcePublicKeyHash != -1)
        {
            isPublished = SignatureUtils.verifySignatureMatches(context, packageName, resourcePublicKeyHash);
        }
        else
        {
            logger.error("Failed to get resource public key hash");
        }
        return isPublished;
    }
}
