package com.pelvaro.client.module.vd.twi.client.appswitcher

import android.graphics.Bitmap

/**
 * Hold single app info, which is to be populate within app switcher window
 * Specifies Model class as per MVC architecture
 */
class AppSwitcherAppDataInfo {
    /**
     * Holds App window id which uniquely identifies app
     */
    var appWinId: Long? = null

    /**
     * Holds text / name of the app
     */
    var appName: String? = null

    /**
     * Holds the window name of the most recent updated screen of that app
     */
    var appCurrentScreenWindowName: String? = null

    /**
     * Holds app icon / logo image
     */
    var appIcon: Bitmap? = null

    /**
     * Holds the most recent updated screen of that app
     */
    var appCurrentScreenThumbnail: Bitmap? = null
}
