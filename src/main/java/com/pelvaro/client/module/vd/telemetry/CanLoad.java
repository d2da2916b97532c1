/*
 * Decides whether the telemetry virtual driver loads. It reads a feature flag that defaults to
 * off, logs the value and returns it; the profile is not consulted.
 */
package com.pelvaro.client.module.vd.telemetry;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.Profile;

import audio.FeatureFlags;

import com.pelvaro.util.LogFacade;

public final class CanLoad extends BaseCanLoad {
    private static final String TAG = "TelemetryVirtualDriver";

    @Override
    public boolean shouldLoad(Profile profile) {
        boolean flag = FeatureFlags.getInstance().isFeatureEnabled("hdx-52886-telemetry-vc", Boolean.FALSE);
        LogFacade.logInfo(TAG, "Check TelemetryVC LD settings, flag=" +flag );
        return flag;
    }

}
