/*
 * Android service plus static helpers that answer questions about managed apps from a local
 * profile database. The helpers find which stored profile a package belongs to after checking its
 * signing certificates, report its subscription, device, auth and network state, and list which
 * packages may use the VPN tunnel. The service keeps a static context from onCreate to onDestroy
 * and relays VPN callbacks. A startVPN command registers one shared callback object, each callback
 * posts an eventVPN intent back to this service, and onStartCommand then fans the event out to the
 * tunneled apps and unregisters the callback. Database helpers either take a ProfileDatabase from
 * the caller or obtain and release one themselves, and close the cursors they open.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.client.deliveryservices.parser.Resource;
import com.pelvaro.client.io.net.ip.CtxNetworkInterface;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.pelvaro.mdx.lib.PolicyParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final public class ManagedAppHelperService extends Service {
	public final static String COMMAND_START_VPN = "startVPN";
	public final static String COMMAND_VPN_EVENT = "eventVPN";
	/**
	 * EXTRA_PROFILEID and VALUE_PROFILE_ID hold the same key string, so an intent built with
	 * either constant can be read with the other.
	 */
	public static final String EXTRA_PROFILEID = "profileId";
	public static final String EXTRA_EVENT = "vpnEvent";
	static final String TAG = "ManagedAppHelperService";
	public static final String VALUE_PROFILE_ID = "profileId";
    public static final String VALUE_PACKAGENAME = "pkgName";
	public static final String LOCAL_BINDER = "LOCAL_BINDER";
	public static final String ACTION_REFRESH_RESOURCES = "RefreshResources";
	
    public static final String EXTRA_THREAD = "thread";
 
    // profile id used when the app list profile is not known.
    private static final int APPLISTPROFILEDID_UNKNOWN = -1;

	/**
	 * Static so that the static VpnCallbacks and the pid-based lookup can reach the running
	 * service; it is set in onCreate and cleared in onDestroy, and sendServiceCommand drops events
	 * while it is null.
	 */
	private static Context mContext = null;
    /**
     * Held only while an auth thread is created and started in startAuthThread, so concurrent
     * callers start their threads one at a time.
     */
    private static Object mThreadLock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A START_STICKY restart delivers a null intent, which gives a null action and falls
		// through every branch without doing anything.
		String action = intent == null ? null : intent.getAction();
		if(COMMAND_START_VPN.equals(action)) {
			// Registering only when not already monitoring keeps repeated startVPN commands from
			// adding the shared callback twice.
			if(!mBVpnMonitoring) {
				mBVpnMonitoring = true;
				VpnServiceMessenger.instance().registerCallback(mVpnCallbacks);
			}
		} else if(COMMAND_VPN_EVENT.equals(action)) {
			// Monitoring is one-shot: the first VPN event after a startVPN is fanned out to the
			// allowed apps and the callback is removed, so later events are ignored until another
			// startVPN arrives.
			if(mBVpnMonitoring) {
				String event = intent.getStringExtra(EXTRA_EVENT);
				// A missing extra yields -1, which is passed on to getVpnAllowedApps unchanged.
				int profileId = intent.getIntExtra(EXTRA_PROFILEID, -1);
				broadcastVpnEvent(profileId, event);

				VpnServiceMessenger.instance().removeCallback(mVpnCallbacks);
				mBVpnMonitoring = false;
			}
		}
		else if(ACTION_REFRESH_RESOURCES.equals(action))
		{
			Log.d(TAG, "Got Refresh Resources action");
			
			int profileId = intent.getIntExtra(VALUE_PROFILE_ID, -1);
			String pkgName = intent.getStringExtra(VALUE_PACKAGENAME);
			
			 // onCreate always runs before onStartCommand, so mContext is set here; the profile id
			 // falls back to -1 when the extra is absent.
			 SilentAuthHandler.backgroundRefreshResources(mContext, pkgName, profileId);
		}
		return START_STICKY;
	}
	
    /**
     * Each call creates and starts a new AuthenticateToStoreThread with the given params and
     * returns it already running.
     */
    public static AuthenticateToStoreThread startAuthThread(Context context, AuthenticateToStoreParams params) {
        AuthenticateToStoreThread t;

        synchronized(mThreadLock) {
            Log.d(TAG, "Creating new auth thread");
            t = new AuthenticateToStoreThread(params);
            if(t != null) {
                t.start();
            }
        } 
    	
    	return t;
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
    @Override
    public void onDestroy() {
    	// Clearing the static context makes later VPN callbacks drop their events instead of
    	// starting the service, and the shared callback is unregistered if this instance had
    	// registered it.
    	mContext = null;
    	if(mBVpnMonitoring) {
    		VpnServiceMessenger.instance().removeCallback(mVpnCallbacks);
    		mBVpnMonitoring = false;
    	}
    }
    
    /**
     * Returns two Integer values per signing certificate of the package, or null when the package
     * is unknown or has no signatures. Slots for a signature that fails to parse stay null, and if
     * the X509 factory cannot be created the array is returned with every slot null.
     */
    public static Integer[] getCertsFromPM(PackageManager pm, String pkgName) {
    	Integer[] certHashes;
    	PackageInfo pkgInfo = null;
    	try {
    		pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
    		} catch (PackageManager.NameNotFoundException e) {
    		// Package isn't known
			}    		    	
    	
    	if(pkgInfo == null || pkgInfo.signatures.length == 0) {

    		// Package is not known by package manager
    		Log.e(TAG, "Package is not known by PackageManager = " + pkgName);
    		certHashes = null;
    	} else {
    		// Layout is [weighted sum of cert 0, hashCode of cert 0, weighted sum of cert 1, ...].
    		// hashIndex advances only after a successful parse, so a failed certificate leaves
    		// null slots at the end rather than a gap.
    		certHashes = new Integer[pkgInfo.signatures.length *2];
    		CertificateFactory cf;
    		int hashIndex = 0;
    		
    		try {
    			cf = CertificateFactory.getInstance("X509");
    			for (Signature sig : pkgInfo.signatures) {
    				
    				byte[] tmpArray;
    				InputStream in;
    				tmpArray = sig.toByteArray();
    				in = new ByteArrayInputStream(tmpArray);
    				try {
    					X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
    					
    					//Get the bytes of the array and calc a hash
    					byte[] encodedBytes = cert.getEncoded();
    					
    					// Sum of each encoded byte times its index, with Java bytes signed and int
    					// overflow wrapping; e.g. bytes 0x30, 0x82, 0x01 give 0*48 + 1*(-126) +
    					// 2*1 = -124.
    					int encodedHash = 0;
    					for (int k=0; k<encodedBytes.length; k++) {
    						encodedHash += encodedBytes[k] * k;
    					}
    					
    					certHashes[hashIndex] = encodedHash;
    					certHashes[hashIndex+1] = cert.hashCode();
    					hashIndex +=2;
    				} catch (CertificateException ce) {
    					Log.e(TAG, "Parsing error trying to generate x509 cert from Android application cert");
    					Log.e(TAG, sig.toString());
    				}
    			}
    		} catch (CertificateException e1) {
    			e1.printStackTrace();
    		}
    	}
    	
    	return certHashes;    	
    }
    
	/**
	 * Returns the package's stored profile id only when every signature hash recorded in the
	 * database matches one of the values from getCertsFromPM; otherwise it returns -1. It also
	 * returns -1 when the package has no signatures, when the database holds no signature rows for
	 * it, or when no MAM package row supplies a profile id.
	 */
	public static int getProfileId(PackageManager pm, ProfileDatabase m_db, String pkgName) {
		int profileId = -1;
		int tmpProfileId = -1;
		
		Integer[] pkgSigs = getCertsFromPM(pm, pkgName);
		
		if(pkgSigs == null || pkgSigs.length <= 0) {
			// Unable to find any sort of signature for the package
			// Something is wrong - fail now
			return profileId;
		}
		
		// Look up the profile id recorded for the package

		Cursor c = m_db.getMAMPackageCursor(pkgName);
		if (c.moveToFirst()) {
			// If several MAM rows exist for the package, only the first row's profile id is used.
			tmpProfileId = c.getInt(c.getColumnIndex("profileID"));
		}
		c.close();


		// So we've got a profileID&package combo - now to do some full checks
		Cursor sigs = m_db.getInstalledAppSignatures(pkgName);

		// With no stored signature rows the check is skipped and profileId stays -1. The count
		// check compares rows with pkgSigs, which holds two entries per certificate, so up to
		// twice as many rows as signatures pass it.
		if (sigs.moveToFirst()) {
			// We'll walk through all the sigs we have and make sure they match
			// up with all the certs we see for that package from the package
			// manager.
			boolean bSeemsOK = true;

			// Quickest sanity check is to count the signatures
			if (pkgSigs.length < sigs.getCount()) {
				// We've essentially got more signatures in the database than
				// there are from the installed package
				bSeemsOK = false;
			}

			while (!sigs.isAfterLast()) {
				int sigHash = sigs.getInt(sigs
						.getColumnIndex("SignatureHash"));

				boolean bFoundSig = false;

				for (Integer cert : pkgSigs) {
					// A database hash may match either the weighted byte sum or the hashCode entry
					// of any certificate, since both are stored side by side.
					if (cert == sigHash) {
						bFoundSig = true;
						break;
					}
				}

				if (!bFoundSig) {
					// We've no hope of finding a match for this signature so
					// we'll fail
					Log.e(TAG, "Signature mismatch with package");
					bSeemsOK = false;
					// One unmatched hash is enough to reject the package, so the remaining rows
					// are not examined.
					break;
				}
				sigs.moveToNext();
			}

			if (bSeemsOK) {
				profileId = tmpProfileId;
			} else {
				Log.e(TAG, "Application " + pkgName
						+ " failed the signature check");
			}
		}
		sigs.close();
		return profileId;
	}
	
    // Given the pid, get the package name(s) running under that process
    public static String[] getApplicationPackagesFromPid(Context svc, int pid)
    {
        // Returns the pkgList of the first running process with that pid. It returns null when the
        // pid is this process's own, when no running process has that pid, or when the activity
        // manager gives no process list.
        ActivityManager am = (ActivityManager) svc.getSystemService(Context.ACTIVITY_SERVICE);
        String packageNames[]=null; // the return value

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null)
        {
           int myPid = android.os.Process.myPid();

           if (pid != myPid)
           {
               for (ActivityManager.RunningAppProcessInfo p : processes)
               {
                   if (p.pid == pid)
                   {
                       packageNames = p.pkgList; // always a String list of packages.
                       break;
                   }
               }
           }
           else
        	   Log.d(TAG,""+ "Calling pid is my pid = "+myPid);
        } else
            Log.e(TAG, "didn't get any processes from AM");

        return(packageNames);
    }  
    
    /**
     * Returns the first package running under the pid that passes getProfileId's signature check,
     * or null when none does or no packages were found.
     */
    public static String getAuthorizedApplicationPackageFromPid(Context svc, ProfileDatabase db, int pid) {
    	String mamPackage = null;
    	PackageManager pm = svc.getPackageManager(); // used by getProfileId()
    	
        String[] possiblePackage = getApplicationPackagesFromPid(svc, pid);
        if (possiblePackage != null) {
        	for (String pkg : possiblePackage) {
        		int profileID = getProfileId(pm, db, pkg);
            	if (profileID != -1) {
                    mamPackage = pkg;
                    break;
            	}
            }
        	if (mamPackage == null) {
        		Log.w(TAG, "getAuthorizedApplicationPackageFromPid: searched " + possiblePackage.length
                        + " packages without a match");
            }
        } else {
        	Log.w(TAG, "getAuthorizedApplicationPackageFromPid: No packages to search");
        }
    	
    	return mamPackage;
    }

    /**
     * Fills the bundle with one package's stored MAM record and its subscription, device, auth and
     * network state, and returns its profile id, or -1 when no MAM row exists. Subscription starts
     * NOT_AVAILABLE, becomes SUBSCRIBED when a MAM row exists, and becomes AVAILABLE when the
     * matching app row for that profile is not marked favorite.
     */
    protected static int getApplicationInfo(Context context, String pkgName, ProfileDatabase db, Bundle info) {

        int profileId = -1;
        boolean bVpnRequired = false;
        MAMAppInfo.SubscriptionState subState = MAMAppInfo.SubscriptionState.NOT_AVAILABLE;
        Cursor mamApp = db.getMAMPackageCursor(pkgName);
        MAMAppInfo.AppState mamAppState = MAMAppInfo.AppState.NotFound;
        MAMAppInfo.DeviceState devState = MAMAppInfo.DeviceState.OK;
        long lastStateCheck = 0;
        if(mamApp.moveToFirst()) {

        	String pkgId = mamApp.getString(mamApp.getColumnIndex("packageID"));
            String policies = mamApp.getString(mamApp.getColumnIndex("policies"));
        	long policytime = mamApp.getLong(mamApp.getColumnIndex("policyTime"));
        	long updateavailtime = mamApp.getLong(mamApp.getColumnIndex("UpdateAvailTime"));
        	int ireason = mamApp.getInt(mamApp.getColumnIndex("LockedReason"));
        	profileId = mamApp.getInt(mamApp.getColumnIndex("profileID"));
        	DeviceAndAppStateResult.AppState dsAppState = DeviceAndAppStateResult.AppState.fromInt(mamApp.getInt(mamApp.getColumnIndex("AppState")));
        	// Maps the database enum to the interface enum by constant name.
        	mamAppState = MAMAppInfo.AppState.fromString(dsAppState.name());
        	
            info.putString("PackageID", pkgId);
            info.putString("AppPackage", pkgName);
            info.putString("Policies", policies);
            info.putLong("PolicyTime", policytime);
            info.putLong("UpdateTime", updateavailtime);
            info.putInt("Reason", ireason);
            subState = MAMAppInfo.SubscriptionState.SUBSCRIBED;
            // VpnRequired ends true only when all of these hold: NetworkAccess is
            // NetworkAccessTunneled, the API level is 14 or later, and either no VPN is up or one
            // for another profile is. The app must also not have both a BackgroundServices policy
            // and an STA ticket URL, and isVpnCapable must agree.
            if (policies != null) {
                PolicyParser policyParser = new PolicyParser(policies);
                String vpnPolicy = policyParser.getString("NetworkAccess");
                if ("NetworkAccessTunneled".equals(vpnPolicy)) {
                	// Only set vpnRequired if we're API 14 or later and no VPN
                	// is connected or the connected VPN belongs to another profile
                	if (Build.VERSION.SDK_INT >= 14 && (!VpnServiceMessenger.instance().isConnected() || VpnServiceMessenger.instance().isAnotherProfileConnected(profileId) )) {
                		bVpnRequired = ! hasBackgroundServiceAndSTA(db,profileId, policyParser);
                		// Short-circuit: isVpnCapable, which loads AuthInfo from the database,
                		// runs only when the previous line left bVpnRequired true.
                		bVpnRequired = bVpnRequired && isVpnCapable(profileId,context);
                		
                	}
                	
                }
            }
            
            // If the vpn is connected, but it's not for this profile, then we'll just stop it here
            if(bVpnRequired && VpnServiceMessenger.instance().isAnotherProfileConnected(profileId))
            {
            	// Stopping another profile's VPN happens as a side effect of this lookup, so
            	// calling this method can tear down an active tunnel.
            	VpnServiceMessenger.instance().stopVPNService();
            }
        } else {
            Log.e(TAG, "Failed to find mamApp for " + pkgName);
        }
        
        mamApp.close();
        
        if(profileId != -1) {

        	Cursor app = db.getApplicationByMAMPackageName(pkgName,profileId);

            // With several app rows for the package the last one decides; with none, the state
            // stays SUBSCRIBED.
            if(app.moveToLast()) {
                boolean isFavorite = app.getInt(app.getColumnIndex("favorite")) != 0;
                if(!isFavorite) {
                    subState = MAMAppInfo.SubscriptionState.AVAILABLE;
                }
            }
            app.close();

            // -1 means the profile has no device-management record, which leaves DeviceState OK
            // and LastStateCheckTime 0.
            int devMgmtId = db.getDeviceManagementId(profileId);
            if(devMgmtId != -1) {
                lastStateCheck = db.getDeviceLastCheckTime(devMgmtId);
            	devState = MAMAppInfo.DeviceState.fromString(DeviceAndAppStateResult.DeviceState.fromInt(db.getLastKnownDeviceState(devMgmtId)).name());
            }
            
            int dataAccountId = db.getDataAccountIdForProfileId(profileId);
            DataSAMLtokenGetTaskResult samlResult = null;
        	if(dataAccountId != -1)
        	{
        		samlResult = db.getDataAccountSamlToken(dataAccountId);
        		// Only the encrypted token bytes from the stored result are put into the bundle.
        		info.putByteArray("DataSAMLToken", samlResult.m_samlEncrypt);
        	}
            
        }


        info.putSerializable("DeviceState", devState);
        info.putSerializable("AppState", mamAppState);
        info.putSerializable("SubscriptionState", subState);
        info.putLong("LastStateCheckTime", lastStateCheck);


	    //get the App name
        String appName = db.getMAMAppName(pkgName);
        info.putString("AppName", appName);

	  	//flag to determine if a vpn is required
        info.putBoolean("VpnRequired", bVpnRequired);
	  	
	  	//get auth info from DB and populate bundle
	  	getAuthState(context,profileId, db,info);
	  	
    	//get network location from DB and populate bundle
    	String networkLocation = getNetworkLocation(context,profileId, db);
        // getAuthState has already put NetworkLocation from the auth record; this put runs after
        // it and overwrites that value, so reordering the two calls changes which location callers
        // see.
        info.putString("NetworkLocation", networkLocation);

        // With no MAM row the bundle still gets the default states, the app name lookup,
        // VpnRequired false, and auth and network data looked up for profile -1.
        return profileId;
    }

    // The store is treated as VPN capable when no gateway auth result is known
	private static boolean isVpnCapable(int profileId, Context context) {

		AuthInfo authinfo = new AuthInfo();
		authinfo.loadFromDatabase(context, profileId);
		boolean ret = true;
		// Only a known gateway auth result can turn VPN capability off; when the profile data has
		// no gateway info or no result, true is returned.
		if (authinfo.wProfileData.m_agInfo != null
				&& authinfo.wProfileData.m_agInfo.m_authResult != null)
			ret = authinfo.wProfileData.m_agInfo.m_authResult.vpnCapable();
		else
			Log.d(TAG, "aginfo is null setting vpn required to true");

		return ret;
	}
	
	//The network location will only be something other than Unknown if the network hasn't changed;
	//in that case the last known state is returned.
	static String getNetworkLocation(Context context,int profileId, ProfileDatabase db) {
		
  		// The stored location is returned only while its stored interface hash equals the active
  		// interface hash; after a network change the hashes differ and Unknown is returned.
  		if (db.getMAMNetworkLocationHash(profileId) == CtxNetworkInterface.getActiveInterfaceHash(context)){
  			return db.getMAMNetworkLocation(profileId);
  		}
  		else
  		{
  			return NetworkLocationDiscoveryResult.NetworkLocation.Unknown.name();
  		}
	}
	
	//Return true if there is a BackgroundServices policy and a STA url is available.
	private static boolean hasBackgroundServiceAndSTA(ProfileDatabase db, int profileId, PolicyParser policyParser) {
		
		boolean stcServiceSupported = false;
		// Both a non-empty BackgroundServices policy and a non-empty STA ticket service address
		// are needed; isSTAURLAvailable is skipped when the policy is empty.
		stcServiceSupported = !TextUtils.isEmpty(policyParser.getString("BackgroundServices")) && isSTAURLAvailable(db, profileId);
		
		return stcServiceSupported;
	}
	
	private static boolean isSTAURLAvailable(ProfileDatabase db,int profileId){
		boolean binfo = false;
		
		// A device-management id of -1 means no record, so no URL can be available.
		int dmdbid = db.getDeviceManagementId(profileId);
        if(dmdbid != -1) {
        	String staTicketserviceurl = db.getSTATicketServiceAddress(dmdbid);
        	if(!TextUtils.isEmpty(staTicketserviceurl))
        		binfo = true;
        }
        
		return binfo;
	}
	

    /**
     * Builds the tunnel package list from a fixed first entry followed by each MAM package of the
     * profile whose policy is tunneled and that lacks the background-service-plus-STA combination,
     * the same rule getApplicationInfo applies. broadcastVpnEvent removes index 0, so the fixed
     * entry must stay first.
     */
    public static ArrayList<String> getVpnAllowedApps(int profileRowId, ProfileDatabase db) {
        ArrayList<String> pkgList = new ArrayList<String>();
        Log.d(TAG, "Creating the list of allowed VPN applications");
        pkgList.add("com.pelvaro.Receiver"); // The first item is Receiver
        Cursor mamPkgsCursor = db.getMAMPackageCursor(profileRowId, new String[] {"appPackageName", "policies"});
        if (mamPkgsCursor.moveToFirst()) {
        while (!mamPkgsCursor.isAfterLast()) {
            String mamPkg = mamPkgsCursor.getString(mamPkgsCursor.getColumnIndex("appPackageName"));
            String policies = mamPkgsCursor.getString(mamPkgsCursor.getColumnIndex("policies"));
            // Packages with no stored policies are never added.
            if (policies != null) {
                PolicyParser policyParser = new PolicyParser(policies);
                String vpnPolicy = policyParser.getString("NetworkAccess");
                if ("NetworkAccessTunneled".equals(vpnPolicy) && !hasBackgroundServiceAndSTA(db, profileRowId, policyParser)) {
                    Log.d(TAG, "Adding " + mamPkg + " to the list of allowed VPN applications");
                    pkgList.add(mamPkg);
                }
            }
            mamPkgsCursor.moveToNext();
        }
        }
        mamPkgsCursor.close();
        
        return pkgList;
    }

    /**
     * Resolves the caller's package through the signature check and delegates to the package-name
     * overload. It returns -1 without touching the bundle when no authorized package runs under
     * the pid.
     */
    private static int getApplicationInfo(Context context, int callerPid, ProfileDatabase db, Bundle info) {
        int profileId = -1;
        String pkgName;

        // The pid is looked up through the static service context, not the context passed in.
        pkgName = getAuthorizedApplicationPackageFromPid(mContext, db, callerPid);

        if(pkgName != null) {
            // When called from this process, a package name already in the
            // bundle overrides the one found for the pid.

            if (callerPid == android.os.Process.myPid())
            {
                String si = info.getString("AppPackage");

                if (si != null)
                    pkgName = si;
            }

            profileId = getApplicationInfo(context, pkgName, db, info);
        }        
        
        return profileId;
    }        

	public static boolean isOnline(Context context) {
	    ConnectivityManager cm = (ConnectivityManager)
	        context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // True for an active network that is connected or connecting; false when there is no
	    // active network.
	    return ((netInfo != null) && netInfo.isConnectedOrConnecting());
	}
	
	//Get the authstate and update the bundle
	public static boolean getAuthState(Context context,int profileId, ProfileDatabase db, Bundle info){
		boolean bReturn = false;
		
		MAMAuthInfo mamAuthInfo = MAMAuthInfo.getMAMAuthInfo(db, profileId);
    	if(mamAuthInfo != null){
    		
    		info.putLong("LogOnOffTime", mamAuthInfo.updateTime);
    		
    		boolean loggedOn = ((mamAuthInfo.primaryToken != null) && mamAuthInfo.primaryToken.isValid() &&
    				isOnline(context)) || mamAuthInfo.isOfflineAuthValid;
    		info.putBoolean("LoggedOn", loggedOn);
    		info.putBoolean("UsingAG", mamAuthInfo.UsingAG);
    		info.putString("NetworkLocation", mamAuthInfo.networkLocation);
        } else {
            info.putBoolean("LoggedOn", false);
            info.putLong("LogOnOffTime", 0);
            info.putString("NetworkLocation", MAMAppInfo.NetworkLocation.Unknown.toString());
    		info.putBoolean("UsingAG", false);
        }

		return bReturn;
	}

    /**
     * Reports state for a package from its MAM row; when none exists the app-list lookup uses
     * profile -1, so the app is marked not entitled. Each overload obtains its own database and
     * releases it after closing the cursor.
     */
    public static MAMAppState getMAMAppState (Context context, String pkgName)
    {
	    MAMAppState m_maminstalledappstate = new MAMAppState();
	    
    	ProfileDatabase profileDatabase = ProfileDatabase.obtainProfileDatabase(context);
    	Cursor mamCursor = profileDatabase.getMAMPackageCursor(pkgName);
    	
    	setMAMStateValues(context, mamCursor, m_maminstalledappstate, pkgName,profileDatabase, APPLISTPROFILEDID_UNKNOWN);
    	
    	mamCursor.close();
    	ProfileDatabase.releaseProfileDatabase(profileDatabase);
    	
    	return m_maminstalledappstate;
    }
    
    /**
     * The cursor is limited to the given app-list profile, and that profile id is the fallback for
     * entitlement and app-list state when no row matches.
     */
    public static MAMAppState getMAMAppState (Context context, String pkgName, int applistprofileId )
    {
    	MAMAppState m_mamapplisttate = new MAMAppState();

    	ProfileDatabase profileDatabase = ProfileDatabase.obtainProfileDatabase(context);
    	Cursor mamCursor = profileDatabase.getMAMPackageCursor(pkgName, applistprofileId);
    	
    	setMAMStateValues(context, mamCursor, m_mamapplisttate, pkgName,profileDatabase, applistprofileId);
    	
    	mamCursor.close();
    	ProfileDatabase.releaseProfileDatabase(profileDatabase);
    	
    
    	return m_mamapplisttate;
    }
    
    private static boolean checkpkgInstalledinDevice(Context context, String strPkgName)
    {
    	PackageManager pkgManager = context.getPackageManager();
    	boolean m_bpkgInstalled = false;
    	
    	if (strPkgName != null)
    	{
		   try {
			   // Flags 0 because only existence matters; NameNotFoundException and a null name
			   // both leave the result false.
			   pkgManager.getPackageInfo(strPkgName, 0);
			   m_bpkgInstalled = true;
		   } catch (PackageManager.NameNotFoundException e) {
		
		   }
		}
		
    	return m_bpkgInstalled;
    }
    

    /**
     * Entitled simply means a profile id other than -1; the app-list state is read for the same
     * package and profile id, including -1.
     */
    private static void getAppStatus (ProfileDatabase db, String pkgName, int profileId, MAMAppState m_mamappstate )
    {

    	if ( profileId != APPLISTPROFILEDID_UNKNOWN)
    	{
    		m_mamappstate.m_bentitled = true;
    	}
    	else
    	{
    		m_mamappstate.m_bentitled = false;
    	}
    	
    	m_mamappstate.m_subscriptionstatus = db.getAppListState (pkgName, profileId);
    }
    
	private static void setMAMStateValues(Context context,Cursor mamCursor, MAMAppState mamstate,
			String pkgName, ProfileDatabase profileDatabase,
			int appListProfileid) {
		
    	// This only ever sets the on-device flag to true; for a package that is not installed it
    	// keeps the value the MAMAppState was created with.
    	if(checkpkgInstalledinDevice(context,pkgName))
    		mamstate.m_isappinstalledDevice = true;
    	
		// A MAM row's own profile takes precedence over the app-list profile passed in.
		if(mamCursor.moveToFirst())
    	{
			 int mamprofileId = mamCursor.getInt(mamCursor.getColumnIndex("profileID"));
			 String installedpkgGUID = mamCursor.getString(mamCursor.getColumnIndex("packageID"));
			 mamstate.m_installedstoreprofileid = mamprofileId;
			 mamstate.m_isappinstalledReceiver = true;
			 mamstate.m_installedPkgGUID = installedpkgGUID;
			 
			 getAppStatus(profileDatabase, pkgName, mamprofileId, mamstate);
    	} 
		else {
			mamstate.m_isappinstalledReceiver = false;
			//Use appListprofileId
			getAppStatus(profileDatabase, pkgName, appListProfileid, mamstate);
		}
	}

	/**
	 * For each MAM package of the profile with no update time recorded, compares its installed
	 * package id with the first available app entry and records the update and its download URL
	 * when that version is newer.
	 */
	public static void updateMAMUpgradeAvailTime(ProfileDatabase db, int profileId) {
		Cursor mamPkgsCursor = db.getMAMPackageCursor(profileId);
		if(mamPkgsCursor.moveToFirst()) {
			do {
				// Zero means no update is recorded; rows with a non-zero time are left as they
				// are.
				if(mamPkgsCursor.getLong(mamPkgsCursor.getColumnIndex("UpdateAvailTime")) == 0) {
					String pkgName = mamPkgsCursor.getString(mamPkgsCursor.getColumnIndex("appPackageName"));
					String pkgId = mamPkgsCursor.getString(mamPkgsCursor.getColumnIndex("packageID"));
					Cursor availPkgsCursor = db.getApplicationByMAMPackageName(pkgName, profileId);
					if(availPkgsCursor.moveToFirst()) {
						String mampkgId = availPkgsCursor.getString(availPkgsCursor.getColumnIndex("mampkgId"));
						boolean upgd = Resource.isAppVersionNewer(pkgName, mampkgId, pkgId);
						if(upgd == true) {
							String downloadUrl = availPkgsCursor.getString(availPkgsCursor.getColumnIndex("appDownloadUrl"));
							db.updateMAMAppUpdateAvail(pkgName, mampkgId, downloadUrl);
						}
					}
					availPkgsCursor.close();
				}
			} while(mamPkgsCursor.moveToNext());
		}
		mamPkgsCursor.close();
	}

    /**
     * Acts only on a change of state: entering Wipe or Lock runs the matching handler, a return to
     * OK resets the app lock state, and an unchanged state or Unknown only logs or does nothing.
     * ProfileNotManagedException from the handlers is printed and swallowed.
     */
    public static void handleDeviceCheckResult(Context context, int profileId, DeviceAndAppStateResult.DeviceState currentDeviceState,
    		DeviceAndAppStateResult.DeviceState newDeviceState, ProfileDatabase db) {

    	
	    	try {
				switch(newDeviceState) {
				case Wipe:
					if(currentDeviceState != DeviceAndAppStateResult.DeviceState.Wipe) {
						Log.e(TAG, "Device state set to WIPE");
						DeviceManagementUtility.handleDeviceWipe(context, profileId, db);
					} else {
						Log.e(TAG, "Device state still set to WIPE");
					}
					break;
				case Lock:
					if(currentDeviceState != DeviceAndAppStateResult.DeviceState.Lock) {
						Log.e(TAG, "Device state set to LOCK");
						DeviceManagementUtility.handleDeviceLock(context, profileId, db);
					} else {
						Log.e(TAG, "Device state still set to LOCK");
					}
					break;
				case OK:
					if(currentDeviceState != DeviceAndAppStateResult.DeviceState.OK) {
						Log.d(TAG, "Device now OK");
						// The enum ordinal is what gets stored, so the saved value depends on the
						// declaration order of DeviceState.
						db.setMAMAppLockState(profileId, DeviceAndAppStateResult.DeviceState.OK.ordinal());
					}
					break;
				case Unknown:
					break;
				default:
					Log.e(TAG, "Unknown device state... this should never happen");
					break;						
				}
			} catch (ProfileNotManagedException e) {
				e.printStackTrace();
	
    	}

    }
	
	/**
	 * Per-instance flag recording whether this service has registered the shared static callback,
	 * so registration and removal stay paired.
	 */
	private boolean mBVpnMonitoring = false;
    private static VpnCallbacks mVpnCallbacks = new VpnCallbacks();
	
    /**
     * Turns VPN callbacks into eventVPN intents to this service carrying the profile row id and an
     * event string; establishing a VPN sends nothing. The intent round trip moves the fan-out into
     * onStartCommand.
     */
    private static class VpnCallbacks implements VpnServiceCallbacks {

		@Override
		public void OnVPNEstablished(int profileRowId) {
		}

		@Override
		public void OnVPNDisconnected(int profileRowId) {
			sendServiceCommand(profileRowId, "VpnDisconnected");
		}

		@Override
		public void OnVPNError(int errCode, int profileRowId) {
			sendServiceCommand(profileRowId, "VpnError");
		}

		@Override
		public void onVPNInvalidCookie(int profileRowId) {
			invalidateCookies(profileRowId);
			sendServiceCommand(profileRowId, "VpnBadCookies");
		}
		
		/**
		 * Gateway cookies can be invalidated only when the profile data loads; otherwise only a
		 * log line is written, and the caller still sends its event.
		 */
		private void invalidateCookies(int profileRowId) {
			
			ProfileData profileData = getProfileData(profileRowId);
			
			if(profileData != null)
	        {
	            // Released in finally so an exception from invalidateAGCookies does not leave the
	            // database obtained.
	            ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(mContext);

                try {
                    profileData.invalidateAGCookies(db);
                }
                finally {

                    ProfileDatabase.releaseProfileDatabase(db);
                }

			}
			else
			{
				    Log.d(TAG, "PNAgentCore:onVPNSessionTimeout Profile not known yet, profileId=" + profileRowId);
			}
		}

		@Override
		public void onVPNSessionTimeout(int profileRowId){
			invalidateCookies(profileRowId);
			sendServiceCommand(profileRowId, "VpnTimeout");
		}
		
        private ProfileData getProfileData(int profileId)
        {
        	
        	ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(mContext); 
        	ProfileData profileData = null;
        	try {
                // An InvalidProfileException is printed and null is returned, which
                // invalidateCookies treats as a profile not known yet.
                profileData = InMemoryProfileDataHandler.getProfile(mContext, db, profileId);
                    
            } catch (InvalidProfileException e) {
                e.printStackTrace();
            }
            finally { 
            	ProfileDatabase.releaseProfileDatabase(db);
            }
            
        	return profileData;
        }
		
		/**
		 * Sent only while mContext is set, that is between onCreate and onDestroy of the service.
		 */
		private void sendServiceCommand(int profileRowId, String msg) {
			if(mContext != null) {
				Intent svc = new Intent();
				svc.setClass(mContext, ManagedAppHelperService.class);
				svc.setAction(COMMAND_VPN_EVENT);
				svc.putExtra(EXTRA_EVENT, msg);
				svc.putExtra(EXTRA_PROFILEID, profileRowId);

				mContext.startService(svc);
			}			
		}
    }
    
    /**
     * Starts a fixed-named component in each allowed package with the event string as its action;
     * e.g. a VpnTimeout for profile 3 reaches every tunneled app of profile 3. The first list
     * entry is removed because getVpnAllowedApps always puts a fixed package there.
     */
    private void broadcastVpnEvent(int profileRowId, String action) {
    	ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(this);
    	ArrayList<String> pkgList = getVpnAllowedApps(profileRowId, db);
    	
    	// Don't need to broadcast the event to this application - which by construction is 'always
    	// first in the list'.
    	pkgList.remove(0);
    	
    	// iterate over the packages, sending out the service command so that the services
    	// get it.
    	Iterator<String> it = pkgList.iterator();
    	while(it.hasNext()) {
    		String thisPkg = it.next();
    		Intent svc = new Intent();
            String className = "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager";
    		svc.setClassName(thisPkg, className);
    		
    		svc.setAction(action);
    		
    		this.startService(svc);
    	}
    	
    	ProfileDatabase.releaseProfileDatabase(db);
    }
    
    public class LocalBinder extends Binder {
    	/**
    	 * Returns the enclosing service instance to whoever holds this binder.
    	 */
    	ManagedAppHelperService getService()
    	{
    		// return this instantiated service to the caller now bound
    		return ManagedAppHelperService.this;
    	}
    }

}
