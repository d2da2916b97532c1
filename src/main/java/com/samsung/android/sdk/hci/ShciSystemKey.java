/*
 * Wraps the vendor window manager so that an app component can request meta key events. Support is
 * fixed in the constructor: it needs SDK 24 or higher and a non-null SemWindowManager instance,
 * and isSupported reports the result.
 */
package com.samsung.android.sdk.hci;

import android.content.ComponentName;
import android.os.Build;
import android.util.Log;

import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.view.SemWindowManager;

final class ShciSystemKey
{
    private boolean isSystemKeyFeature = true;
    private SemWindowManager swm = null;

    protected ShciSystemKey() {
        // Below SDK 24 the window manager is never fetched, so swm stays null and
        // setSystemKeyBypass does nothing.
        if (Build.VERSION.SDK_INT >= 24) {
            String SdkVersion = "";
            swm = SemWindowManager.getInstance();
            if (swm != null) {
                isSystemKeyFeature = true;
                SdkVersion = "hci:ShciSystemKey Support this feature on OS SDK ver : " + Build.VERSION.SDK_INT + " with " + SsdkVendorCheck.getSemInt();
            } else {
                isSystemKeyFeature = false;
                SdkVersion = "hci:ShciSystemKey Does not support this feature. No SDK";
            }
            Log.d(Shci.DEBUG_TAG, SdkVersion);
        } else {
            isSystemKeyFeature = false;
            Log.d(Shci.DEBUG_TAG, "hci:ShciSystemKey Does not support this feature on " +Build.VERSION.SDK_INT);
        }
    }

    protected boolean isSupported() {
        return isSystemKeyFeature;
    }

    /**
     * Forwards to requestMetaKeyEvent only when both the window manager and the component are
     * present; otherwise, or if the call throws, nothing changes and the caller gets no error.
     */
    protected void setSystemKeyBypass(ComponentName cn, boolean set) {
        try {
            if(this.swm != null) {
                if (cn != null) {
                    swm.requestMetaKeyEvent(cn, set);
                    Log.d(Shci.DEBUG_TAG, "hci:setSystemKeyBypass " + set + ", " + cn);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
