/*
 * Decides whether the smartcard virtual driver loads by reading a boolean flag from the connection
 * profile and logging the result.
 */
package com.pelvaro.client.module.vd.scard;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public final class CanLoad extends BaseCanLoad
{
    private static final String TAG = "SCardVirtualDriver";

    @Override
    public boolean shouldLoad(final Profile icaProfile)
    {
        // A profile without the key yields false, so the driver is not loaded.
        boolean should = Profile.ProfileValues.getBoolean2(icaProfile, ICAProfile.smartCardSupportDetectedKey, false);
        LogFacade.logInfoFeature(TAG, "VirtualDrivers", "Smartcard Virtual Driver load status: " + should);
        return should;
    }
}
