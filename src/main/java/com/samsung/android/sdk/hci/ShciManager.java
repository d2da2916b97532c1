/*
 * Process-wide holder of the system-key and desktop-mode wrappers, exposed through a static
 * singleton that Shci.initialize creates. Its public methods check the static context and then
 * delegate: setSystemKeyBypass validates the component before passing it to ShciSystemKey, while
 * the desktop-mode queries and listener calls go to ShciDesktopMode. getInstance returns null
 * until createInstance has run.
 */
package com.samsung.android.sdk.hci;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ShciManager
{
    /**
     * Static and shared with every caller; createInstance overwrites it on each call, while the
     * wrapper objects are built only once, from the first context.
     */
    protected static Context mContext = null;
    protected static ShciManager mShciManager = null;

    protected ShciSystemKey mShciSystemKey = null;
    protected ShciDesktopMode mShciDesktopMode = null;

    /**
     * Constructor
     * @param context Application Context
     */
    protected ShciManager(Context context) {
        this.mShciSystemKey = new ShciSystemKey();
        this.mShciDesktopMode = new ShciDesktopMode(context);
    }

    /**
     * Create Single Instance
     * @param context Application Context
     */
    protected static void createInstance(Context context) {
        mContext = context;
        if(mShciManager == null){
            if (Shci.DEBUG_SHCI) Log.d(Shci.DEBUG_TAG, "hci:ShciManager createInstance");
            mShciManager = new ShciManager(mContext);
        }
    }

    /**
     * Get ShciManager Instance
     * @return ShciManager Class Reference
     */
    protected static ShciManager getInstance() {
        if (Shci.DEBUG_SHCI) Log.d(Shci.DEBUG_TAG, "hci:ShciManager getInstance");
        return mShciManager;
    }

    /**
     * setSystemKeyBypass
     * @param cn ComponentName with PackageName
     * @param intercept exclude from softkey policy
     */
    public void setSystemKeyBypass(ComponentName cn, boolean intercept) throws PackageManager.NameNotFoundException {
        String msg = "";

        if(mContext == null) {
            msg = "hci:setSystemKeyBypass context is null.";
            throw new IllegalArgumentException(msg);
        }

        if(cn != null) {
            // The component must belong to the calling app: for example, a context for package a.b
            // with a component from a.c is rejected.
            if(!mContext.getPackageName().equals(cn.getPackageName())) {
                msg = "hci:setSystemKeyBypass PackageName is mismatching " + cn.getPackageName();
                throw new IllegalArgumentException(msg);
            }
            try {
                // Only used to prove the activity exists; a missing activity is rethrown as
                // NameNotFoundException with this class's own message, and the bypass is never
                // set.
                ActivityInfo ainfo = mContext.getPackageManager().getActivityInfo(cn, 0);
                if(ainfo != null) {
                    if (Shci.DEBUG_SHCI) Log.d(Shci.DEBUG_TAG, "hci:setSystemKeyBypass found package " + ainfo.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                msg = "hci:setSystemKeyBypass NameNotFoundException";
                throw new PackageManager.NameNotFoundException(msg);
            }
        } else {
            msg = "hci:setSystemKeyBypass cn is null";
            throw new IllegalArgumentException(msg);
        }
        // Reached only after all checks pass; ShciSystemKey may still skip the request or swallow
        // an error without reporting it.
        this.mShciSystemKey.setSystemKeyBypass(cn, intercept);
    }

    /**
     * isDesktopMode
     * @return true Dex Mode, false Not Dex Mode
     */
    public boolean isDesktopMode() {
        // This guard only checks the static context; the answer itself falls back to false inside
        // ShciDesktopMode when the service is unavailable.
        if (mContext == null) {
            throw new IllegalArgumentException("hci:isDesktopMode context is null.");
        }
        return mShciDesktopMode.isDesktopMode();
    }

    /**
     * isDesktopDockConnected
     * @return Dex cable connection status
     */
    public boolean isDesktopDockConnected() {
        if (mContext == null) {
            throw new IllegalArgumentException("hci:isDesktopMode context is null.");
        }
        return mShciDesktopMode.isDesktopDockConnected();
    }

    /**
     * EventListener
     * Get Enter/Exit Dex Mode, Enable/Disable Cable Connection
     */
    public interface EventListener
    {
        void onDesktopDockConnectionChanged(boolean connected);
        void onDesktopModeChanged(boolean enabled);
    }

    /**
     * registerListener
     */
    public void registerListener(EventListener listener) {
        // No context check here; a null listener or a device without the desktop-mode service
        // makes this do nothing.
        this.mShciDesktopMode.registerListener(listener);
    }

    /**
     * unregisterListener
     */
    public void unregisterListener(EventListener listener) {
        this.mShciDesktopMode.unregisterListener(listener);
    }
}
