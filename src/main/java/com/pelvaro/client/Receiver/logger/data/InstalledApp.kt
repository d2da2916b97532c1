/*
 * Describes an installed app for feedback: display label, optional icon and package name.
 */
package com.pelvaro.client.Receiver.logger.data

import android.graphics.drawable.Drawable

data class InstalledApp(val appName: String, val icon: Drawable?, val appPackage: String) {
    override fun toString(): String {
        return "InstalledApp(appName=$appName, icon=$icon, appPackage=$appPackage)"
    }
}
