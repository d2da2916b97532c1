/*
 * Finishes bookkeeping once a pending package has been installed. First it copies the package's
 * pending signature rows into the installed signatures and clears the pending rows. Then it scans
 * every installing row whose trimmed package name equals the requested one. For each match it
 * inserts or updates the APPMAM record and deletes the installer entry in one transaction. It then
 * refreshes policies, optionally announces the package, deletes the download files and sets the
 * broadcast flags in shared preferences. The method is static synchronized, so concurrent calls in
 * one process run one at a time.
 */
package com.pelvaro.client.deliveryservices.mam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.pelvaro.client.deliveryservices.mam.broadcast.PackageBroadcast;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.profilemanager.ProfileDatabase;

/**
 * This wrapper class is used for updating the MAM application install status.
 * The installer entries hold the apk path and tmp paths of a pending install;
 * after a successful install the app is recorded in the APPMAM table and the
 * installer entries and temporary files are cleaned up.
 */
public class InstallerUtil
{

    private static String TAG = "InstallerUtil";

    /**
     * This method is used for updating the install status on success
     * @param pkgRequestedForInstall - package waiting to be installed.
     * @param m_context
     * @param bSimulated - when true, no package-added broadcast is sent.
     */
    public static synchronized void AppUpdateOnInstallSucess(String pkgRequestedForInstall,
            Context m_context, boolean bSimulated)
    {
        SharedPreferences sharedPref;
        sharedPref = m_context.getSharedPreferences(PackageBroadcast.SHARED_PREF_PACKAGEBROADCAST,
                Context.MODE_PRIVATE);

        // Obtained here and given back through releaseProfileDatabase at the end.
        ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(m_context);
        Cursor cursor = db.getMAMCursorInstalling();
        Cursor cursorSignature = db.getSignaturesForApplication(pkgRequestedForInstall);
        
        // Installed signatures are cleared only when at least one pending row exists; each pending
        // row's SignatureHash and Signature columns are then copied one by one.
        if (cursorSignature.moveToFirst())
        {
            db.removeInstalledPackageSignatures(pkgRequestedForInstall);
            while (!cursorSignature.isAfterLast())
            {
                int hash = cursorSignature.getInt(cursorSignature.getColumnIndex("SignatureHash"));
                String hashString = cursorSignature.getString(cursorSignature.getColumnIndex("Signature"));
                db.insertInstalledPackageSignature(pkgRequestedForInstall, hash, hashString);
                cursorSignature.moveToNext();
            }
        }
        cursorSignature.close();
        // Pending signatures are removed whether or not any were copied.
        db.removePackageSignatures(pkgRequestedForInstall);

        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {

                String pkgName = cursor.getString(cursor.getColumnIndex("mampkgname"));
                // The stored name is trimmed before comparing, so "com.app " matches "com.app";
                // every matching row is processed, not just the first.
                if ((pkgName != null)
                        && (pkgRequestedForInstall.equals(pkgName.trim())))
                {

                    String strTemp = cursor.getString(cursor.getColumnIndex("mamTmpFilePath"));
                    String strapkName = cursor.getString(cursor.getColumnIndex("mamapkPath"));
                    String strpkgId = cursor.getString(cursor.getColumnIndex("mamPkgGUID"));
                    int profileId = cursor.getInt(cursor.getColumnIndex("mamprofileID"));

                    String strRsrcId = cursor.getString(cursor.getColumnIndex("dsResourceId"));
                    byte[] icon = cursor.getBlob(cursor.getColumnIndex("icon"));
                    String fname = cursor.getString(cursor.getColumnIndex("fname"));
                    String downloadUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
                    Log.d(TAG, "Package Installed : " + pkgName.trim());

                    Cursor cursorapp = db.getMAMPackageCursor(pkgName);
                    String pkgIdFromAppList = db.getApplicationPkgIdByMAMPackageName(pkgName,
                            profileId);
                    try
                    {
                        // The record write and the installer-entry delete are marked successful
                        // together, and the finally block ends the transaction even if a call
                        // throws.
                        db.beginTransaction();
                        if (cursorapp.getCount() > 0)
                        {
                            {
                                // An existing record is updated only when the app list gives a
                                // package id different from the installer row's, for example "A"
                                // stored and "B" listed updates to "B"; a null or equal id leaves
                                // it unchanged.
                                if (pkgIdFromAppList != null
                                        && !strpkgId.equals(pkgIdFromAppList))
                                {
                                    db.updateAppMamTable(pkgName.trim(), profileId,
                                            pkgIdFromAppList,strRsrcId,fname,icon,downloadUrl);
                                }
                            }
                        }
                        else
                            db.insertAppMAMTable(pkgName.trim(), profileId, strpkgId,strRsrcId,fname,icon,downloadUrl);
                        // Runs in both branches, so a finished install never stays pending.
                        db.deleteAppMAMInstallerEntry(pkgName);
                        db.setTransactionSuccessful();
                        
                    } finally
                    {
                        db.endTransaction();
                    }
                    cursorapp.close();
                    // Policies are refreshed after the transaction has ended, not inside it.
                    db.updateMAMAppPolicies(pkgName);
                    if (!bSimulated)
                    {
                        // Simulated installs skip the package-added notice.
                        PNAgentBackplane.getInstance().packageAdded();
                    }
                    // Download files are removed only after the database records are written.
                    FileUtils.deleteFiles(strTemp, strapkName);

                    SharedPreferences.Editor shareEditor = sharedPref.edit();
                    shareEditor.putBoolean(PackageBroadcast.BROADCAST_PACKAGE_ADDED, true);
                    shareEditor.putBoolean(PackageBroadcast.BROADCAST_PACKAGE_INSTALLER, false);

                    // commit writes synchronously; its boolean result is not checked.
                    shareEditor.commit();

                }

                // Advancing inside the loop keeps non-matching rows from stalling the scan.
                cursor.moveToNext();
            }
        }
        cursor.close();
        ProfileDatabase.releaseProfileDatabase(db);
    }
}
