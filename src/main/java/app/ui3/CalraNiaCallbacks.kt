package app.ui3

import com.pelvaro.errormapper.ICtxErrorDetails

/**
 * What the inspect-connection dialog or bottom sheet does when its controller passes an event on.
 */
interface CalraNiaCallbacks {
    fun onVisibilityChanged(isVisible: Boolean)

    fun dismissDialog()

    fun showStatus(status: String)

    fun resetView()

    fun showError(errDetails: ICtxErrorDetails?)
}
