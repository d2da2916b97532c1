/*
 * Runs the upgrade install of an APK whose path, package name, display name and icon arrive as
 * intent extras, then reports the outcome in a dialog. A shared-preference flag from
 * PackageBroadcast gates launching: onCreate starts the installer only while the flag is true and
 * then writes false, and onActivityResult writes true again whatever the result. Success hands the
 * package to InstallerUtil, while cancellation and failure run handleMAMInstallerEntry, which
 * deletes the downloaded files and the installer row and notifies PNAgentBackplane. The static
 * InstallerDialog reads the static name and icon that onCreate stored, and its OK button finishes
 * the activity.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.VersionSpecific.ICSLaunchHelper;
import com.pelvaro.client.deliveryservices.mam.broadcast.PackageBroadcast;
import com.pelvaro.client.deliveryservices.mam.utils.FileUtils;
import com.pelvaro.client.deliveryservices.mam.utils.InstallerUtil;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.File;

public class MAMUpgrade extends Activity
{
  /**
   * Static so that the static InstallerDialog can read them; they keep the values from the most
   * recent onCreate that had an APK path.
   */
  private static String mAppName = new String();
  private static Bitmap mAppIcon;
  private String m_pkgName = new String();
  private String strapkfilepath;
  private static String TAG = "Upgrade";
  public static final String BUNDLE_APKFILEPATH = "apkFile";
  public static final String BUNDLE_PKGNAME = "pkgname";
  public static final String BUNDLE_APPNAME = "appName";
  public static final String BUNDLE_ICON = "icon";
  private ProfileDatabase mDb;
  private SharedPreferences sharedPref;

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.tablet_cr_mam_logon);
    // Obtained here and released in onDestroy; handleMAMInstallerEntry relies on this handle being
    // open.
    mDb = ProfileDatabase.obtainProfileDatabase(this);
    Bundle localBundle = getIntent().getExtras();
    strapkfilepath = localBundle.getString(BUNDLE_APKFILEPATH);

    // Without an APK path nothing else is read or launched, and the activity finishes at once.
    if(strapkfilepath != null) {
    	
    	File fileapk = new File(strapkfilepath);
    	
    	m_pkgName = localBundle.getString(BUNDLE_PKGNAME);
    	mAppIcon = (Bitmap)localBundle.getParcelable(BUNDLE_ICON);
    	mAppName = localBundle.getString(BUNDLE_APPNAME);
    	sharedPref = getSharedPreferences(PackageBroadcast.SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
    	
    	// Start the upgrade installation only if its not existing previously.
    	if(fileapk.exists() && sharedPref.getBoolean(PackageBroadcast.BROADCAST_PACKAGE_UPGRADEINSTALLER, true)) {
    		// A missing flag reads as true, so the first request launches. Writing false right
    		// after the launch keeps a later onCreate from starting a second installer until
    		// onActivityResult resets the flag; commit writes it synchronously.
    		ICSLaunchHelper.launchUpgradeInstaller(this, fileapk, m_pkgName);
    		SharedPreferences.Editor shareEditor = sharedPref.edit();
    		// Save KEY (Installer Request status) back to shared preferences.
    		shareEditor.putBoolean(PackageBroadcast.BROADCAST_PACKAGE_UPGRADEINSTALLER, false);
    		shareEditor.commit();
    	}
    	else {
    		// Reached both when the file is missing and when the flag is still false from an
    		// earlier launch, though the log names only the missing file.
    		Log.e(TAG, "APk File Not found");
    		finish();
    	}
    } else {
    	Log.e(TAG, "APk File path null");
    	finish();
    }
    
  }

  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
	  // Resetting the flag before the result codes are checked means every result, including an
	  // unexpected request code, allows the next upgrade to launch.
	  SharedPreferences.Editor shareEditor = sharedPref.edit();
	  // Save KEY (Installer Request status) back to shared preferences.
	  shareEditor.putBoolean(PackageBroadcast.BROADCAST_PACKAGE_UPGRADEINSTALLER, true);
	  shareEditor.commit();
	  
	  // Only request code 1004 is handled; any other code just finishes the activity without a
	  // dialog.
	  if(paramInt1 == 1004) {
		  if(paramInt2 == RESULT_OK){
			  Log.d("Upgrade onActivityResult", "Install Successful");
			  // Unlike the other outcomes, success does not call handleMAMInstallerEntry, so the
			  // installer row and files are left to InstallerUtil.
			  InstallerUtil.AppUpdateOnInstallSucess(m_pkgName, this, false);
			  // Show dialog message
			  InstallerDialog(this, getResources().getString(com.pelvaro.Receiver.R.string.mam_install_success));
		  }
		  else if(paramInt2 == RESULT_CANCELED) {
			  Log.d("Upgrade onActivityResult", "Install cancelled");
			  handleMAMInstallerEntry();
			  InstallerDialog(this, getResources().getString(com.pelvaro.Receiver.R.string.mam_install_cancelled));
		  }
      else if(paramInt2 == RESULT_FIRST_USER) {
        Log.d("Upgrade onActivityResult", "Install failed -user defined");
        handleMAMInstallerEntry();
				InstallerDialog(this, getResources().getString(com.pelvaro.Receiver.R.string.mam_install_failed));
		  } else {
			  // Any result code other than RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER gets
			  // the same cleanup and failure message as RESULT_FIRST_USER.
			  Log.d("Upgrade onActivityResult", "Install Failed");
			  handleMAMInstallerEntry();
			  InstallerDialog(this, getResources().getString(com.pelvaro.Receiver.R.string.mam_install_failed));
		  }
	  }
	  else {
		  Log.e(TAG, "Request Code not found");
		  finish();
	  }
  }
  
  /**
   * Builds a non-cancelable alert titled with the stored app name, using the stored bitmap as its
   * icon or the app's own icon drawable when no bitmap was passed. The only way out is OK, which
   * dismisses the dialog and finishes the given activity.
   */
  public static void InstallerDialog (final Activity activity, String strMsg) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    if(MAMUpgrade.mAppIcon == null)
	        builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
	      else
	        builder.setIcon(new BitmapDrawable(activity.getResources(), MAMUpgrade.mAppIcon));
	      		builder.setTitle(MAMUpgrade.mAppName);

	    builder.setMessage(strMsg)
	    .setCancelable(false)
	    .setPositiveButton(activity.getResources().getString(R.string.strOk), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int id) {
	        dialog.dismiss();
	        activity.finish();
	      }

	    })
	      .create();
	    builder.show();
	  }
  
  /**
   * Reads the temp-file and APK paths from the first installer row for m_pkgName and deletes both
   * files. The row deletion and the backplane failure report run even when the cursor is null or
   * has no rows.
   */
  public void handleMAMInstallerEntry() {
	  
	  //Deletes all the temp files and apk files downloaded
	  Cursor installerCursor =  mDb.getMAMInstallerCursor(m_pkgName);
	  
	  if(installerCursor != null) {
		  if(installerCursor.moveToFirst()) {
			   String strTemp = installerCursor.getString(installerCursor.getColumnIndex("mamTmpFilePath"));
			   String strapkName = installerCursor.getString(installerCursor.getColumnIndex("mamapkPath"));
			   //Delete the temp and apk files
			   FileUtils.deleteFiles(strTemp, strapkName);
		  }
		  installerCursor.close();
	  }
	  
	  mDb.deleteAppMAMInstallerEntry(m_pkgName);
	  
	  PNAgentBackplane.getInstance().packageInstallFailure();
  }
  
  @Override	
  protected void onDestroy() {
	  // Pairs with the obtainProfileDatabase call in onCreate.
	  ProfileDatabase.releaseProfileDatabase(mDb);
	  super.onDestroy();
  }
}
