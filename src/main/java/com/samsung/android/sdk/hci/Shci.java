/*
 * Entry point that checks whether the device can use this hci package and sets up the shared
 * ShciManager. initialize must run first: it validates the context, requires a Samsung device,
 * probes system-key and desktop-mode support, and then creates the ShciManager singleton.
 * isFeatureEnabled and getShciManager later read that singleton. The version code and name come
 * from fixed values.
 */
package com.samsung.android.sdk.hci;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Shci implements SsdkInterface
{
    static final boolean DEBUG_SHCI = true;
    static final boolean DEBUG_SHCI_DETAIL = false;

    protected static final int SDK_VERSION = android.R.id.background;
    protected static final int SDK_VERSIONCODE = 3;
    protected static final String DEBUG_TAG = "Shci";

    public static final int SYSTEM_KEY = 1;
    public static final int DESKTOP_MODE = 2;

    private Context mContext;
    protected ShciManager mShciManager = null;

	@Override
	public void initialize(Context context) throws SsdkUnsupportedException
	{
        // Stored before the null check, so a null context leaves mContext null and
        // isFeatureEnabled keeps throwing IllegalStateException.
        mContext = context;

        if (DEBUG_SHCI) Log.d(DEBUG_TAG, "hci:-------------------- initialize start --------------------");
        if (DEBUG_SHCI) Log.d(DEBUG_TAG, "hci:"+DEBUG_TAG+" SDK ver : "+getVersionName());

        if(context == null) {
            throw new IllegalArgumentException("hci:context is null.");
        }

        boolean isSamsungDevice = SsdkVendorCheck.isSamsungDevice();
        if(!isSamsungDevice) {
            throw new SsdkUnsupportedException("hci:This is not Samsung device.", 0);
        }
        
        // These two objects only probe support; the manager created below builds its own
        // instances, and those are what isFeatureEnabled consults.
        ShciSystemKey mShciSystemKey = new ShciSystemKey();
        ShciDesktopMode mShciDesktopMode = new ShciDesktopMode(context);
        
        // Initialization fails with code 1 only when neither feature is available; one supported
        // feature is enough.
        if(!(mShciSystemKey.isSupported() || mShciDesktopMode.isSupported())) {
            throw new SsdkUnsupportedException("hci:This device does not support hci.", 1);
        }

        // create ShciManager
        ShciManager.createInstance(mContext);
        // createInstance builds the manager only on its first call, so repeated initialize calls
        // share one ShciManager.
        mShciManager = ShciManager.getInstance();
        
		if (DEBUG_SHCI) Log.d(DEBUG_TAG, "hci:-------------------- initialize finish --------------------");
	}

	@Override
	public boolean isFeatureEnabled(int type) {
        if(mContext == null) {
            throw new IllegalStateException("hci:initialize() is not Called first.");
        }
        
        boolean ret = false;
        // type must be SYSTEM_KEY (1) or DESKTOP_MODE (2); any other value, such as 0, throws
        // IllegalArgumentException.
        switch(type) {
        case SYSTEM_KEY:
            if(mShciManager.mShciSystemKey == null) {
                throw new IllegalStateException("hci:initialize() is not Called first.");
            }
            ret = mShciManager.mShciSystemKey.isSupported();
            break;
        case DESKTOP_MODE:
            if(mShciManager.mShciDesktopMode == null) {
                throw new IllegalStateException("hci:initialize() is not Called first.");
            }
            ret = mShciManager.mShciDesktopMode.isSupported();
            break;
        default:
            throw new IllegalArgumentException("hci:Unknown type is given : "+type);
        }
		return ret;
	}

    /**
     * Get ShciManager class reference
     * @return ShciManager Class Reference
     */
    public ShciManager getShciManager() {
        return this.mShciManager;
    }

	public int getVersionCode() {
		return SDK_VERSIONCODE;
	}

	/**
	 * Formats the fixed parts as major.minor.revision, giving "1.2.0".
	 */
	public String getVersionName() {
		int major = 1;
		int minor = 2;
		int revision = 0;
		return String.format("%d.%d.%d", major, minor,revision);
	}
}
