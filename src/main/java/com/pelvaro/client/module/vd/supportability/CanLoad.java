/*
 * Always tells the module loader to load the supportability virtual driver, whatever the profile
 * says, and logs that decision as an info message.
 */
package com.pelvaro.client.module.vd.supportability;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public final class CanLoad extends BaseCanLoad
{
	private static final String TAG = "SupportabilityVirtualDriver";
	@Override
	public boolean shouldLoad(Profile icaSettings)
	{
		boolean shouldLoad = true;
		LogFacade.logInfoFeature(TAG, "VirtualDrivers", "Supportability Virtual Driver load status: " + shouldLoad);
		return shouldLoad;
	}
}
