/*
 * Static wrappers around framework calls from the Honeycomb API level, covering the action bar,
 * view layers, system UI, WebView, download requests, the memory class and the encryption status.
 * None keep state; each forwards to the object it is given. The @TargetApi annotation only
 * silences lint, so callers must check the running API level themselves.
 */
package com.pelvaro.client.VersionSpecific;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombHelper
{
    public static void invalidateOptionsMenu(Activity activity)
    {
        activity.invalidateOptionsMenu();
    }
    
    /**
     * Returns 0 while the bar is hidden, so callers can subtract the result from layout space
     * directly. The activity must have an action bar, since getActionBar's result is used without
     * a check, as in setDisplayHomeAsUpEnabled.
     */
    public static int getActionBarHeight(Activity activity)
    {
        ActionBar ab = activity.getActionBar();
        return ab.isShowing() ? ab.getHeight() : 0;
    }

    public static void setDisplayHomeAsUpEnabled(Activity activity, boolean bEnabled)
    {
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(bEnabled);
    }

    public static void disableHardwareAccelerationForView(View v)
    {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public static void setEnableSmoothTransition(WebSettings settings)
    {
        settings.setEnableSmoothTransition(true);
    }
    
    public static void enableHardwareAccelerationForView(View v)
    {
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    public static void setShowAsAction(MenuItem item, int actionEnum)
    {
        item.setShowAsAction(actionEnum);
    }
    
    /**
     * Changes the flags only when none are set, so a system UI state chosen elsewhere is left as
     * it is.
     */
    public static void enterLightsOutMode(View v)
    {
        int ui = v.getSystemUiVisibility();
        if ( ui == View.SYSTEM_UI_FLAG_VISIBLE)
        {
           v.setSystemUiVisibility(0x00000001);// low profile
        }
    }

    /**
     * true calls onPause and false calls onResume, so one flag can follow the host's lifecycle.
     */
    public static void pauseWebView(WebView webView, boolean isPause)
    {
        if (isPause)
        {
            webView.onPause();
        }
        else
        {
            webView.onResume();
        }
    }
	
    public static void setDisplayZoomControls(WebSettings settings, boolean b)
    {
        settings.setDisplayZoomControls(b);
    }
    
    public static void allowScanningByMediaScanner(DownloadManager.Request request) 
    {
    	request.allowScanningByMediaScanner();
    }
    
    public static void setNotificationVisibility(DownloadManager.Request request, int visibility)
    {
    	request.setNotificationVisibility(visibility);
    }
    

    /**
     * Does nothing when the activity has no action bar; setDisplayShowTitleEnabled behaves the
     * same.
     */
    public static void setActionBarTitle(Activity activity, String title)
    {
        ActionBar ab = activity.getActionBar();
        if (ab != null)
        {
            ab.setTitle(title);
        }
    }
    
    public static void setDisplayShowTitleEnabled(Activity activity, boolean bShowTitle)
    {
        ActionBar actionBar = activity.getActionBar();
        if(actionBar != null ) {
            actionBar.setDisplayShowTitleEnabled(bShowTitle);
        }
    }
    
    public static int getLargeMemoryClass(ActivityManager am)
    {
        return am.getLargeMemoryClass();
    }

    /**
     * True only for ENCRYPTION_STATUS_ACTIVE; any other status, such as inactive or unsupported,
     * returns false.
     */
    public static final boolean isEncryptionEnabled(Context context)
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return (android.app.admin.DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE == dpm.getStorageEncryptionStatus());
    }

    /**
     * Callback for search query text changes; nothing in this class calls it.
     */
    public interface SearchViewQueryTextChangeCallback
    {
        void onQueryTextChanged(String newText);
    }
}
