/*
 * Static helpers that map a change-type code to a message resource from Defaults, build the intent
 * that opens the web view screen with its title, URL and overflow-icon extras, and store the SD
 * card access flag in the private preferences file named HDX.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context
import android.content.Intent
import app.factory.ComponentFactory
import resources.ResourceIds as UrlResourceIds
import settings.Defaults
import strings.ResourceIds

object IntentHelper {
    @JvmStatic
    fun getStringResId(changeType: Int): Int {
        // Codes 0 to 2 each pick their own message; 3 and any other value, negatives included,
        // fall back to the default message.
        return when (changeType) {
            0 -> Defaults.firstTypeMessage
            1 -> Defaults.secondTypeMessage
            2 -> Defaults.thirdTypeMessage
            3 -> Defaults.defaultTypeMessage
            else -> Defaults.defaultTypeMessage
        }
    }

    /**
     * Creates web intent
     * @param context
     */
    @JvmStatic
    fun createWebIntent(context: Context): Intent {
        val advanceIntent = Intent(context, ComponentFactory.getWebViewActivityClass())
        advanceIntent.putExtra("TITLE", context.getString(ResourceIds.webViewTitle))
        advanceIntent.putExtra("URL", context.getString(UrlResourceIds.webViewUrl))
        advanceIntent.putExtra("IS_OVERFLOW_ICON_SHOW", true)
        return advanceIntent
    }

    /**
     * SD card access configuration
     * @param enable
     */
     @JvmStatic
     fun setSdCardAccessEnabled(context:Context,enable: Boolean) {
        val sharedPreferences = context.getSharedPreferences("HDX", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean("useConfigServiceSdCardAccess", enable).apply()
    }
}
