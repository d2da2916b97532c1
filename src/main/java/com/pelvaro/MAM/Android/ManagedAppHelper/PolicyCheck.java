/*
 * Static, stateless device checks: Wi-Fi connection and SSID whitelist, storage encryption, PIN or
 * password lock, and root heuristics, plus a routine that wipes the app's private data. Checks
 * that depend on the API level return PolicyResult, where CAN_NOT_CHECK marks a null context or an
 * Android release too old for the check, while the other checks return booleans. wipeData and
 * delRecur together remove the contents of the app's data directory except its lib entry.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pelvaro.client.VersionSpecific.HoneycombHelper;
import com.pelvaro.client.VersionSpecific.JelleyBeanApi;

import java.io.File;
import java.util.Map;

public class PolicyCheck
{
  public static final String TAG = "PolicyCheck";

  /**
   * Three-valued so that a caller can tell a check that could not be made apart from a failed one.
   */
  public static enum PolicyResult
  {
    PASS, FAIL, CAN_NOT_CHECK;
  }

  /**
   * Returns false both for a null context and when no Wi-Fi NetworkInfo is available.
   */
  public static boolean isWifiConnected(Context context)
  {
    boolean rtrn = false;
    if (context != null)
    {
      ConnectivityManager connManager =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (mWifi != null)
          rtrn = mWifi.isConnected();
    }
    return rtrn;
  }

  public static PolicyResult isEncrypted(Context context)
  {
	  PolicyResult rtrn = PolicyResult.CAN_NOT_CHECK;

	if(context != null) {
		// Encryption status is queried only on Honeycomb or later; earlier releases stay
		// CAN_NOT_CHECK.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		  if(HoneycombHelper.isEncryptionEnabled(context))
			rtrn = PolicyResult.PASS;
		  else
			rtrn = PolicyResult.FAIL;
		}
		else
		{
			rtrn = PolicyResult.CAN_NOT_CHECK;
		}
	}
	return rtrn;
	}

  /**
   * Compares the current SSID with each entry by exact, case-sensitive equality and stops at the
   * first match; for the list {"Corp", "Guest"} and current SSID "Corp" the loop ends at the first
   * entry and returns true. A null SSID matches nothing.
   */
  public static boolean isOnAuthorizedInternalWifiNetwork(Context context, String[] authorizedWifiList)
  {
    boolean rtrn = false;
    WifiManager mainWifi =
      (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo currentWifi = mainWifi.getConnectionInfo();
    if(currentWifi != null)
    {
      String currentSsid = currentWifi.getSSID();
      for(String wifiSsid : authorizedWifiList)
      {
        if (wifiSsid.equals(currentSsid))
        {
          rtrn = true;
          break;
        }
      }
    }
    return rtrn;
  }


  /**
   * The pattern check runs first and wins: a device with a pattern lock gets FAIL even if
   * JelleyBeanApi also reports a PIN or password. Below Jelly Bean, or with a null context, the
   * result is CAN_NOT_CHECK.
   */
  public static PolicyResult isPinOrPassEnabled(Context context)
  {
    PolicyResult rtrn = PolicyResult.CAN_NOT_CHECK;

    if(context != null)
    {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
        if (isPatternEnabled(context))
        {
          rtrn = PolicyResult.FAIL;
        }else{
          if (JelleyBeanApi.isPinOrPasswordEnabled(context))
          {
            rtrn = PolicyResult.PASS;
          }else{
            rtrn = PolicyResult.FAIL;
          }
        }
      }
      else
      {
        rtrn = PolicyResult.CAN_NOT_CHECK;
      }
    }
    return rtrn;
  }

  public static boolean isPatternEnabled(Context context)
  {
    boolean rtrn = false;
    int isPatternSet = 0;
    try
    {
      // A missing setting throws SettingNotFoundException, which leaves isPatternSet at 0, so an
      // absent setting counts as no pattern; only the value 1 counts as enabled.
      isPatternSet = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCK_PATTERN_ENABLED);
    } catch(Settings.SettingNotFoundException e) { }

    if(isPatternSet == 1)
      rtrn = true;
    return rtrn;

  }
  /**
   * Reports root when any of three heuristics fires: test-keys in the build tags, the Superuser
   * APK under /system/app, or an su binary on PATH. All three checks run before the decision, so
   * each one costs time on every call.
   */
  public static boolean isRooted()
  {
    boolean debug = true;
    String rtrnstring = "";
    boolean buildTestFlag = isTestBuild();
    boolean superUserTestFlag = isSuperUserAppInstalled();
    boolean suInPathTestFlag = isSuInPath();

    if (debug)
    {
      if(buildTestFlag) rtrnstring += "BuildTag Test ----- > is rooted\n";
      else rtrnstring += "BuildTag Test ----- > is NOT rooted\n";
      if(superUserTestFlag) rtrnstring += "SuperUser Test ---- > is rooted\n";
      else rtrnstring += "SuperUser Test ---- > is NOT rooted\n";
      if(suInPathTestFlag) rtrnstring += "su In Path Test --- > is rooted\n";
      else rtrnstring += "su In Path Test --- > is NOT rooted\n";
    }
    if(buildTestFlag || superUserTestFlag || suInPathTestFlag) return true;
    return false;
  }

  private static boolean isTestBuild()
  {
    boolean rtrn = false;
    String buildTags = android.os.Build.TAGS;
    if(buildTags != null && buildTags.contains("test-keys"))
    rtrn = true;
    return rtrn;
  }

  private static boolean isSuperUserAppInstalled()
  {
    File f=new File("/system/app/Superuser.apk");
    return f.exists();
  }

  /**
   * Tests dir + "/su" for every PATH entry split on ':' and keeps scanning after a hit; for PATH
   * "/sbin:/system/bin" it checks /sbin/su and /system/bin/su.
   */
  private static boolean isSuInPath()
  {
    boolean rtrn = false;
    Map<String, String> env = System.getenv();
    if(env != null)
    {
      String path = env.get("PATH");
      if (path != null)
      {
        String s[] = path.split(":");
        for( String item : s)
        {
          String suPath = item + "/su";
          final File file = new File(suPath);
          if(file != null && file.exists())
          rtrn = true;
        }
      }
    }
    return rtrn;
  }

  /**
   * The cache directory's parent is the app's private data directory; each direct child except lib
   * is deleted recursively, and a failure is logged without stopping the loop.
   */
  protected static void wipeData(Context context)
  {
    File cacheRoot = context.getCacheDir();
    File appDir = new File(cacheRoot.getParent());
    if(appDir.exists())
    {
      String[] children = appDir.list();
      for(String s : children)
      {
        if(!s.equals("lib"))
        {
            if(!delRecur(new File(appDir, s)))
            {
              Log.e(TAG, "Failed to clear "+appDir.getPath()+File.separator+s);
            }
        }
      }
    }
  }

  /**
   * Returns false for a path that does not exist and the delete result for a file; for a directory
   * it returns true only when every child's recursive call does, so an empty directory yields
   * true.
   */
  public static boolean delRecur(File fileName)
  {
      final File[] children;
      boolean rtrn = false;

      if (fileName.exists())
      {
          if (fileName.isFile())
          {
              rtrn = fileName.delete();           
          }
          else if (fileName.isDirectory())
          {
              children = fileName.listFiles();
              rtrn = true;
              for(File itr : children)
              {
                  rtrn &= delRecur(itr);
              }
          }
      }
      return rtrn; 
  }

}
