/*
 * Turns the selector UI into a blocking call. prompt builds a UiContext with a listener that
 * stores the reply and releases a CountDownLatch. It creates a SelectorHandler, then waits up to
 * 300 seconds. The handler is always cleaned up in a finally block, and the result combines any
 * timeout or interruption with the stored reply. The reply must come on another thread, since the
 * caller waits on the latch, and one instance handles one prompt at a time because the reply sits
 * in a single field.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.RepositoryListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.params2.LimitedSetParams;
import app.params2.PromptTextResponse;
import app.params2.UiContext;

public class SelectorPrompt {

    private final Context context;
    private final LayoutInflater inflater;

    public SelectorPrompt(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    /**
     * Filled by the listener and read after the wait; null until a reply arrives.
     */
    private PromptTextResponse response;

    private void clearResponse() {
        this.response = null;
    }

    /**
     * The reply is stored before countDown, and countDown happens-before await returns, so the
     * waiting thread sees it.
     */
    private void setResponse(CountDownLatch latch, PromptTextResponse response) {
        this.response = response;
        latch.countDown();
    }

    public PromptTextResponse prompt(PromptContract.RequestType requestType, LimitedSetParams params) {
        // Any other request type returns INVALID_REQUEST at once, without showing UI.
        if (requestType != PromptContract.RequestType.USER_SELECTOR) {
            return new PromptTextResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null);
        }
        clearResponse();
        CountDownLatch latch = new CountDownLatch(1);
        // Assumes the handler always delivers a PromptTextResponse; any other type fails the cast.
        RepositoryListener listener = response -> setResponse(latch, (PromptTextResponse) response);
        UiContext uiContext = new UiContext(context, inflater, params, listener);

        SelectorHandler handler = new SelectorHandler(uiContext);
        PromptParams.PromptResponseType error = null;
        InterruptedException caughtException = null;
        try {
            long timeout = 300L;
            // await returns false when the 300 seconds pass without a countDown.
            boolean success = latch.await(timeout, TimeUnit.SECONDS);
            if (!success) {
                AppLogger.severe("SelectorPrompt", "Timeout Occurred while getting response");
                error = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
            }
        } catch (InterruptedException e) {
            caughtException = e;
            AppLogger.info("SelectorPrompt", AppLogger.stackTraceOf(e));
            error = PromptParams.PromptResponseType.EXCEPTION_THROWN;
        } finally {
            // Runs on success, timeout and interruption alike.
            handler.dismissAndClear();
        }

        PromptTextResponse result;
        if (error != null)
            result = new PromptTextResponse(error, caughtException);
        else
            result = new PromptTextResponse(response.getPromptResponseType(), response.getException());

        // The text is copied whenever a reply was stored, even when the result carries a timeout
        // error.
        if(response != null) {
            result.setText(response.getText());
        }
        // Clears the field so the next call starts with no reply.
        clearResponse();
        return result;
    }
}
