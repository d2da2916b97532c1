/*
 * Mutable state for one authentication run, shared by the activity, its worker thread and the UI
 * handler. The constructor stores the request flags taken from the launch intent.
 * initializeUIComponents then fills in the app's name, icon, URL and ids from the profile
 * database. Later steps write results such as authInfo, policiesXML and bAuthenticated, which the
 * activity persists and returns to its caller.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvaro.client.authmanager.storefront.ManagedAppArgs;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class AuthenticateToStoreParams 
{
	String appName;
	String resourceId;
	Bitmap appIcon;
	String appUrl;
	String appDir;
	String appApk;
	String pkgId;
	String pkgName;
	IAuthHandler authHandler; 
	AuthInfo authInfo;
	boolean bUpgrade;
	boolean bForce;
	boolean bGetResources;
	boolean bGetPolicies;
	boolean bAuthenticated;
	boolean bGetDataSAMLToken;
	boolean bGetSTATicket;
	boolean bDeviceCheck;
	boolean bVPN;
	boolean bGotResources;
	int iAttempts;
	int iAttemptsAllowed = 1;
	byte[] appBuffer;
	String policiesXML;
	/**
	 * Both start as Unknown in the constructor and are compared with authInfo's final states to
	 * decide what to persist.
	 */
	DeviceAndAppStateResult.DeviceState startingDeviceState;
	DeviceAndAppStateResult.AppState startingAppState;
	// subscription transaction
	int subscribeProfileId;
	ManagedAppArgs managedAppArgs;
	Context context;
	int profileId;
	
	/**
	 * getState becomes bDeviceCheck; id may be -1 when only a subscription was requested.
	 */
	public AuthenticateToStoreParams(Context context, IAuthHandler authHandler,boolean force,boolean resources,boolean getPolicies,boolean upgrade,boolean token, boolean ticket,boolean getState, int attempts,String packageName,boolean vpn, int id)
	{
		this.authInfo = new AuthInfo();
		this.managedAppArgs = new ManagedAppArgs();
		this.iAttemptsAllowed = 1;
		
		this.authHandler = authHandler;
		this.bForce = force;
		this.bGetResources = resources;
		this.bGetPolicies = getPolicies;
		this.bUpgrade = upgrade;
		this.bGetDataSAMLToken = token;
		this.bGetSTATicket = ticket;
		this.bDeviceCheck = getState;
		this.iAttempts = attempts;
		this.pkgName = packageName;
		bAuthenticated = false;
		this.startingDeviceState = DeviceAndAppStateResult.DeviceState.Unknown;
		this.startingAppState = DeviceAndAppStateResult.AppState.Unknown;
		this.bVPN = vpn;
		this.context = context;
		this.profileId = id;
	}
	

	/**
	 * Reads only the first matching package row; if there is none, the app fields stay null.
	 */
	public void initializeUIComponents(Context context, ProfileDatabase db) 
	{
		Cursor cursor = db.getMAMPackageCursor(pkgName, profileId);
		if (cursor.moveToFirst()) {
			appName = cursor.getString(cursor.getColumnIndex("fname"));
			byte[] icon = cursor.getBlob(cursor.getColumnIndex("icon"));
			appUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
			pkgId = cursor.getString(cursor.getColumnIndex("packageID"));
			resourceId = cursor.getString(cursor.getColumnIndex("dsResourceId"));
			if (icon!=null) {
				appIcon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
			}
			// For an upgrade, the installer row for the package is updated when one exists and
			// inserted otherwise, passing 1 and the same metadata.
			if (this.bUpgrade == true) {
				Cursor cursor2 = db.getMAMInstallerCursor(pkgName);
				if ((cursor2 != null) && ( cursor2.getCount() > 0)) {
					db.updateMAMInstallerPackage(pkgName, pkgId, profileId, 1, resourceId, appName, icon, appUrl);
				} else {
					db.insertMAMInstallerPackage(pkgName, pkgId,profileId, 1, resourceId, appName, icon, appUrl);
				}
			}

			// getDir creates the directory if needed, named after the package: a package "a.b"
			// gives the directory "MAM_a.b".
			appDir = context.getDir("MAM_"+pkgName,Context.MODE_WORLD_READABLE).getPath();	
			cursor.close();
		}		
	}	

	
}
