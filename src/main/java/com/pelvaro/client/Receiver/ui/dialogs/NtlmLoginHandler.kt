/*
 * Runs an NTLM credential prompt with a header naming the host, username and password fields, and
 * login and cancel buttons, then returns the outcome to the PromptController in the request. Each
 * step is a Message passed straight to dispatchMessage, so constructing the handler runs
 * LOAD_DIALOG, buildLayout then runs SHOW_DIALOG, and only the actual showing is posted to the
 * main looper. Button clicks become CHECK_RESPONSE, which replies with the typed credentials for
 * OK and with only the response type otherwise. buildLayout fills elementMap and
 * respondWithCredentials reads it, so release, which clears it, must not come before an OK reply.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.LinearLayout
import app.factory.UIElementFactory
import resources.ResourceIds
import com.pelvaro.client.Receiver.contracts.PromptContract.PromptController
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType
import com.pelvaro.client.Receiver.ui.elements.ButtonElement as UiButton
import com.pelvaro.client.Receiver.ui.elements.EditTextElement as UiEditText
import com.pelvaro.client.Receiver.ui.elements.HeaderElement2 as UiHeader
import com.pelvaro.client.Receiver.ui.elements.IElement
import com.pelvaro.client.Receiver.ui.elements.IElement.UIType
import com.pelvaro.client.Receiver.ui.elements.PasswordElement as UiPassword
import com.pelvaro.client.Receiver.util.AppLogger
import app.params2.CredentialPromptResponse
import app.params2.StringHolder
import app.params2.UiContext
import java.lang.ref.WeakReference

class NtlmLoginHandler(private val request: UiContext) : Handler(request.context.mainLooper) {

    /**
     * msg.what carries each constant's ordinal, and handleMessage maps it back through values(),
     * so LOAD_DIALOG travels as 0, not 1. The numbers in parentheses play no part, and reordering
     * the constants changes the codes.
     */
    private enum class MessageTypes(private val type: Int) {
        LOAD_DIALOG(1),
        SHOW_DIALOG(2),
        CHECK_RESPONSE(3),
        ERROR_RESPONSE(4)
    }

    private val tag = "NtlmLoginHandler"
    private val context: Context = request.context
    private val dialog: BaseDialog = BaseDialog(context, request.layoutInflater)
    /**
     * Only the PromptController type is checked when this runs. The type argument is not checked,
     * because generics are erased at runtime.
     */
    private val promptController: PromptController<CredentialPromptResponse> = request.responseParams as PromptController<CredentialPromptResponse>
    /**
     * After buildLayout this holds exactly the USERNAME and PASSWORD entries.
     */
    private val elementMap = HashMap<UIType, IElement>()

    init {
        // Build the dialog right away; dispatchMessage handles it synchronously
        sendMessageType(MessageTypes.LOAD_DIALOG)
    }

    // Private utility implementation
    private fun sendCancel() {
        sendCheckResponse(PromptResponseType.USER_CANCEL)
    }

    private fun sendOk() {
        sendCheckResponse(PromptResponseType.USER_OK)
    }

    private fun getElementText(type: UIType): String {
        // The password entry is a UiPassword, which buildLayout adds to a UiEditText list, so one
        // cast serves both fields. A type with no entry, for example after release has run, throws
        // at the !!.
        val editText = elementMap[type] as UiEditText?
        return editText!!.getText()
    }

    private fun buildLayout(host: String) {
        // Create UI elements
        val elements = mutableListOf<UiEditText>()
        val headerElement = UIElementFactory.createElement(UIType.HEADER, ResourceIds.ntlmHeader) as UiHeader
        val titleElement = UIElementFactory.createElement(UIType.USERNAME, ResourceIds.ntlmUserName) as UiEditText
        val valueElement = UIElementFactory.createElement(UIType.PASSWORD, ResourceIds.ntlmPassword) as UiPassword
        val positiveButton = UIElementFactory.createElement(UIType.BUTTON, ResourceIds.ntlmLoginButton) as UiButton
        val negativeButton = UIElementFactory.createElement(UIType.BUTTON, ResourceIds.ntlmCancelButton) as UiButton

        // The host from the request is passed as the format argument of the header string.
        headerElement.text = context.resources.getString(ResourceIds.ntlmHeaderText, host)
        titleElement.setLabel(context.getString(titleElement.getDefaultHint()))
        valueElement.setLabel(context.getString(valueElement.getDefaultHint()))
        positiveButton.setLabel(context.resources.getString(ResourceIds.ntlmLoginLabel))
        negativeButton.setLabel(context.resources.getString(ResourceIds.cancelLabel))

        elements.add(titleElement)
        elements.add(valueElement)

        elementMap[UIType.USERNAME] = titleElement
        elementMap[UIType.PASSWORD] = valueElement

        // Create view
        val customView = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // These margin values are raw pixels, not dp.
        layoutParams.setMargins(0, 10, 0, 0)
        customView.orientation = LinearLayout.VERTICAL
        customView.layoutParams = layoutParams


        val headerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // This gives top and bottom margins of 5 * 20 = 100 pixels each.
        headerParams.setMargins(0, 5 * 20, 0, 5 * 20)

        UiHeader.addHeaderViewWithParams(customView, headerElement, headerParams)
        UiEditText.addEditTexts(customView, elements)

        val buttonElements  = mutableListOf<UiButton>()
        buttonElements.add(positiveButton)
        buttonElements.add(negativeButton)
        UiButton.applyButtons(dialog, buttonElements)

        // Login stays enabled only while the username is non-empty, and the password is never
        // checked. For example, typing "a" enables it and deleting it disables it again.
        titleElement.addTextWatcher(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                dialog.setButtonEnabled(DialogInterface.BUTTON_POSITIVE, (s.length > 0))
            }
        })

        // The finished view goes to SHOW_DIALOG, which is handled within this same call.
        sendLayoutMessage(customView, MessageTypes.SHOW_DIALOG)
    }

    private fun sendErrorResponse(responseType: PromptResponseType) {
        // obtainMessage targets this handler, but the message is never queued. dispatchMessage
        // runs handleMessage at once on the calling thread.
        val message = this.obtainMessage(MessageTypes.ERROR_RESPONSE.ordinal)
        message.obj = responseType
        dispatchMessage(message)
    }

    private fun sendMessageType(type: MessageTypes) {
        // This uses the same synchronous path and carries no obj.
        dispatchMessage(Message.obtain(this, type.ordinal))
    }

    private fun sendCheckResponse(responseType: PromptResponseType) {
        val message = this.obtainMessage(MessageTypes.CHECK_RESPONSE.ordinal)
        message.obj = responseType
        dispatchMessage(message)
    }

    private fun sendLayoutMessage(view: LinearLayout, messageType: MessageTypes) {
        val msg = this.obtainMessage(messageType.ordinal)
        msg.obj = view
        dispatchMessage(msg)
    }


    private fun respondWithType(type: PromptResponseType) {
        // For every non-OK reply, the second, third and fourth response fields are null.
        val response = CredentialPromptResponse(type, null, null, null)
        promptController.receiveResponse(response)
    }

    private fun respondWithCredentials(type: PromptResponseType) {
        // The credentials are read from the fields at the moment the positive button is clicked.
        val userName = getElementText(UIType.USERNAME)
        val password = getElementText(UIType.PASSWORD)
        val response = CredentialPromptResponse(type, null, userName, password)
        promptController.receiveResponse(response)
    }

    fun release() {
        // This first drops any posted show step that hasn't run yet, then dismisses the dialog and
        // forgets the elements.
        removeCallbacksAndMessages(null)
        dialog.dismissDialog()
        elementMap.clear()
    }

    override fun handleMessage(msg: Message) {
        // A what value outside 0..3 throws here.
        val messageType = MessageTypes.values()[msg.what]
        AppLogger.warn(tag, "Handle Message:$messageType")
        when (messageType) {
            MessageTypes.LOAD_DIALOG -> {
                val host = (request.params as StringHolder).getToken()
                buildLayout(host)
            }
            MessageTypes.SHOW_DIALOG -> {
                // SHOW_DIALOG without a view reports an application error instead of showing an
                // empty dialog.
                if(msg.obj == null) {
                    AppLogger.warn(tag, "Cannot Show dialog as view is empty")
                    sendErrorResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED)
                    return
                }

                val view = msg.obj as LinearLayout
                // The dialog work is posted, so it runs on the main looper after the current call
                // returns. Login starts disabled until the username watcher sees some text.
                post {
                    dialog.setCustomView(view)
                    dialog.showDialog(NtlmDialogClickListener(WeakReference(dialog)), false)
                    dialog.installKeyListener()
                    dialog.setButtonEnabled(DialogInterface.BUTTON_POSITIVE, false)
                }
            }
            MessageTypes.CHECK_RESPONSE -> {
                // When no obj is attached, the reply defaults to APPLICATION_ERROR_OCCURRED.
                var type = PromptResponseType.APPLICATION_ERROR_OCCURRED
                if (msg.obj != null) {
                    type = msg.obj as PromptResponseType
                }
                // Only USER_OK reads the text fields, and every other type replies without
                // credentials.
                if (type == PromptResponseType.USER_OK) {
                    respondWithCredentials(type)
                } else {
                    respondWithType(type)
                }
            }
            MessageTypes.ERROR_RESPONSE -> {
                var type = PromptResponseType.APPLICATION_ERROR_OCCURRED
                if (msg.obj != null) {
                    type = msg.obj as PromptResponseType
                }
                respondWithType(type)
            }
            else -> {
            }
        }
    }

    /**
     * The listener is an inner class, so it can reach sendCancel and sendOk. The base class
     * receives the dialog only through a WeakReference.
     */
    private inner class NtlmDialogClickListener(dialog: WeakReference<BaseDialog>) : BaseDialog.DialogButtonHandler(dialog) {
        override fun onNegativeClick(dialog: DialogInterface, which: Int) {
            super.onNegativeClick(dialog, which)
            // The reply goes out before the dismiss, while the dialog and its fields still exist.
            sendCancel()
            dialog.dismiss()
        }

        override fun onPositiveClick(dialog: DialogInterface, which: Int) {
            super.onPositiveClick(dialog, which)
            sendOk()
            dialog.dismiss()
        }
    }
}
