/*
 * Gathers the status of a fixed package and of the content provider it exposes. All static helpers
 * go through a lazily created shared instance, so the pendingInstalls map is shared by every
 * caller in the process. collectStatus checks the package's signature first. Only when that
 * matches does it query the provider for enrollment flags and the protocol version and probe the
 * storage URI. The installed and installing app lists are read only when the reported version is
 * 1. Installing entries are kept only if their package is in pendingInstalls with a start time
 * under three minutes old. computeSignatureHashes supplies the certificate hashes ProviderUtil
 * compares.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
*  XmhlInfo is a class that is used to collect XMHL information.
*/
public class XmhlInfo {

	/**
	 * Built by the first getInstance call and reused afterwards.
	 */
	private static XmhlInfo xmhli;

	private final int retryLimit;
	/**
	 * Maps a package name to the time its install started, in milliseconds comparable with
	 * System.currentTimeMillis. Values must be Long because filterRecentInstalls casts them.
	 */
	private HashMap pendingInstalls;
	private com.pelvaro.xmhl.ProviderUtil providerUtil;
	
	public XmhlInfo() {
		 
		pendingInstalls = new HashMap();
		
		retryLimit = 3;
		
		providerUtil = new com.pelvaro.xmhl.ProviderUtil();
	}
	
	public static class StatusInfo {

		/**
		 * When the package check fails, collectStatus fills this with installed false, zenVersion
		 * "-1", the other flags false and xmhlVersion -1.
		 */
		public StatusInfo(boolean installed, String zenVersion,
				boolean shEnrolled, boolean mdmEnrolled, boolean storageAvailable, int xmhlVersion) {
			super();
			this.installed = installed;
			this.zenVersion = zenVersion;
			this.shEnrolled = shEnrolled;
			this.mdmEnrolled = mdmEnrolled;
			this.storageAvailable = storageAvailable;
			this.xmhlVersion = xmhlVersion;
		}

		public boolean installed;
		public String zenVersion;
		public boolean shEnrolled;
		public boolean mdmEnrolled;
		public boolean storageAvailable;
		public int xmhlVersion;
	}
	
   /**
    * True when a client can be acquired for the URI, meaning some provider answers its authority.
    * The client is closed at once and no query is made; parse or acquire errors are logged and
    * give false.
    */
   private boolean hasProvider(final Context context, final String uriString) {

       try {

           final Uri uri = Uri.parse(uriString);

           final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);

           if (client != null) {

               com.pelvaro.xmhl.ProviderUtil.closeClient(client);

               return true;
           }

       } catch (final Exception e) {
           Log.e("XMHL:Info", e.getMessage(), e);
       }

       return false;
   }
	
	private String getAppVersion(Context context, String pkgName) {
		// Stays "-1" when the package is not installed.
		String version = "-1";
	    try {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
	        version = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e("XMHL:Info", e.getMessage());
	    }
	    return version;
	}

	protected static StatusInfo getStatus(Context ctx) {
		return getInstance().collectStatus(ctx);
	}
	
	protected static List getInstalledApps(Context ctx) {
		return getInstance().queryInstalledApps(ctx);
	}
	
	/**
	 * The raw entries are filtered against pendingInstalls, and the result holds app names rather
	 * than the provider's name#package entries.
	 */
	protected static List getInstallingApps(Context ctx) {
		List list = getInstance().queryInstallingApps(ctx);
		return getInstance().filterRecentInstalls(list);
	}	
	
	static List getSignatureHashes(Signature[] signatures) {
		return getInstance().computeSignatureHashes(signatures);
	}
	
	/**
	 * The first call builds the instance; later calls return the same object.
	 */
	static XmhlInfo getInstance() {
		if (xmhli == null) {
			xmhli = new XmhlInfo();
		}
		
		return xmhli;
	}
	
	private boolean[] queryEnrollmentStatus(Context context) {
        Log.d("XMHL:Info", "Querying XMHLProvider for SH enrollment status.");
        // Index 0 holds the first enrollment flag and index 1 the second. Both default to false,
        // which is what the caller gets if the provider is missing, returns no rows or the query
        // throws.
        boolean [] arrEnrollment = new boolean[2];
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider")
		.path("enrollmentStatus");
		Uri uri = builder.build();

		Cursor cursor = null;
		
		try {
	        cursor = providerUtil.queryProvider(context, uri);
	        if (cursor != null) {
	            if (cursor.moveToFirst()) {
	                int idxSHEnrolled = cursor.getColumnIndex("isSHEnrolled");
	                int idxMDMEnrolled = cursor.getColumnIndex("isMDMEnrolled");
	
	                // Only a stored value of exactly 1 counts as true; 0, 2 or -1 all read as
	                // false.
	                arrEnrollment[0] = cursor.getInt(idxSHEnrolled) == 1 ? true : false;
	                arrEnrollment[1] = cursor.getInt(idxMDMEnrolled) == 1 ? true : false;
	            }
	        }

		} catch(Exception ex) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return arrEnrollment;
	}
	
	private List queryInstalledApps(Context context) {
	    List result = new LinkedList();
	    // Any version but 1 returns an empty list without querying, including 0 when the provider
	    // is absent and -1 when its answer could not be read.
	    int xmhlVersion = queryXmhlVersion(context);
	    if(xmhlVersion != 1) // currently only version 1 supported
	        return result;
	    
	    Log.d("XMHL:Info", "Querying XMHLProvider for installed applications list.");
        
	    final Uri.Builder builder = new Uri.Builder();
       builder.scheme("content").
       authority("com.pelvaro.work.xmhl.XMHLProvider").
       path("installedApps");
       Uri uri = builder.build();

       Cursor cursor = null;
       try {
           cursor = providerUtil.queryProvider(context, uri);
           if (cursor != null) {
               if (cursor.moveToFirst()) {
                   int idxInstalledApps = cursor.getColumnIndex("installedAppsList");
                   String installedApps = cursor.getString(idxInstalledApps);
                   // The provider sends one comma-separated string. Arrays.asList gives a
                   // fixed-size list, and an empty string yields a single empty entry.
                   result = Arrays.asList(installedApps.split(","));
               }
           }
       } catch(Exception ex) {
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
       return result;
	}
	
	private List queryInstallingApps(Context context) {
        List result = new LinkedList();
        int xmhlVersion = queryXmhlVersion(context);
        if(xmhlVersion != 1) // currently only version 1 supported
            return result;
        
        Log.d("XMHL:Info", "Querying XMHLProvider for installed applications list.");
        
        final Uri.Builder builder = new Uri.Builder();
       builder.scheme("content").
       authority("com.pelvaro.work.xmhl.XMHLProvider").
       path("installingApps");
       Uri uri = builder.build();

       Cursor cursor = null;
       try {
           cursor = providerUtil.queryProvider(context, uri);
           if (cursor != null) {
               if (cursor.moveToFirst()) {
                   int idxInstallingApps = cursor.getColumnIndex("installingAppsList");
                   String installingApps = cursor.getString(idxInstallingApps);
                   // filterRecentInstalls later drops entries here that do not split into exactly
                   // two parts on '#'.
                   result = Arrays.asList(installingApps.split(","));
               }
           }
       } catch(Exception ex) {
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
       return result;
    }
	
	private int queryXmhlVersion(Context context) {
		final Uri.Builder builder = new Uri.Builder();
		builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider")
		    .path("xmhlVersionForSH");
		Uri uri = builder.build();
		return queryIntValue(context, uri, "SHXMHLVersion");
	}
	
	/**
	 * Returns 0 when queryProvider gives no cursor, meaning no provider or a RemoteException.
	 * Returns -1 when the cursor is empty or reading the column throws. Otherwise returns the
	 * column's integer from the first row.
	 */
	private int queryIntValue(Context context, Uri uri, String field) {
	    Log.d("XMHL:Info", "Getting XMHL version for: " + uri.toString());
		int value = -1;
	    Cursor cursor = null;
	    try {
	        cursor = providerUtil.queryProvider(context, uri);
	        if (cursor != null) {
	            if (cursor.moveToFirst()) {
	                int columnIndex = cursor.getColumnIndex(field);
	        		value = cursor.getInt(columnIndex);
	            }
	        } else {
	        	value = 0;
	            Log.i("XMHL:Info", "Got null cursor from " + uri + ": IGNORE this if the environment is not MWE v1 enabled.");
	        }
	    } catch (Exception e) {
	        Log.w("XMHL:Info", e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	    return value;
	}

	private List filterRecentInstalls(List apps) {
        List filteredApps = new LinkedList();
        Iterator it = apps.iterator();
        while(it.hasNext()) {
            String app = (String)it.next();
            String[] appParts = app.split("#");
            // Entries that do not split into exactly two parts, such as "abc" or "a#b#c", are
            // skipped.
            if(appParts == null || appParts.length != 2) {
                continue;
            }
            String appName = appParts[0];
            String appPkg = appParts[1];
            if(!pendingInstalls.containsKey(appPkg)) {
                Log.d("XMHL:Info", "Invalid app name returned in the installing apps list? " + appPkg);
                continue;
            }
            long installStarted = (Long)pendingInstalls.get(appPkg);
            long currTime = System.currentTimeMillis();
            // The limit is 180,000 ms. Example: a package started at 1,000,000 is kept at
            // 1,150,000, since 150,000 is within the limit. At 1,200,000 the difference is
            // 200,000, so the package is removed from pendingInstalls and stays excluded on later
            // calls.
            if(currTime - installStarted > TimeUnit.MINUTES.toMillis(3)) {
                pendingInstalls.remove(appPkg);
                // Installs that have been pending for too long are dropped and not included.
                continue;
            }
            // Only the name part is returned; the package part serves just for the lookup.
            filteredApps.add(appName);
        }
        return filteredApps;
	}
	
	/**
	 * Returns the field itself, not a copy, so start times put into it are the ones
	 * filterRecentInstalls reads and expires.
	 */
	HashMap getPendingInstalls() {
	    return pendingInstalls;
	}
	
	public StatusInfo collectStatus(Context context) {
		
		// A null context yields null rather than a StatusInfo, so callers must check.
		if (context == null) {
			return null;
		}
		
		// Installation is judged by signature: the result is false both when the package is absent
		// and when it is signed by a certificate outside the known list.
		boolean isInstalled = providerUtil.hasMatchingSignature(context, "com.zenprise");
		if(!isInstalled) {
			return new StatusInfo(isInstalled, "-1" , false, false, false, -1);
		}
		
		String versionName = getAppVersion(context, "com.zenprise");
		
		boolean shEnrolled = false;
		boolean mdmEnrolled = false;
		
		boolean [] arrEnrollment = queryEnrollmentStatus(context);
		
		shEnrolled = arrEnrollment[0];
		mdmEnrolled = arrEnrollment[1];
		
		// Storage counts as available when any provider answers the URI from getSecureHubUri; no
		// signature check is made here.
		boolean storageAvailable = hasProvider(context, SecureStorage.getSecureHubUri());
		// Follows queryIntValue: 0 means no provider answered, -1 an empty or unreadable answer.
		int xmhlVersion = queryXmhlVersion(context);
		
		return new StatusInfo(isInstalled, versionName,
				shEnrolled, mdmEnrolled, storageAvailable, xmhlVersion);
	}
	
	
	
	/**
	 * Returns one hash per signature that parses as X.509, so the list can be shorter than the
	 * input. A null array makes the length log throw, and the outer catch then returns an empty
	 * list.
	 */
	List computeSignatureHashes(Signature [] signatures) {
	    List signatureList = new ArrayList();
	    try {
	        final CertificateFactory f = CertificateFactory.getInstance("X509");
	        Log.d("XMHL:Info", "Found " + signatures.length + " signature(s).");
	        for (Signature signature : signatures) {
	            byte[] bytes = signature.toByteArray();
	            final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
	            final X509Certificate x509cert;
	            try {
	                x509cert = (X509Certificate) f.generateCertificate(in);
	                byte[] certEnc = x509cert.getEncoded();
	                
	                // sum(index*byteValue)
	                int signedDataArrayHashValue = 0;
	                for (int i = 0; i < certEnc.length; ++i) {
	                    // Weighted sum of each index times its signed byte, using Java int
	                    // arithmetic that wraps on overflow. For bytes 3, 5, -2 it is 0*3 + 1*5 +
	                    // 2*(-2) = 1. Bytes above 127 count as negative.
	                    signedDataArrayHashValue += (i * certEnc[i]);
	                }
	                signatureList.add(signedDataArrayHashValue);
	            } catch (final CertificateException ce) {
	                Log.w("XMHL:Info", "Exception thrown while generating a certificate: "
	                        + ce.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
	            }
	        }
	    } catch (final Exception e) {
	        Log.w("XMHL:Info", "Exception thrown while fetching signatures: "
	                + e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
	    }

	    return signatureList;
	}
	
}
