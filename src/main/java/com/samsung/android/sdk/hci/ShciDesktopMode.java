/*
 * Wraps the vendor desktop-mode manager for ShciManager. The constructor decides support once: the
 * platform SDK must be 24 or higher and the "desktopmode" system service must be obtainable, and
 * that result is what isSupported reports. State queries return false when the service is missing
 * or the vendor call throws. Listeners are adapted into vendor callbacks and kept in a static map
 * keyed by the listener's toString(), so unregistering needs a listener with the same string form
 * as the registered one.
 */
package com.samsung.android.sdk.hci;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.samsung.android.desktopmode.SemDesktopModeManager;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.util.HashMap;

final class ShciDesktopMode
{
    protected Context mContext = null;
    private boolean isDesktopModeFeature = true;
    private SemDesktopModeManager sdmm = null;
    /**
     * Static, so registrations are shared by every instance of this class; each key maps to one
     * vendor callback, and registering under an existing key replaces the stored callback.
     */
    private static HashMap<String, SemDesktopModeManager.EventListener> mRegisteredCallbacks = new HashMap<String, SemDesktopModeManager.EventListener>();

    /**
     * Every branch sets isDesktopModeFeature, so the field's initial true never survives
     * construction; mContext stays null below SDK 24.
     */
    protected ShciDesktopMode(Context context)
    {
        if (Build.VERSION.SDK_INT >= 24) {
            String SdkVersion = "";
            mContext = context;
            sdmm = (SemDesktopModeManager)mContext.getSystemService("desktopmode");
            if (sdmm != null) {
                isDesktopModeFeature = true;
                 SdkVersion = "hci:ShciDesktopMode Support this feature on OS SDK ver : "+ Build.VERSION.SDK_INT+" with "+SsdkVendorCheck.getSemInt();
            } else {
                isDesktopModeFeature = false;
                SdkVersion = "hci:ShciDesktopMode Does not support this feature. No SDK";
            }
            Log.d(Shci.DEBUG_TAG, SdkVersion);
        } else {
            isDesktopModeFeature = false;
            Log.d(Shci.DEBUG_TAG, "hci:ShciDesktopMode Does not support this feature on " +Build.VERSION.SDK_INT);
        }
    }

    protected boolean isSupported() {
        return isDesktopModeFeature;
    }

    /**
     * The vendor query is static, but sdmm being non-null is the gate; when the call throws, the
     * stack trace is printed and the result stays false.
     */
    protected boolean isDesktopMode() {
        boolean isDesktopModeResult = false;
        try {
            if (sdmm != null) {
                isDesktopModeResult = SemDesktopModeManager.isDesktopMode();
            }
            else {
                isDesktopModeResult = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Log.d(Shci.DEBUG_TAG, "hci:isDesktopMode "+isDesktopModeResult);
        return isDesktopModeResult;
    }

    /**
     * Same gate and fallback as isDesktopMode: false without the service or on any exception.
     */
    protected boolean isDesktopDockConnected() {
        boolean isDesktopDockConnectedResult = false;
        try {
            if (sdmm != null) {
                isDesktopDockConnectedResult = SemDesktopModeManager.isDesktopDockConnected();
            }
            else {
                isDesktopDockConnectedResult = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Log.d(Shci.DEBUG_TAG, "hci:isDesktopDockConnected "+isDesktopDockConnectedResult);
        return isDesktopDockConnectedResult;
    }

    /**
     * A null listener or a missing service makes this return without doing anything. The anonymous
     * callback forwards both dock-connection and mode changes unchanged to the caller's listener.
     */
    protected void registerListener(final ShciManager.EventListener listener) {
        if (listener != null && sdmm != null) {
            SemDesktopModeManager.EventListener serviceCallback = new SemDesktopModeManager.EventListener() {
                @Override
                public void onDesktopDockConnectionChanged(boolean connected) {
                    listener.onDesktopDockConnectionChanged(connected);
                }

                @Override
                public void onDesktopModeChanged(boolean enabled) {
                    listener.onDesktopModeChanged(enabled);
                }
            };
            SemDesktopModeManager.registerListener(serviceCallback);
            mRegisteredCallbacks.put(listener.toString(), serviceCallback);
            Log.d(Shci.DEBUG_TAG, "hci:registerListener listener"+listener.toString());
        }
    }

    protected void unregisterListener(final ShciManager.EventListener listener) {
        if (listener != null && sdmm != null) {
            // The lookup uses toString(), so a listener that was never registered, or whose string
            // form differs, finds nothing and the call does nothing.
            SemDesktopModeManager.EventListener serviceCallback = mRegisteredCallbacks.get(listener.toString());
            if (serviceCallback != null)
            {
                SemDesktopModeManager.unregisterListener(serviceCallback);
                mRegisteredCallbacks.remove(listener.toString());
                Log.d(Shci.DEBUG_TAG, "hci:unregisterListener listener"+listener.toString());
            }
        }
    }
}
