/*
 * Shows a lock or unlock dialog for the URL token carried in the request and reports the user's
 * answer to the request's PromptController. The constructor dispatches SHOW_LOCK_DIALOG or
 * SHOW_UNLOCK_DIALOG synchronously, depending on requestType, and each of these posts its show
 * method to the main looper. The dialog's negative button replies USER_OK through CHECK_RESPONSE.
 * For any other RequestType, nothing is shown and no reply is sent.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType
import com.pelvaro.client.Receiver.contracts.PromptContract.PromptController
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType
import com.pelvaro.client.Receiver.util.AppLogger
import app.params2.PromptResponse
import app.params2.TokenParams
import app.params2.UiContext
import resourceIds.StringResIds
import java.lang.ref.WeakReference

class WebViewDialogHandler(private val request: UiContext, private val requestType: RequestType) : Handler(request.context.mainLooper) {
    /**
     * what carries the ordinal, so CHECK_RESPONSE travels as 0 and SHOW_LOCK_DIALOG as 1. The
     * numbers in parentheses play no part.
     */
    private enum class MessageTypes(private val type: Int) {
        CHECK_RESPONSE(1),
        SHOW_LOCK_DIALOG(2),
        SHOW_UNLOCK_DIALOG(3),
        ERROR_RESPONSE(4)
    }

    private val tag = "WebViewDialogHandler"
    private val context: Context = request.context
    /**
     * The token is read once at construction, and the cast fails if params is not a TokenParams.
     */
    private val url: String = (request.params as TokenParams).getToken()
    private val promptController: PromptController<PromptResponse> = request.responseParams as PromptController<PromptResponse>

    private val dialog: BaseDialog = BaseDialog(context, request.layoutInflater)

    init {
        // Show the requested dialog right away; dispatchMessage handles it synchronously
        dispatchRequest(requestType)
    }

    // Private utility implementation
    private fun sendOk() {
        sendCheckResponse(PromptResponseType.USER_OK)
    }

    private fun sendCheckResponse(responseType: PromptResponseType) {
        val message = this.obtainMessage(MessageTypes.CHECK_RESPONSE.ordinal)
        message.obj = responseType
        dispatchMessage(message)
    }

    private fun respondWithError(type: PromptResponseType) {
        val response = PromptResponse(type, null)
        promptController.receiveResponse(response)
    }

    private fun respondWithCheck(type: PromptResponseType) {
        val response = PromptResponse(type, null)
        promptController.receiveResponse(response)
    }

    /**
     * Only UNLOCK_DIALOG and LOCK_DIALOG lead to a message.
     */
    private fun dispatchRequest(type: RequestType) {
        if (type == RequestType.UNLOCK_DIALOG) {
            dispatchMessage(Message.obtain(this, MessageTypes.SHOW_UNLOCK_DIALOG.ordinal))
        } else if (type == RequestType.LOCK_DIALOG) {
            dispatchMessage(Message.obtain(this, MessageTypes.SHOW_LOCK_DIALOG.ordinal))
        }
    }

    fun release() {
        // Show calls that were posted but have not yet run are dropped before the dialog is
        // dismissed.
        removeCallbacksAndMessages(null)
        dialog.dismissDialog()
    }

    override fun handleMessage(msg: Message) {
        // A what value outside 0..3 throws here.
        val messageType = MessageTypes.values()[msg.what]
        AppLogger.warn(tag, "Handle Message:$messageType")
        when (messageType) {
            MessageTypes.SHOW_LOCK_DIALOG -> {
                // Posting defers the dialog work to the main looper, using the URL captured at
                // construction.
                post { showLockPage(url) }
            }
            MessageTypes.SHOW_UNLOCK_DIALOG -> {
                post { showUnlockPage(url) }
            }
            MessageTypes.CHECK_RESPONSE -> {
                // When no obj is attached, the reply defaults to APPLICATION_ERROR_OCCURRED.
                var type = PromptResponseType.APPLICATION_ERROR_OCCURRED
                if (msg.obj != null) {
                    type = msg.obj as PromptResponseType
                }
                respondWithCheck(type)
            }
            MessageTypes.ERROR_RESPONSE -> {
                var type = PromptResponseType.APPLICATION_ERROR_OCCURRED
                if (msg.obj != null) {
                    type = msg.obj as PromptResponseType
                }
                respondWithError(type)
            }
            else -> {
            }
        }
    }

    // Show locker dialog
    fun showLockPage(urlText: String) {
        dialog.setIcon(StringResIds.question)
        // The URL becomes the button text. The lock and unlock pages differ only in the icon set
        // just before this.
        dialog.setButtonText(urlText)
        dialog.setIconResource(StringResIds.dialogIcon)
        dialog.showDialog(WebViewDialogClickListener(WeakReference(dialog)), false)
        dialog.installKeyListener()
    }

    // Show unlocker dialog
    fun showUnlockPage(urlText: String) {
        dialog.setIcon(StringResIds.storeUnlocked)
        dialog.setButtonText(urlText)
        dialog.setIconResource(StringResIds.dialogIcon)
        dialog.showDialog(WebViewDialogClickListener(WeakReference(dialog)), false)
        dialog.installKeyListener()
    }

    /**
     * Only the negative click is overridden here, so the positive click keeps the base class
     * behaviour.
     */
    private inner class WebViewDialogClickListener(dialog: WeakReference<BaseDialog>) : BaseDialog.DialogButtonHandler(dialog) {
        override fun onNegativeClick(dialog: DialogInterface, which: Int) {
            super.onNegativeClick(dialog, which)
            // The reply is sent before the dialog is dismissed.
            sendOk()
            dialog.dismiss()
        }
    }
}
