package com.pelvaro.hdx.client.gui;

import android.app.Activity;

/**
 * Gives an activity that shows no layout of its own the launch screen's look while a session is prepared.
 */
public final class LaunchScreenHelper {
    private LaunchScreenHelper() {
    }

    public static void applyLaunchScreen(Activity activity, int styleResId) {
        activity.setTheme(styleResId);
    }
}
