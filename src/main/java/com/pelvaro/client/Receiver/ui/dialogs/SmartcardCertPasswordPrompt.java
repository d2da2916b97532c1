/*
 * Asks for a smartcard certificate password and blocks until a reply or a 300-second timeout.
 * prompt creates a listener that stores the PromptStringResponse and releases a one-count latch,
 * then gives it to a SmartcardCertPasswordHandler in a UiContext. It awaits the latch, and a
 * finally block calls dismissAndClear on the handler whatever the outcome. The result is built
 * from the error or from the reply. The reply must come on a thread other than the caller's.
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

import app.params2.CertPasswordRequest;
import app.params2.PromptStringResponse;
import app.params2.UiContext;

public class SmartcardCertPasswordPrompt {

    /**
     * A single field, so one instance can serve only one prompt at a time.
     */
    private PromptStringResponse response;

    private final Context context;
    private final LayoutInflater inflater;


    public SmartcardCertPasswordPrompt(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    private void clearResponse()
    {
        this.response = null;
    }
    /**
     * The value is stored before countDown, so it is visible once await returns.
     */
    private void setResponse(CountDownLatch latch, PromptStringResponse response)
    {
        this.response = response;
        latch.countDown();
    }

    public PromptStringResponse prompt(PromptContract.RequestType requestType,
                                                         CertPasswordRequest certPasswordRequest) {
        // Any other request type returns INVALID_REQUEST without showing anything.
        if(requestType != PromptContract.RequestType.CERT_PASSWORD)
            return new PromptStringResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null);

        clearResponse();
        CountDownLatch latch = new CountDownLatch(1);

        // Assumes a PromptStringResponse; another type fails the cast.
        RepositoryListener listener = result -> setResponse(latch, (PromptStringResponse) result);

        UiContext uiContext = new UiContext(context,inflater,certPasswordRequest,listener);

        SmartcardCertPasswordHandler handler = new SmartcardCertPasswordHandler(uiContext);

        PromptParams.PromptResponseType error = null;
        InterruptedException caughtException = null;
        try {
            long timeout = 300L; // in seconds
            // Returns false if 300 seconds pass with no reply.
            boolean success = latch.await(timeout, TimeUnit.SECONDS);
            if (!success) {
                AppLogger.warn("ScardCertPasswordPrompt", "Timeout Occurred while getting response");
                error = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
            }
        } catch (InterruptedException e) {
            caughtException = e;
            AppLogger.info("ScardCertPasswordPrompt", AppLogger.stackTraceOf(e));
            error = PromptParams.PromptResponseType.EXCEPTION_THROWN;
        } finally {
            // The handler is closed on success, timeout and interruption alike.
            handler.dismissAndClear();
        }

        PromptStringResponse result;
        if (error != null)
            result = new PromptStringResponse(error, caughtException);
        else
            result = new PromptStringResponse(response.getPromptResponseType(), response.getException());
        // The entered value is copied whenever a reply was stored, even alongside a timeout error.
        if(response != null){
            result.setValue(response.getValue());
        }

        // Only the response type is logged, not the entered value.
        AppLogger.warn("ScardCertPasswordPrompt", "Setting Response for SmartcardCertList Prompt:" + result.getPromptResponseType() );
        return result;
    }
}
