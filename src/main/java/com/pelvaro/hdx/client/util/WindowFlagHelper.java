package com.pelvaro.hdx.client.util;

import android.view.Window;

import com.pelvaro.hdx.client.ReceiverConfigFile;

/**
 * Centralizes window flag application logic.
 * Settings2.getHideAndroidNotifyBar -> FLAG_FULLSCREEN | FLAG_LAYOUT_IN_SCREEN
 */
public class WindowFlagHelper {

    /**
     * Conditionally applies fullscreen flags based on Settings2 configuration.
     *
     * @param window   The Android window to apply flags to
     * @param settings The receiver configuration settings
     * @return true if flags were applied, false otherwise
     */
    public static boolean applyWindowFlags(Window window, ReceiverConfigFile.Settings2 settings) {
        if (settings.getHideAndroidNotifyBarValue()) {
            // Two separate setFlags calls, each changing only its own flag and leaving the other
            // window flags alone.
            window.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            return true;
        }
        // With the setting off, no flags are cleared, so earlier flags stay in place.
        return false;
    }
}
