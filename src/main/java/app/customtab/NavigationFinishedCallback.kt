package app.customtab

/**
 * Told when the sign-in page, in a custom tab or a web view, has finished its navigation.
 */
interface NavigationFinishedCallback {
    fun onNavigationFinished()
}
