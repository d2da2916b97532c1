/*
 * Decides whether the IME virtual driver loads, and always answers yes after logging that result.
 */
package com.pelvaro.client.module.vd.ime;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public class CanLoad extends BaseCanLoad {
    private final static String TAG = "ImeVirtualDriver";

    @Override
    public boolean shouldLoad(Profile mProfile) {
        // The profile argument is never read.
        final boolean isEnabled = true;
        LogFacade.logInfoFeature(TAG, "VirtualDrivers", "Ime Virtual Driver load status: " + isEnabled);
        return isEnabled;
    }
}
