/*
 * Decides whether the multimedia virtual driver loads by reading the profile's EnableMMA boolean.
 * getBoolean2 is given true as the fallback, so a profile without the key still loads the driver,
 * and the result is logged before it is returned.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public final class CanLoad extends BaseCanLoad 
{
    private static final String TAG = "MMA: driver";

    /**
     * Returns true if this driver will be loaded.
     */
    @Override
    public boolean shouldLoad(Profile profile) 
    {
    	boolean bLoad;
    	bLoad = Profile.ProfileValues.getBoolean2(profile, "EnableMMA", true);
    	LogFacade.logInfoFeature(TAG, "VirtualDrivers", "MultiMedia Virtual Driver load status: " + bLoad);
        
        return bLoad; 
    }
}
