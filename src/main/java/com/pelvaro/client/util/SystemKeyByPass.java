/*
 * Turns system key bypass on or off for one component through the HCI manager, provided the
 * constructor found feature 1 enabled. enable and disable both go through toggleSystemKeyBypass.
 * When the feature is unavailable the manager is null and both calls do nothing. Failures of the
 * manager call are only printed.
 */
package com.pelvaro.client.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.samsung.android.sdk.hci.Shci;
import com.samsung.android.sdk.hci.ShciManager;

/**
 * Bypass the keys at system level, example Home, App-switch, Back etc.
 */

public class SystemKeyByPass {

    private static final String TAG = "SystemKeyByPass";

    private final ShciManager mShciManager;
    private final ComponentName mCn;

    public SystemKeyByPass(Shci shci, @NonNull ComponentName cn) {
        mCn = cn;
        // Feature 1: system key bypass.
        mShciManager = ((shci != null) && (SamsungHCI.isFeatureEnabled(shci, 1)))
                ? shci.getShciManager() : null;
    }

   /**
    * Enable method.
    */
   public void enable()   {
       toggleSystemKeyBypass(true);
   }


   /**
    * Disable method.
    */
   public void disable() {
       toggleSystemKeyBypass(false);
   }

   /**
    * Each call sends the request again for the stored component, and no on/off state is kept here.
    */
   private void toggleSystemKeyBypass(boolean turnOn) {
       if (mShciManager != null) {
           try {
               mShciManager.setSystemKeyBypass(mCn, turnOn);
           } catch (IllegalStateException ex) {
               ex.printStackTrace();
           } catch (IllegalArgumentException ex) {
               ex.printStackTrace();
           } catch (PackageManager.NameNotFoundException ex) {
               ex.printStackTrace();
           }
       }
   }
}
