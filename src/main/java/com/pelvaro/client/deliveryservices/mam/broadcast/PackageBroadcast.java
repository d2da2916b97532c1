/*
 * Handles package install, replace and removal broadcasts. On platform versions below 14, an
 * install or replace finishes a pending silent install through InstallerUtil. A removal walks the
 * removed-package cursor from ProfileDatabase, deletes the matching MAM app, records the removal
 * in shared preferences, notifies PNAgentBackplane when a silent uninstall was pending, and takes
 * the app off the VPN's allowed list. The VPN service is stopped when the connected profile has no
 * tunneled app left.
 */
package com.pelvaro.client.deliveryservices.mam.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.pelvaro.client.deliveryservices.mam.utils.InstallerUtil;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageBroadcast extends BroadcastReceiver
{
    /**
     * These keys are public so other code can use the same shared preferences file and flags.
     */
    public static String SHARED_PREF_PACKAGEBROADCAST = "PACKAGE_BROADCAST";
    public static String BROADCAST_PACKAGE_ADDED = "PACKAGE_ADDED";
    public static String BROADCAST_PACKAGE_REMOVED = "PACKAGE_REMOVED";
    public static String BROADCAST_PACKAGE_INSTALLER = "PACKAGE_INSTALLER";
    public static String BROADCAST_PACKAGE_UPGRADEINSTALLER = "PACKAGE_UPGRADE";
    public static String BROADCAST_PACKAGE_UNINSTALLER = "PACKAGE_UNINSTALLER";
    public static String BROADCAST_PACKAGES_LIST = "PACKAGES_LIST";
    public static String BROADCAST_TOREMOVE_PKGNAME = "PACKAGE_NAME_TOREMOVE";
    public static String BROADCAST_TOREMOVE_PROFILEID = "PROFILEID_NAME_TOREMOVE";

    /**
     * These literals match Android's standard package broadcast actions and the replacing extra.
     */
    private String strPackageAdded = "android.intent.action.PACKAGE_ADDED";
    private String strPackageRemoved = "android.intent.action.PACKAGE_REMOVED";
    private String strPackageReplaced = "android.intent.action.PACKAGE_REPLACED";
    private String strExtraReplacing = "android.intent.extra.REPLACING";
    private String TAG = "PackageBroadcast";


    @Override
    public void onReceive(Context cntxt, Intent pkgIntent)
    {
        Log.d(TAG, "onReceive");
        // Check whether a package addition/removal is being done as part of an upgrade.
        // Plain additions/removals during an upgrade are skipped.
        boolean isPackageModifiedViaUpgrade = pkgIntent.getBooleanExtra(strExtraReplacing, false);

        // An add that is part of an upgrade is skipped, but PACKAGE_REPLACED is always handled.
        if ((strPackageAdded.equals(pkgIntent.getAction()) && !isPackageModifiedViaUpgrade)
                || strPackageReplaced.equals(pkgIntent.getAction()))
        {
            // On API 14 and above an add or replace does nothing here.
            if (Build.VERSION.SDK_INT < 14)
            {
                Log.d(TAG, "Intent Received : " + pkgIntent.toString());
                SharedPreferences sharedPref =  cntxt.getSharedPreferences(SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
                // The install step runs only when something has set the silent-installer flag in
                // the shared preferences file.
                boolean isSilentInstaller = sharedPref.getBoolean(BROADCAST_PACKAGE_INSTALLER, false);
                if (isSilentInstaller)
                {
                    // App installation
                    String pkgNamefromIntent = pkgIntent.getData().toString().substring(8).trim();
                    // The package name comes from the intent data with its first eight characters
                    // removed, the length of the package scheme prefix.
                    InstallerUtil.AppUpdateOnInstallSucess(pkgNamefromIntent, cntxt, false);
                    return;
                }
            }
        }else if (strPackageRemoved.equals(pkgIntent.getAction()) && !isPackageModifiedViaUpgrade)
        {
            // App Removed
           ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(cntxt);
           // Rows carry appPackageName, policies and profileID columns, read by name below.
           Cursor pkgRemovedCursor = db.getPackageRemovedCursor();
           boolean checkIfNetworkisTunneled = false;
           boolean removeTunneledApp = false;
           // Counts tunneled apps in the VPN's connected profile, including the removed one, which
           // is subtracted later.
           int appsInVpnConnectedProfile = 0;
           
           // -1 marks "none": no VPN profile, no profile for the current row, no profile found for
           // the removed app.
           int profileIDVPN = -1;
           int appProfileID = -1;
           int removeAppProfileId = -1;
           // Check if VPN Connection is Active
           
           if( VpnServiceMessenger.instance().isConnected()) 
           {
               checkIfNetworkisTunneled = true;
               // The profile ID is recorded only when the VPN is connected; otherwise tunneling
               // checks are skipped.
               profileIDVPN = VpnServiceMessenger.instance().profileConnected();
           }
           
           if( (pkgRemovedCursor != null) && (pkgRemovedCursor.getCount() > 0)) 
           {
              if(pkgRemovedCursor.moveToFirst()) 
              {
                  while ( !pkgRemovedCursor .isAfterLast())
                  {
                      String pkgName = pkgRemovedCursor.getString(pkgRemovedCursor.getColumnIndex("appPackageName"));
                      if( checkIfNetworkisTunneled ) 
                      {
                          // A row counts as tunneled when its policies text contains
                          // NetworkAccessTunneled.
                          removeTunneledApp = pkgRemovedCursor.getString(pkgRemovedCursor.getColumnIndex("policies")).contains("NetworkAccessTunneled") ? true : false;
                          if( removeTunneledApp) 
                          {
                              appProfileID = pkgRemovedCursor.getInt(pkgRemovedCursor.getColumnIndex("profileID"));
                              if( appProfileID == profileIDVPN ) 
                              {
                                  appsInVpnConnectedProfile++;
                              }
                          }
                      }
                      // Every row is compared with the package in the intent, so the count above
                      // covers all tunneled rows and not just those before the match.
                      if ( (pkgName != null) && 
                           (pkgIntent.getData().toString().substring(8).trim()).equals(pkgName.trim()))
                      {
                          Log.d(TAG, "Package Removed " + pkgName);
                          // Remove from MAM Packages Database

                          db.removeMAMApp(pkgName);

                          // Set Package Removed to True

                          SharedPreferences sharedPref =  cntxt.getSharedPreferences(SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
                          SharedPreferences.Editor shareEditor = sharedPref.edit();
                          // commit writes synchronously, so the removed flag is saved before the
                          // steps below.
                          shareEditor.putBoolean(BROADCAST_PACKAGE_REMOVED, true);
                          shareEditor.commit();

                          boolean isSilentUnInstaller = sharedPref.getBoolean(BROADCAST_PACKAGE_UNINSTALLER, false);
                          // The silent-uninstall flag is cleared after use, so a later removal is
                          // not taken for a silent one.
                          if (isSilentUnInstaller)
                          {
                              PNAgentBackplane.getInstance().packageRemoved();
                              SharedPreferences.Editor editor = sharedPref.edit();
                              editor.putBoolean(BROADCAST_PACKAGE_UNINSTALLER, false);
                              editor.commit();
                          }
                          if ( removeTunneledApp ) 
                          {
                              // The removed app's profile is kept for the stop-VPN check after the
                              // loop.
                              removeAppProfileId = appProfileID;
                              if( appProfileID == profileIDVPN ) 
                              {
                                  // Example: a connected profile with two tunneled apps counts 2,
                                  // then drops to 1 here, so the VPN keeps running.
                                  appsInVpnConnectedProfile -= 1;  
                                  ArrayList<String> appsList = new ArrayList<String>(Arrays.asList(pkgName.trim()));
                                  VpnServiceMessenger.instance().removeAppsFromAllowedList(appsList);
                              }
                          }
                      }

                      // The per-row values are reset so one row's profile and tunneled state do
                      // not carry over to the next row.
                      pkgRemovedCursor.moveToNext();
                      appProfileID = -1;
                      removeTunneledApp = false;
                  }
              }
           }
           if( pkgRemovedCursor != null ) 
           {
               // The cursor is closed and the database released before the VPN may be stopped.
               pkgRemovedCursor.close();
           }
           ProfileDatabase.releaseProfileDatabase(db);
           // Stop VPN Service if all apps are removed from the profile which is connected 
           if ( ( appsInVpnConnectedProfile == 0 ) && 
                 checkIfNetworkisTunneled && 
                 (removeAppProfileId == profileIDVPN )) 
           {
               // Reached only when the VPN was connected, the removed app belonged to the
               // connected profile, and no tunneled app is left in it; a single tunneled app
               // counts 1, drops to 0, and stops the VPN.
               VpnServiceMessenger.instance().stopVPNService();
           }
       }
    }
}
