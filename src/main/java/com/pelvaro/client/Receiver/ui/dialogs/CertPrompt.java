/*
 * Asks the user about a certificate warning and waits for the answer on the calling thread.
 * promptUser builds a controller whose callback stores the reply in mResponse and releases a
 * one-count latch. It wraps that controller, the context, the inflater and the request in a
 * HandlerRequest for a CertHandler, then waits up to 300 seconds. The handler is dismissed in
 * every outcome, and the reply is copied into a new CertResponse before mResponse is cleared.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams.CertRequest;
import com.pelvaro.client.Receiver.params.PromptParams.CertResponse;
import com.pelvaro.client.Receiver.params.PromptParams.HandlerRequest;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CertPrompt implements PromptContract.Dialog<CertRequest, CertResponse> {
    private static final String TAG = "LoginPrompt";

    private final Context mContext;
    private final LayoutInflater mInflater;
    @Nullable
    private CertResponse mResponse;

    public CertPrompt(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
    }

    @Override
    public CertResponse promptUser(@NonNull PromptContract.RequestType requestType, @NonNull CertRequest request) {
        switch (requestType) {
            case CERT_WARNING:
                clearResponse();
                final CountDownLatch latch = new CountDownLatch(1);
                PromptContract.PromptController<CertResponse> controller = new PromptContract.PromptController<CertResponse>() {
                    @Override
                    public void receiveResponse(CertResponse response) {
                        mResponse = response;
                        latch.countDown();
                    }
                };

                final HandlerRequest<CertRequest> handlerRequest = new HandlerRequest<>(mContext, mInflater, request, controller);

                PromptResponseType responseType = null;
                Exception exception = null;

                CertHandler handler = new CertHandler(handlerRequest);

                try {
                    // await returns true as soon as the callback counts the latch down. It returns
                    // false if 300 seconds (five minutes) pass first.
                    boolean success = latch.await(300L, TimeUnit.SECONDS);
                    if (!success) {//timeout has occurred
                        Log.w(TAG, "Timeout Occurred while getting user response");
                        responseType = PromptResponseType.TIMEOUT_OCCURRED;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    responseType = PromptResponseType.EXCEPTION_THROWN;
                    exception = e;
                } finally {
                    handler.dismiss();
                }

                CertResponse response;
                // A non-null responseType means a timeout or an interruption, so mResponse is not
                // read. Otherwise the callback released the latch and mResponse holds the user's
                // answer.
                if (responseType != null) {
                    response = new CertResponse(responseType, exception);
                } else {
                    response = new CertResponse(mResponse.getResult(), mResponse.getException());
                }

                clearResponse();
                return response;
            // Any request type other than CERT_WARNING returns INVALID_REQUEST at once, with no
            // handler created and no wait.
            default:
                return new CertResponse(PromptResponseType.INVALID_REQUEST, null);
        }
    }

    private void clearResponse() {
        mResponse = null;
    }
}
