/*
 * Load check for the multitouch virtual driver: shouldLoad ignores the profile, always returns
 * true and logs that status under the VirtualDrivers feature.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public final class CanLoad extends BaseCanLoad {

	private static final String TAG = "MultiTouchVirtualDriver";

	@Override
	public boolean shouldLoad(Profile profile) {
		boolean loadFeature = true;
		LogFacade.logInfoFeature(TAG, "VirtualDrivers", "MultiTouch Virtual Driver load status: " +  loadFeature);
		return loadFeature;
	}

}
