/*
 * Builds a view intent of type application/x-ica that carries a downloaded ICA file and starts
 * whatever activity handles it from the calling activity. Launch settings come from one source,
 * tried in order: the stored application row when the published app's row id is not -1, then a
 * stored profile id, then a profile created from the server URI. If none of these is available,
 * only the published app's mobile-friendly flag is added. The profile database is obtained before
 * each stored lookup and released after it.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.DatabaseBackedProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.FlattenedProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.LauncherProfileProxyFactory;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyKeyValueArray;
import com.pelvaro.client.smartcard.SmartcardUtility;

public class EngineLauncher {
	
	/**
	 * Creates an intent with data from the PublishedApplication object 
	 * passed in and the given icaFile.  The data is stored in the intent as extras.
	 * 
	 * @param icaFile				icaFile
	 * @param pubApp				PublishedApplication object to retrieve data extracted from the downloaded icaFile
	 * @param pnAgentServer			String with the given pnAgentServer URI
	 * @param launchingActivity		Activity that is launching the engine
	 */
	public static void launchEngineForApplication(final String icaFile, 
			final PublishedApplication pubApp, String pnAgentServer, Activity launchingActivity) 
	{
		// Defaults that stay in place when the row lookup finds nothing.
		int unikeyInt 	   = 0;
		boolean isUnikey   = false;
		boolean isMobileFriendly = false;
        
		Intent engineIntent = new Intent(Intent.ACTION_VIEW);

        long row_id = pubApp.getRowId();

        int profile_id = -1;
        engineIntent.addCategory(Intent.CATEGORY_DEFAULT);
		engineIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		engineIntent.setType("application/x-ica");
		// FLAG_ACTIVITY_CLEAR_TOP means that if the handling activity is already running, the
		// activities above it are finished.
		engineIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // push in the ICA file that you obtained...
        engineIntent.putExtra("IntentKeyIcaFile", icaFile);
        if (SmartcardUtility.isBAIServiceInstalled(launchingActivity)) {
            // notify the engine that the BAI smartcard service is installed
            engineIntent.putExtra("ScServiceDetected", true);
        }

        // A row id of -1 means the app has no stored row, so settings must come from the fallbacks
        // below.
        if ( -1 != row_id) 
    	{
			ProfileDatabase pdb = ProfileDatabase.obtainProfileDatabase(launchingActivity);
	    	Cursor cursor = pdb.getApplicationCursor(row_id);
			if (cursor.moveToFirst()) 
	        {
	        	profile_id = cursor.getInt(cursor.getColumnIndex("ProfileId"));
	        		                	
	        	unikeyInt = cursor.getInt( cursor.getColumnIndex( "unikey" ) );
	            // Any nonzero column value counts as true; for example, 2 gives true and 0 gives
	            // false.
	            isMobileFriendly = cursor.getInt( cursor.getColumnIndex( "mobile" ) ) == 0 ? false : true;
	            isUnikey = ( unikeyInt == 0 )? false:true;
	            engineIntent.putExtra("MobileFriendly", isMobileFriendly);
	            engineIntent.putExtra("IntentKeyUnikey", isUnikey);
	            String app_name = cursor.getString( cursor.getColumnIndex("fName") );
	            engineIntent.putExtra( "AppName", app_name );
	            PNAgentUtil.setRunningAppName(app_name);
	            
	            byte [] icon = cursor.getBlob(cursor.getColumnIndex("icon"));
	            engineIntent.putExtra("AppIcon", icon);
	            
	            ProfileProxy appProxy = null;
	            try
	            {
	            	// Uses the profile id read from this row, not the published app's own profile
	            	// id.
	            	appProxy = new DatabaseBackedProfileProxy(profile_id, pdb);
	            }
	            catch (InvalidProfileException ex)
	            {
	            	// An invalid profile drops only the IntentKeyAppFlat extra, and the launch
	            	// still goes ahead.
	            	ex.printStackTrace();
	            	appProxy = null;
	            }
	            if (appProxy != null)
	            {
	            	String[] pgpKeyValArray = ProfileProxyKeyValueArray.getKeyValueStringArray(appProxy);
	            	engineIntent.putExtra("IntentKeyAppFlat", pgpKeyValArray);
	            }
	        }
			// The cursor is closed whether or not a row was found, and before the database is
			// released.
			cursor.close();
			if (pdb != null) {
				ProfileDatabase.releaseProfileDatabase(pdb);
			}
    	}
		else
		{
			// Second source: the published app's profile id, which is also -1 when it is absent.
			profile_id = pubApp.getProfileId();
			if (-1 != profile_id) {
				Log.e("onDownloadIcaFileAndLaunchEngineTaskSuccess", "No app rowid found " +
						"but we do have a profile row id");

		        ProfileDatabase pdb = ProfileDatabase.obtainProfileDatabase(launchingActivity);
		        
		        try {
					ProfileProxy profileProxy = new DatabaseBackedProfileProxy(profile_id, pdb);
					String[] pgpKeyValArray=ProfileProxyKeyValueArray.getKeyValueStringArray(profileProxy);
					// Uses the key profileFlat, not the IntentKeyAppFlat key used for row-backed
					// apps, so the receiver can tell which source was used.
					engineIntent.putExtra("profileFlat", pgpKeyValArray);
				} catch (InvalidProfileException e) {
					e.printStackTrace();
				}
		        if (pdb != null) {
					ProfileDatabase.releaseProfileDatabase(pdb);
				}
				
			} else if (null != pnAgentServer) {
				ProfileProxy pnAgentProxy = LauncherProfileProxyFactory.createProfileProxy(pnAgentServer);

		        // The factory may return null; then no proxyFlat extra is added, but the two flags
		        // below are still sent.
		        if(null != pnAgentProxy)
		        {
		        	FlattenedProfileProxy flatPNAgentProxy = new FlattenedProfileProxy(pnAgentProxy);         

		        	String[] pgpKeyValArray=ProfileProxyKeyValueArray.getKeyValueStringArray(flatPNAgentProxy);

		        	engineIntent.putExtra("proxyFlat", pgpKeyValArray);
		        }
				// Uses the key MobileFriendlyKey, not the MobileFriendly key used in the row
				// branch.
				engineIntent.putExtra("MobileFriendlyKey", pubApp.isMobileFriendly());
				engineIntent.putExtra("IntentKeyUnikey", pubApp.isUnikey());
			} else {
				// With no row, no profile and no server, unikey is not sent at all.
				engineIntent.putExtra("MobileFriendlyKey", pubApp.isMobileFriendly());
			}
		}

        // Runs after every branch, so a launch is attempted even when no settings extra was added.
        launchingActivity.startActivity(engineIntent);
	}
}
