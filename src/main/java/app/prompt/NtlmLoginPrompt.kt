/*
 * Turns the asynchronous NTLM login dialog into a blocking call that waits for credentials. prompt
 * creates the handler with a listener; the listener stores the response in a shared field and
 * counts down a one-shot latch, which prompt awaits for at most 300 seconds. Timeout and
 * interruption produce synthetic responses instead of the user's.
 */
package app.prompt

import android.content.Context
import android.view.LayoutInflater
import app.params2.CredentialPromptResponse
import app.params2.StringHolder
import app.params2.UiContext
import com.pelvaro.client.Receiver.contracts.PromptContract
import com.pelvaro.client.Receiver.contracts.RepositoryListener
import com.pelvaro.client.Receiver.params.PromptParams
import com.pelvaro.client.Receiver.ui.dialogs.NtlmLoginHandler
import com.pelvaro.client.Receiver.util.AppLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class NtlmLoginPrompt(private val context: Context, private val inflater : LayoutInflater) {
    private val tag = "NtlmLoginPrompt"
    /**
     * Written by the listener and read after await; the latch's countDown/await pairing makes the
     * write visible to the waiting thread.
     */
    private var response : CredentialPromptResponse? = null
    private fun reset() {
        response = null
    }
    private fun storeResponse(latch: CountDownLatch, newResponse:CredentialPromptResponse) {
        response = newResponse
        latch.countDown()
    }

    fun prompt(type: PromptContract.RequestType, request: StringHolder):CredentialPromptResponse {
        if (type != PromptContract.RequestType.NTLM_LOGIN) {
            // Any other request type returns INVALID_REQUEST at once without building a dialog.
            return CredentialPromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST,null,null,null)
        }
        reset()
        val latch = CountDownLatch(1)
        // The cast requires the listener to receive a CredentialPromptResponse.
        val listener = RepositoryListener {
                newResponse -> storeResponse(latch,newResponse as CredentialPromptResponse)
        }
        val uiContext = UiContext(context,inflater,request,listener)
        val handler = NtlmLoginHandler(uiContext)

        var result : CredentialPromptResponse? = null
        try {
            if (!latch.await(300L, TimeUnit.SECONDS)) {
                // Timeout has happened
                AppLogger.traceError2(tag, "Prompt", "Timeout Occurred while getting User response")
                result = CredentialPromptResponse(PromptParams.PromptResponseType.TIMEOUT_OCCURRED, null,null,null)
            }
        }
        catch (e : InterruptedException) {
            AppLogger.info(tag,AppLogger.stackTraceOf(e))
            result = CredentialPromptResponse(PromptParams.PromptResponseType.EXCEPTION_THROWN, e,null,null)
        }
        finally {
            // Runs on timeout, interrupt and success alike, so the dialog handler is always
            // released.
            handler.release()
        }

        // result is still null only when the latch reached zero, which happens only after
        // storeResponse set response.
        if (result == null) {
            val r = response!!
            result = CredentialPromptResponse(r.promptResponseType,r.exception,r.username,r.password)
        }
        AppLogger.traceError2(tag, "Prompt", "Setting Response for Ntlm Prompt:"+result?.promptResponseType)
        // Cleared so a later call cannot return this response.
        reset()
        return result!!
    }
}
