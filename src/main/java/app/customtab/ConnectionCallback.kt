package app.customtab

/**
 * Told when the Custom Tabs service that CustomTabActivityHelper binds connects or goes away.
 */
interface ConnectionCallback {
    fun onCustomTabsConnected()

    fun onCustomTabsDisconnected()
}
