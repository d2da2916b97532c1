/*
 * Turns a system key bypass on or off for one component through a bypass service. The service is
 * resolved once in the constructor. enable and disable track the requested state in a flag and
 * call the service only when that state changes.
 */
package com.pelvaro.hdx.client.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.pelvaro.util.LogFacade;

import keybypass.KeyBypassProvider;
import keybypass.KeyBypassService;

public class SystemKeyBypass {

    private final KeyBypassService bypassService;

    private final ComponentName componentName;

    private boolean bypassEnabled;

    public SystemKeyBypass(final KeyBypassProvider bypassProvider, final ComponentName componentName) {

        this.componentName = componentName;
        // With no provider, or when the feature query on it returns false, the service is null and
        // enable or disable only update the flag.
        this.bypassService = (bypassProvider == null || !SamsungHciHelper.queryFeature(bypassProvider, 1)) ?
                null :
                bypassProvider.getService();

        this.bypassEnabled = false;
    }

    private void applyKeyBypass(final boolean on) {
        if (bypassService != null) {
            try {
                bypassService.setBypassEnabled(componentName, on);
            } catch (IllegalStateException | IllegalArgumentException | PackageManager.NameNotFoundException e) {
                LogFacade.logError("SystemKeyByPass", LogFacade.describeThrowable(e));
            }
        }
    }

    public void disable() {
        if (bypassEnabled) {
            bypassEnabled = false;
            applyKeyBypass(false);
        }
    }

    public void enable() {
        if (!bypassEnabled) {
            bypassEnabled = true;
            applyKeyBypass(true);
        }
    }
}
