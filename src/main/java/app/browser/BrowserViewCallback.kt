package app.browser

/**
 * What the in-app browser view reports to the screen that hosts it: page loads and its close and
 * navigation buttons.
 */
interface BrowserViewCallback {
    fun onPageStartUrl(url: String?)

    fun onPageFinishedUrl(url: String?)

    fun onClose()

    fun onLeftNav()

    fun onRightNav()
}
