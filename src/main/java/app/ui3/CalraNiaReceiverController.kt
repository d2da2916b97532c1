package app.ui3

import androidx.fragment.app.FragmentManager
import com.pelvaro.errormapper.ICtxErrorDetails

/**
 * The inspect-connection screen as the launch flow drives it: shown, hidden, told the launch's
 * progress, reset for a retry, or given the error that ended the launch.
 */
interface CalraNiaReceiverController {
    fun setVisible(visible: Boolean)

    fun dismiss()

    fun show(fragmentManager: FragmentManager)

    fun onLaunchStatus(launchStatus: String)

    fun onRetry()

    fun showError(details: ICtxErrorDetails?)
}
