/*
 * Lets the client drive mapping driver load for every profile, logging that status each time it is
 * asked.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public class CanLoad extends BaseCanLoad {
    private static final String TAG = "CDMVirtualDriver";

    @Override
    public boolean shouldLoad(Profile p) {
        LogFacade.logInfoFeature(TAG, "VirtualDrivers", "Client drive mapping Virtual Driver load status: true");
        return true;
    }
}
