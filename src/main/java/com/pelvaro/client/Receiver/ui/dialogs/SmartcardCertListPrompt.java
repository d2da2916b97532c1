/*
 * Shows a smartcard certificate list and blocks until a number comes back, using the same latch
 * pattern as the other prompts. The listener stores the PromptNumberResponse and counts the latch
 * down. prompt waits up to 300 seconds, then disposes the SmartcardCertListHandler in a finally
 * block. The result carries the error if there was a timeout or interruption, and the reply's own
 * type otherwise. The reply must arrive on another thread, and one instance serves one prompt at a
 * time.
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

import app.params2.CertListRequest;
import app.params2.PromptNumberResponse;
import app.params2.UiContext;

public class SmartcardCertListPrompt {
    private final Context context;
    private final LayoutInflater inflater;

    public SmartcardCertListPrompt(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    /**
     * Left in place after prompt returns, until the next call clears it.
     */
    private PromptNumberResponse response;

    private void clearResponse()
    {
        this.response = null;
    }
    /**
     * The number is stored before the latch is released, so the waiting thread reads it after
     * await.
     */
    private void setResponse(CountDownLatch latch, PromptNumberResponse response)
    {
        this.response = response;
        latch.countDown();
    }

    public PromptNumberResponse prompt(PromptContract.RequestType requestType,
                                                         CertListRequest certListRequest)
    {
        // A wrong request type gives INVALID_REQUEST with number -1, and no UI is created.
        if(requestType != PromptContract.RequestType.CERT_LIST)
        {
            PromptNumberResponse nullResponse= new PromptNumberResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null);
            nullResponse.setNumber(-1);
            return nullResponse;
        }

        clearResponse();
        CountDownLatch latch = new CountDownLatch(1);
        // The reply is cast to PromptNumberResponse; other types fail the cast.
        RepositoryListener listner = response -> setResponse(latch, (PromptNumberResponse) response);
        UiContext uiContext = new UiContext(context,inflater,certListRequest, listner);
        SmartcardCertListHandler handler = new SmartcardCertListHandler(uiContext);

        PromptParams.PromptResponseType error = null;
        InterruptedException caughtException = null;
        try {
            long timeout = 300L; // in seconds
            // A false return means no reply within 300 seconds.
            boolean success = latch.await(timeout, TimeUnit.SECONDS);
            if (!success) {
                AppLogger.warn("SmartcardCertListPrompt", "Timeout Occurred while getting response");
                error = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
            }
        } catch (InterruptedException e) {
            caughtException = e;
            AppLogger.info("SmartcardCertListPrompt", AppLogger.stackTraceOf(e));
            error = PromptParams.PromptResponseType.EXCEPTION_THROWN;
        } finally {
            // Disposed on every path, including timeout and interruption.
            handler.dispose();
        }
        PromptNumberResponse result;
        if (error != null)
            result = new PromptNumberResponse(error, caughtException);
        else
            result = new PromptNumberResponse(response.getPromptResponseType(), response.getException());

        // The number is copied whenever a reply was stored, so a late reply's number comes with a
        // timeout result.
        if(response != null) {
            result.setNumber(response.getNumber());
        }

        // Only the response type is logged, not the chosen number.
        AppLogger.warn("SmartcardCertListPrompt", "Setting Response for SmartcardCertList Prompt:" + result.getPromptResponseType() );
        return result;
    }


}
