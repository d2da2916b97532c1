/*
 * Gathers status about two peer apps through content providers and package signatures. Static
 * wrappers forward to a lazily created shared instance, which holds a ContentProviderUtil and a
 * map of package install times. getSecureHubInfoInstance and getReceiverInfoInstance first require
 * a known signature on the target package. They then query enrollment or login status, probe for a
 * secure storage provider and read the provider-reported XMHL version, returning value objects
 * filled with defaults whenever a step fails. The installed and installing app lists are fetched
 * only when the SecureHubInfo provider reports version 1, and the installing list is then filtered
 * against the install timestamp map.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Info {
   private static final String TAG = "XMHL:Info";
   /**
    * Shared instance, created by getInstance on first use and replaceable through setInstance.
    */
   private static Info info;
   /**
    * Maps a package name to its install time in epoch milliseconds; sanitizeInstallingAppsList
    * reads and prunes it, and getPackageInstallTimestampMap hands it out directly.
    */
   private HashMap<String, Long> packageInstallTimestampMap = new HashMap();
   private ContentProviderUtil mContentProviderUtil;
   private final int APP_INSTALLATION_TIME_OUT = 3;

   public Info() {
      this.mContentProviderUtil = new ContentProviderUtil();
   }

   /**
    * Creates the instance on the first call; later calls return the same object until setInstance
    * replaces it.
    */
   static Info getInstance() {
      if (info == null) {
         info = new Info();
      }

      return info;
   }

   /**
    * Replaces the object that every static wrapper in this class forwards to.
    */
   static void setInstance(Info infoInstance) {
      info = infoInstance;
   }

   protected static Info.SecureHubInfo getSecureHubInfo(Context context) {
      return getInstance().getSecureHubInfoInstance(context);
   }

   public Info.SecureHubInfo getSecureHubInfoInstance(Context context) {
      if (context == null) {
         Log.e("XMHL:Info", "Null context passed to getSecureHubInfo()");
         return null;
      } else {
         // "Installed" here means the package exists and is signed with a known certificate, so a
         // package signed with an unknown certificate also takes the not-installed branch.
         boolean isInstalled = this.mContentProviderUtil.verifyPackageSignature(context, "com.zenprise");
         if (!isInstalled) {
            // Not-installed defaults: version name "-1", all flags false and XMHL version -1.
            return new Info.SecureHubInfo(false, "-1", false, false, false, -1);
         } else {
            String versionName = this.getAppVersionName(context, "com.zenprise");
            boolean isEnrolled = false;
            boolean isMDMEnrolled = false;

            // A RemoteException leaves both enrollment flags false, while the rest of the info is
            // still gathered.
            try {
               boolean[] enrollmentStatus = this.getSHEnrollmentStatus(context);
               isEnrolled = enrollmentStatus[0];
               isMDMEnrolled = enrollmentStatus[1];
            } catch (RemoteException e) {
               Log.e("XMHL:Info", "Received RemoteException from XMHLProvider query", e);
            }

            // Only tests that a client can be acquired for the storage URI; no data is read from
            // it.
            boolean isSecureStorageAvailable = this.checkSecureStorageAvailability(context, SecureStorage.getSecureHubUri());
            int xmhlVersion = this.getXMHLVersionForSH(context);
            return new Info.SecureHubInfo(isInstalled, versionName, isEnrolled, isMDMEnrolled, isSecureStorageAvailable, xmhlVersion);
         }
      }
   }

   protected static Info.ReceiverInfo getReceiverInfo(Context context) {
      return getInstance().getReceiverInfoInstance(context);
   }

   public Info.ReceiverInfo getReceiverInfoInstance(Context context) {
      if (context == null) {
         Log.e("XMHL:Info", "Null context passed to getReceiverInfo()");
         return null;
      } else {
         // Applies the same signature rule as the SecureHubInfo path, this time to the Receiver
         // package.
         boolean isInstalled = this.mContentProviderUtil.verifyPackageSignature(context, "com.pelvaro.Receiver");
         if (!isInstalled) {
            return new Info.ReceiverInfo(false, false, false, -1);
         } else {
            boolean isLoggedIn = false;

            try {
               isLoggedIn = this.getReceiverLoginStatus(context);
            } catch (RemoteException e) {
               Log.e("XMHL:Info", "Received RemoteException from XMDataProvider query", e);
            }

            boolean isSecureStorageAvailable = this.checkSecureStorageAvailability(context, SecureStorage.getReceiverUri());
            int xmhlVersion = this.getXMHLVersionForReceiver(context);
            return new Info.ReceiverInfo(isInstalled, isLoggedIn, isSecureStorageAvailable, xmhlVersion);
         }
      }
   }

   private boolean getReceiverLoginStatus(Context context) throws RemoteException {
      Builder builder = new Builder();
      builder.scheme("content").authority("com.pelvaro.client.Receiver.XMHelper.XMDataProvider").path("LOGON_DATA");
      Uri uri = builder.build();
      // The client is released on both branches below, after any query has finished.
      ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
      if (client == null) {
         Log.w("XMHL:Info", "Failed to get ContentProviderClient for " + uri);
         return false;
      } else {
         boolean isLoggedIn = false;
         String[] projection = new String[]{"StoreID", "LogonStatus"};
         String[] arg1 = new String[1];
         arg1[0] = "";
         // The query filters by the stored store id; without AuthInfo no query is made and the
         // result stays false.
         SecureStorage.AuthInfo mAuthInfo = SecureStorage.getAuthInfo(context);
         if (mAuthInfo != null) {
            arg1[0] = mAuthInfo.storeId;
            Cursor cursor = null;

            try {
               // A RemoteException here is only logged; the cursor stays null and the status stays
               // false.
               cursor = client.query(uri, projection, "StoreID = ?", arg1, null);
            } catch (RemoteException e) {
               Log.e("XMHL:Info", e.getMessage(), e);
            }

            String logonValue = null;
            if (cursor != null) {
               // Walks every row and keeps column 1 (LogonStatus) of the last one, so when several
               // rows match, the final row decides.
               for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                  logonValue = cursor.getString(1);
               }

               cursor.close();
            } else {
               Log.w("XMHL:Info", "Got null cursor from " + uri);
            }

            ContentProviderUtil.closeContentProviderClient(client);
            if (logonValue != null) {
               // Only the exact string "LoggedOn" counts as logged in; any other value, or no row
               // at all, gives false.
               isLoggedIn = "LoggedOn".equals(logonValue);
            }
         } else {
            Log.w("XMHL:Info", "Auth Info is null, unable to query Citrix Workspace for login status.");
            ContentProviderUtil.closeContentProviderClient(client);
         }

         return isLoggedIn;
      }
   }

   static List<Integer> getSignatures(Signature[] signatures) {
      return getInstance().getSignaturesList(signatures);
   }

   /**
    * Returns one hash per signature whose certificate parses, in the order of the input array; a
    * signature that fails to parse is skipped, and the remaining ones are still hashed.
    */
   List<Integer> getSignaturesList(Signature[] signatures) {
      List<Integer> array = new ArrayList();

      try {
         CertificateFactory factory = CertificateFactory.getInstance("X509");
         Log.d("XMHL:Info", "Found " + signatures.length + " signature(s).");

         for (Signature signature : signatures) {
            byte[] rawCert = signature.toByteArray();
            ByteArrayInputStream stream = new ByteArrayInputStream(rawCert);

            try {
               // Parses the raw bytes as an X.509 certificate and hashes its encoded form, so
               // bytes that do not form a certificate throw CertificateException.
               X509Certificate cert = (X509Certificate)factory.generateCertificate(stream);
               byte[] encodedCert = cert.getEncoded();
               // position-weighted sum of the encoded certificate bytes
               int hash = 0;

               // Bytes are signed, so each one adds a value from -128 to 127 times its index, and
               // the int sum wraps on overflow; for encoded bytes {3, 5, 2} the hash is 0*3 + 1*5
               // + 2*2 = 9.
               for(int i = 0; i < encodedCert.length; ++i) {
                  hash += encodedCert[i] * i;
               }

               array.add(hash);
            } catch (CertificateException e) {
               Log.w("XMHL:Info", "Exception thrown in getSignatures", e);
            }
         }
      } catch (Exception e) {
         // Catches failures outside the per-certificate step, such as the CertificateFactory
         // lookup, and returns the hashes collected so far, which may be an empty list.
         Log.w("XMHL:Info", "Exception thrown in getSignatures", e);
      }

      return array;
   }

   private String getAppVersionName(Context context, String packageName) {
      String versionName = "";

      try {
         versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e("XMHL:Info", e.getMessage());
         // A package that is not found gives "-1", which matches the not-installed default of
         // SecureHubInfo.
         versionName = "-1";
      }

      return versionName;
   }

   private boolean[] getSHEnrollmentStatus(Context context) throws RemoteException {
      Log.d("XMHL:Info", "Querying XMHLProvider for SH enrollment status.");
      // Index 0 holds SecureHubInfo enrollment and index 1 holds MDM enrollment; both stay false
      // unless the first row sets them.
      boolean[] enrollmentStatus = new boolean[2];
      Builder builder = new Builder();
      builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider").path("enrollmentStatus");
      Uri uri = builder.build();
      Cursor cursor = null;

      try {
         cursor = this.mContentProviderUtil.getQueryCursorForUri(context, uri);
         if (cursor != null) {
            if (cursor.moveToFirst()) {
               int shEnrolled = cursor.getColumnIndex("isSHEnrolled");
               int mdmEnrolled = cursor.getColumnIndex("isMDMEnrolled");
               // Only the first row is read; a value of exactly 1 means true, and any other value
               // means false.
               enrollmentStatus[0] = cursor.getInt(shEnrolled) == 1;
               enrollmentStatus[1] = cursor.getInt(mdmEnrolled) == 1;
            } else {
               Log.w("XMHL:Info", "Got empty cursor for " + uri);
            }
         } else {
            Log.w("XMHL:Info", "Got null cursor from " + uri);
         }
      } catch (Exception e) {
         Log.e("XMHL:Info", "Received exception from XMHLProvider query for " + uri, e);
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

      return enrollmentStatus;
   }

   private boolean checkSecureStorageAvailability(Context context, String contentProviderUri) {
      try {
         // Acquiring the client and releasing it at once tests that the provider resolves; any
         // exception counts as unavailable.
         ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(Uri.parse(contentProviderUri));
         if (client != null) {
            ContentProviderUtil.closeContentProviderClient(client);
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         Log.e("XMHL:Info", e.getMessage(), e);
         return false;
      }
   }

   protected static List<String> getInstalledApplicationsList(Context context) {
      return getInstance().getInstalledApplicationsListInstance(context);
   }

   protected static List<String> getInstallingApplicationsList(Context context) {
      // Fetches the raw "label#package" entries, then keeps only those whose package was recorded
      // in the timestamp map within the last three minutes.
      List<String> inPutList = getInstance().getInstallingApplicationsListInstance(context);
      return getInstance().sanitizeInstallingAppsList(inPutList);
   }

   private List<String> getInstalledApplicationsListInstance(Context context) {
      List<String> installedAppsList = new LinkedList();
      // The provider is queried only when the SecureHubInfo side reports XMHL version 1; -1 from
      // errors and 0 from a null cursor both give an empty list.
      int mAggPref = getXMHLVersionForSH(context);
      if (mAggPref != 1) {
         return installedAppsList;
      } else {
         Log.d("XMHL:Info", "Querying XMHLProvider for installed applications list.");
         Builder builder = new Builder();
         builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider").path("installedApps");
         Uri uri = builder.build();
         Cursor cursor = null;

         try {
            cursor = this.mContentProviderUtil.getQueryCursorForUri(context, uri);
            if (cursor != null) {
               if (cursor.moveToFirst()) {
                  String list = cursor.getString(cursor.getColumnIndex("installedAppsList"));
                  // Arrays.asList returns a fixed-size list backed by the split array; "a,b" gives
                  // ["a", "b"], and an empty string gives a single empty entry.
                  installedAppsList = Arrays.asList(list.split(","));
               } else {
                  Log.w("XMHL:Info", "Got empty cursor for " + uri);
               }
            } else {
               Log.w("XMHL:Info", "Got null cursor from " + uri);
            }
         } catch (Exception e) {
            Log.e("XMHL:Info", "Received exception from XMHLProvider query for " + uri, e);
         } finally {
            if (cursor != null) {
               cursor.close();
            }

         }

         return installedAppsList;
      }
   }

   private List<String> getInstallingApplicationsListInstance(Context context) {
      List<String> installingAppsList = new LinkedList();
      // Applies the same version-1 gate as the installed-apps list.
      int mAggPref = getXMHLVersionForSH(context);
      if (mAggPref != 1) {
         return installingAppsList;
      } else {
         Log.d("XMHL:Info", "Querying XMHLProvider for installed applications list.");
         Builder builder = new Builder();
         builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider").path("installingApps");
         Uri uri = builder.build();
         Cursor cursor = null;

         try {
            cursor = this.mContentProviderUtil.getQueryCursorForUri(context, uri);
            if (cursor != null) {
               if (cursor.moveToFirst()) {
                  String list = cursor.getString(cursor.getColumnIndex("installingAppsList"));
                  // Uses the same comma format and fixed-size result as the installed list; each
                  // entry must be "label#package" for sanitizeInstallingAppsList to keep it.
                  installingAppsList = Arrays.asList(list.split(","));
               } else {
                  Log.w("XMHL:Info", "Got empty cursor for " + uri);
               }
            } else {
               Log.w("XMHL:Info", "Got null cursor from " + uri);
            }
         } catch (Exception e) {
            Log.e("XMHL:Info", "Received exception from XMHLProvider query for " + uri, e);
         } finally {
            if (cursor != null) {
               cursor.close();
            }

         }

         return installingAppsList;
      }
   }

   /**
    * Returns the column value from the first row, 0 when no cursor comes back, and -1 for an empty
    * cursor or any exception.
    */
   private int getXMHLVersion(Context context, Uri uri, String version) {
      Log.d("XMHL:Info", "Getting XMHL version for: " + uri.toString());
      int xmhlVersion = -1;
      Cursor cursor = null;

      try {
         cursor = this.mContentProviderUtil.getQueryCursorForUri(context, uri);
         if (cursor != null) {
            if (cursor.moveToFirst()) {
               xmhlVersion = cursor.getInt(cursor.getColumnIndex(version));
            } else {
               Log.w("XMHL:Info", "Got empty cursor for " + uri);
            }
         } else {
            // A null cursor gives 0, unlike the -1 left in place by an empty cursor or a failure.
            xmhlVersion = 0;
            Log.w("XMHL:Info", "Got null cursor from " + uri);
         }
      } catch (Exception e) {
         Log.e("XMHL:Info", "Received exception from XMHLProvider query for " + uri, e);
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

      return xmhlVersion;
   }

   private int getXMHLVersionForSH(Context context) {
      Builder builder = new Builder();
      builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider").path("xmhlVersionForSH");
      Uri uri = builder.build();
      String version = "SHXMHLVersion";
      // Reads column SHXMHLVersion from the xmhlVersionForSH path; the result gates both app-list
      // queries.
      int SHit = this.getXMHLVersion(context, uri, version);
      return SHit;
   }

   private int getXMHLVersionForReceiver(Context context) {
      Builder builder = new Builder();
      builder.scheme("content").authority("com.pelvaro.client.Receiver.XMHelper.XMDataProvider").path("xmhlVersionForR");
      Uri uri = builder.build();
      String version = "RXMHLVersion";
      int Rit = this.getXMHLVersion(context, uri, version);
      return Rit;
   }

   /**
    * Returns the live map, so install times that callers put here are the entries
    * sanitizeInstallingAppsList checks.
    */
   HashMap getPackageInstallTimestampMap() {
      return this.packageInstallTimestampMap;
   }

   private List<String> sanitizeInstallingAppsList(List<String> appList) {
      List<String> applist = new LinkedList();

      for (String app : appList) {
         // Each entry must be "label#package"; an entry like "a#b#c", or one without "#", is
         // logged and dropped.
         String[] appInfo = app.split("#");
         if (appInfo != null && appInfo.length == 2) {
            String packageName = appInfo[1];
            // A package missing from the map is dropped, so only installs recorded in the
            // timestamp map can appear in the result.
            if (this.packageInstallTimestampMap.containsKey(packageName)) {
               long installTimestamp = (Long)this.packageInstallTimestampMap.get(packageName);
               long currentTimestamp = System.currentTimeMillis();
               // Three minutes is 180,000 ms. If the install was recorded at 1,000,000 and now is
               // 1,150,000, the gap is 150,000 and the label is kept. If now is 1,200,000, the gap
               // is 200,000, so the entry is dropped and removed from the map, and later calls
               // drop it too.
               if (currentTimestamp - installTimestamp > TimeUnit.MINUTES.toMillis(3L)) {
                  this.packageInstallTimestampMap.remove(packageName);
               } else {
                  // The result carries the label part of the entry, not the package name.
                  applist.add(appInfo[0]);
               }
            } else {
               Log.d("XMHL:Info", "Invalid app name returned in the installing apps list? " + packageName);
            }
         } else {
            Log.w("XMHL:Info", "Invalid app info returned for package: " + app);
         }
      }

      return applist;
   }

   /**
    * Plain mutable result; the not-installed value is (false, false, false, -1).
    */
   public static class ReceiverInfo {
      public boolean isInstalled;
      public boolean isLoggedIn;
      public boolean isSecureStorageAvailable;
      public int xmhlVersion;

      public ReceiverInfo(boolean isInstalled, boolean isLoggedIn, boolean isSecureStorageAvailable, int xmhlVersion) {
         this.isInstalled = isInstalled;
         this.isLoggedIn = isLoggedIn;
         this.isSecureStorageAvailable = isSecureStorageAvailable;
         this.xmhlVersion = xmhlVersion;
      }
   }

   /**
    * Plain mutable result; versionName is "-1" for an unknown package, and xmhlVersion is -1 or 0
    * as set by getXMHLVersion.
    */
   public static class SecureHubInfo {
      public boolean isInstalled;
      public String versionName;
      public boolean isEnrolled;
      public boolean isMDMEnrolled;
      public boolean isSecureStorageAvailable;
      public int xmhlVersion;

      public SecureHubInfo(boolean isInstalled, String versionName, boolean isEnrolled, boolean isMDMEnrolled, boolean isSecureStorageAvailable, int xmhlVersion) {
         this.isInstalled = isInstalled;
         this.versionName = versionName;
         this.isEnrolled = isEnrolled;
         this.isMDMEnrolled = isMDMEnrolled;
         this.isSecureStorageAvailable = isSecureStorageAvailable;
         this.xmhlVersion = xmhlVersion;
      }
   }
}
