package com.pelvaro.client.module.vd.telemetry;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.h_2;

import e7.c_2;

import g9.g_2;

public final class CanLoad extends BaseCanLoad {
    private static final String TAG = "TelemetryVirtualDriver";

    @Override
    public boolean shouldLoad(h_2 profile) {
        // The virtual channel loads only when this setting is present and true; a missing setting
        // counts as false, so the channel is off by default.
        boolean flag = c_2.k().b("hdx-52886-telemetry-vc", Boolean.FALSE);
        g_2.i(TAG, "Check TelemetryVC LD settings, flag=" +flag );
        return flag;
    }

}
