package app.customtab

import androidx.browser.customtabs.CustomTabsClient

/**
 * Told by WeakServiceConnection when the browser's custom-tabs service connects or disconnects.
 */
interface ServiceConnectionListener {
    fun onServiceConnected(client: CustomTabsClient)

    fun onServiceDisconnected()
}
