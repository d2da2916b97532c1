/*
 * Turns a lease launch failure into a user-facing error message and shows it, either through the
 * CalraNia error state or as a dialog with a custom view. Callers enter through
 * showLeaseLaunchError with an error type, or through showErrorCode with a raw code string. The
 * type path picks between a generic format and a format with a localized reason. Both paths build
 * the text with String.format and hand it to showErrorText, which alone decides how the text is
 * shown.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import app.resources2.LayoutIds
import res.ResourceIds
import app.resources2.ViewIds
import com.pelvaro.client.Receiver.calraNia.CalraNiaErrorStateManager
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper
import com.pelvaro.client.Receiver.calraNia.SharedComponentHolder
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType
import com.pelvaro.client.Receiver.util.AppLogger

class LeaseErrorDialog(context: Context, inflater: LayoutInflater) : BaseDialog(context, inflater) {

    /**
     * When CalraNia is enabled, the text only goes to CalraNiaErrorStateManager and no dialog is
     * built. Otherwise a fresh lease error layout is inflated on each call and installed as the
     * custom view before show.
     */
    private fun showErrorText(errorMsg: String) {
        if (CalraNiaHelper.isCalraNiaEnabled()) {
            CalraNiaErrorStateManager.setErrorMessages(message = errorMsg)
        } else {
            val callbacks = SharedComponentHolder.acquire().getComponent()
            callbacks?.showError(null)

            setIcon(ResourceIds.leaseErrorIcon)
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(LayoutIds.leaseError, null)

            // requireViewById throws instead of returning null if the layout lacks this id, so a
            // layout change fails loudly here.
            val message = view.requireViewById<TextView>(ViewIds.messageText)
            message.text = errorMsg
            // Selectable text lets the user copy the code and transaction id from the dialog.
            message.setTextIsSelectable(true)
            setCustomView(view)
            setMessage(resources.getString(android.R.string.ok))
            show(true)
        }
    }

    /**
     * The format gets two arguments, the code as a string and then the transaction id, so
     * ResourceIds.leaseErrorFormat must not need more placeholders than that. String.format throws
     * if the format needs more arguments than it is given.
     */
    private fun showLeaseError(errorCode: LeaseLaunchErrorType, transactionId: String) {
        val formatString = resources.getString(ResourceIds.leaseErrorFormat)
        val msg = String.format(formatString, errorCode.code.toString(), transactionId)
        showErrorText(msg)
    }

    /**
     * The format gets three arguments in this order: the resolved reason text from resId, the raw
     * code and the transaction id. leaseErrorWithReasonFormat must take them in that order.
     */
    private fun showLeaseErrorWithResource(errorCode: LeaseLaunchErrorType, transactionId: String, resId: Int) {
        val formatString = resources.getString(ResourceIds.leaseErrorWithReasonFormat)
        val msg = String.format(formatString, resources.getString(resId), errorCode.code, transactionId)
        showErrorText(msg)
    }

    /**
     * Each type listed in the first group gets the generic message with no reason text. Each type
     * with its own branch gets its matching reason string. Any other type is shown as
     * LEASE_ERROR_CODE_INVALID, so the user sees that code and not the original one.
     */
    fun showLeaseLaunchError(type: LeaseLaunchErrorType, transactionId: String) {
        var errorCodeTemp = type

        when (errorCodeTemp) {
            LeaseLaunchErrorType.CLMSERVICE_CRASH,
            LeaseLaunchErrorType.CLMSERVICE_BIND_FAILED,
            LeaseLaunchErrorType.CLMSERVICE_ERROR_PARAMETER_MISSED_FROM_MSG,
            LeaseLaunchErrorType.CLMSERVICE_ERROR_MSG_CODE_MISMATCH,
            LeaseLaunchErrorType.INITIALIZATION_FAIL,
            LeaseLaunchErrorType.CLIENT_ERROR_CGP_INIT_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_CGP_NETWORK_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_INVALID_ICA_FILE,
            LeaseLaunchErrorType.CLIENT_ERROR_CLXMTP_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_LEASEFILE_VERSION_MISMATCH,
            LeaseLaunchErrorType.CLIENT_ERROR_CLIENT_SIGNATURE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_CLISPUBKEYFILE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_PUBKEYFILE_EMPTY,
            LeaseLaunchErrorType.CLIENT_ERROR_CLIS_SIGNATURE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_ROTPUBKEYFILE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_CLIS_SIGNATUREVALIDATION_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_ROT_SIGNATUREVALIDATION_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_SIGNATUREVALIDATION_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_DECRYPTION_FAILED -> showLeaseError(errorCodeTemp, transactionId)
            LeaseLaunchErrorType.CLIENT_ERROR_NO_LEASEFILE_PRESENT -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorNoLeaseFile)
            LeaseLaunchErrorType.CLIENT_ERROR_COULD_NOT_READ_LEASEFILE -> {
                // The logged text is a fixed literal and is not built from the type's code. This
                // is the only branch that writes a log entry.
                AppLogger.logError("ResourceLaunch", "Error launching resurce, lease errorcode: 3002")
                showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorCouldNotReadLeaseFile)
            }
            LeaseLaunchErrorType.CLIENT_ERROR_NO_ZONEFOUND -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorNoZoneFound)
            LeaseLaunchErrorType.CLIENT_ERROR_CONNECTIONDETAIL_MISSING -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorConnectionDetailMissing)
            LeaseLaunchErrorType.CLIENT_ERROR_ICAFILE_EMPTY -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorIcaFileEmpty)
            LeaseLaunchErrorType.CLIENT_ERROR_CONNECTIONLEASE_EXPIRED -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorConnectionLeaseExpired)
            LeaseLaunchErrorType.CLIENT_ERROR_CONNECTIONLEASE_INVALID -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorConnectionLeaseInvalid)
            LeaseLaunchErrorType.CLIENT_ERROR_NO_VSR -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorNoVsr)
            LeaseLaunchErrorType.CLIENT_ERROR_VSR_INVALID -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorVsrInvalid)
            LeaseLaunchErrorType.CLIENT_ERROR_PARAMETER_MISSING -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorParameterMissing)
            LeaseLaunchErrorType.CLIENT_ERROR_LEASEVALIDATION_FAILED -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorLeaseValidationFailed)
            LeaseLaunchErrorType.CLIENT_ERROR_RUNOUTOF_HOST_INALLZONE -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorRunOutOfHostInAllZone)
            LeaseLaunchErrorType.CLIENT_ERROR_VSR_DENY_FOR_OTHER_REASON -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorVsrDenyForOtherReason)
            LeaseLaunchErrorType.CLIENT_ERROR_ENDPOINT_TIMEOUT -> showLeaseErrorWithResource(errorCodeTemp, transactionId, ResourceIds.leaseErrorEndpointTimeout)
            else -> {
                // The reassignment changes only which code is formatted into the message. The
                // caller's value of type is left as it is.
                errorCodeTemp = LeaseLaunchErrorType.LEASE_ERROR_CODE_INVALID
                showLeaseError(errorCodeTemp, transactionId)
            }
        }
    }

    /**
     * The parameters arrive as (transactionId, errorCode) but are formatted code first, so the
     * output matches the layout that showLeaseError produces.
     */
    fun showErrorCode(transactionId: String, errorCode: String) {
        val formatString = resources.getString(ResourceIds.leaseErrorFormat)
        val msg = String.format(formatString, errorCode, transactionId)
        showErrorText(msg)
    }
}
