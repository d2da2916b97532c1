package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

/**
 * Implements ICAProfile condition to enable the loading of Clipboard code if
 * the appropriate flag is set in the ICA file.
 */
public final class CanLoad extends BaseCanLoad
{
    private static final String TAG = "ClipboardVirtualDriver";

    @Override
    public boolean shouldLoad(Profile icaFile)
    {
        boolean canLoad = Profile.ProfileValues.getBoolean2(icaFile, ICAProfile.clipboardAccessSettingKey, false);
        LogFacade.logInfoFeature(TAG, "VirtualDrivers", "Clipboard Virtual Driver load status: " + canLoad);
        return canLoad;
    }
}
