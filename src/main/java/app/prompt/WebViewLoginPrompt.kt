/*
 * Blocks the caller until the web-view lock or unlock dialog reports a result, using the same
 * latch-and-listener handshake as the NTLM prompt. The listener stores the response and releases
 * the latch; prompt waits at most 300 seconds, maps timeout or interruption to synthetic
 * responses, and always releases the handler.
 */
package app.prompt

import android.content.Context
import android.view.LayoutInflater
import app.params2.PromptResponse
import app.params2.TokenParams
import app.params2.UiContext
import com.pelvaro.client.Receiver.contracts.PromptContract
import com.pelvaro.client.Receiver.contracts.RepositoryListener
import com.pelvaro.client.Receiver.params.PromptParams
import com.pelvaro.client.Receiver.ui.dialogs.WebViewDialogHandler
import com.pelvaro.client.Receiver.util.AppLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WebViewLoginPrompt (private val context: Context, private val inflater : LayoutInflater) {
    private val tag = "NtlmLoginPrompt"
    private var response : PromptResponse? = null
    private fun reset() {
        response = null
    }
    private fun storeResponse(latch: CountDownLatch, newResponse:PromptResponse) {
        response = newResponse
        latch.countDown()
    }

    fun prompt(type: PromptContract.RequestType, request: TokenParams): PromptResponse {
        if (type != PromptContract.RequestType.UNLOCK_DIALOG &&
            type != PromptContract.RequestType.LOCK_DIALOG) {
            // Only UNLOCK_DIALOG and LOCK_DIALOG are served; other types return INVALID_REQUEST
            // with no dialog built.
            return PromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST,null)
        }

        reset()
        val latch = CountDownLatch(1)
        val listener = RepositoryListener {
            newResponse -> storeResponse(latch,newResponse as PromptResponse)
        }
        val uiContext = UiContext(context,inflater,request,listener)
        // The request type is passed on, so one handler class serves both lock and unlock.
        val handler = WebViewDialogHandler(uiContext,type)

        var result : PromptResponse? = null
        try {
            // A false return means 300 seconds passed without a response, yielding
            // TIMEOUT_OCCURRED.
            if (!latch.await(300L, TimeUnit.SECONDS)) {
                // Timeout has happened
                AppLogger.traceError2(tag, "Prompt", "Timeout Occurred while getting User response")
                result = PromptResponse(PromptParams.PromptResponseType.TIMEOUT_OCCURRED, null)
            }
        }
        catch (e : InterruptedException) {
            AppLogger.info(tag,AppLogger.stackTraceOf(e))
            result = PromptResponse(PromptParams.PromptResponseType.EXCEPTION_THROWN, e)
        }
        finally {
            handler.release()
        }

        // Reached with a null result only after the latch was counted down, so response is set.
        if (result == null) {
            val r = response!!
            result = PromptResponse(r.promptResponseType,r.exception)
        }
        // Clears the shared field so the next prompt cannot see this response.
        reset()
        return result!!
    }
}
