/*
 * Collects demo registration details from the user through a DemoHandler. promptUser wires a
 * controller that stores the reply in mResponse and releases a one-count latch. It hands the
 * controller to the handler inside a HandlerRequest, waits up to 300 seconds, and dismisses the
 * handler whatever the outcome. The result, exception, first name, last name and email address are
 * copied from the reply into a new DemoResponse, which is logged and returned after mResponse is
 * cleared.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams.DemoRequest;
import com.pelvaro.client.Receiver.params.PromptParams.DemoResponse;
import com.pelvaro.client.Receiver.params.PromptParams.HandlerRequest;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Warning: promptUser blocks until the user responds or the wait times out
 */
public class DemoPrompt implements PromptContract.Dialog<DemoRequest, DemoResponse> {
    private static final String TAG = "DemoPrompt";

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Written by the controller callback and read only after the latch releases. It is reset to
     * null before and after each DEMO_REGISTRATION prompt.
     */
    private DemoResponse mResponse;

    public DemoPrompt(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
    }

    @Override
    public DemoResponse promptUser(@NonNull PromptContract.RequestType requestType, @NonNull DemoRequest request) {
        switch (requestType) {
            case DEMO_REGISTRATION:
                clearResponse();
                final CountDownLatch latch = new CountDownLatch(1);
                PromptContract.PromptController<DemoResponse> controller = new PromptContract.PromptController<DemoResponse>() {
                    @Override
                    public void receiveResponse(DemoResponse response) {
                        mResponse = response;
                        latch.countDown();
                    }
                };
                final HandlerRequest<DemoRequest> handlerRequest = new HandlerRequest<>(mContext, mInflater, request, controller);

                PromptResponseType responseType = null;
                Exception exception = null;

                DemoHandler handler = new DemoHandler(handlerRequest);

                try {
                    // true once the callback has counted the latch down. false when 300 seconds
                    // pass first, which leads to TIMEOUT_OCCURRED.
                    boolean success = latch.await(300L, TimeUnit.SECONDS);
                    if (!success) {//timeout has occurred
                        Log.i(TAG, "Timeout Occurred while getting user response");
                        responseType = PromptResponseType.TIMEOUT_OCCURRED;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    responseType = PromptResponseType.EXCEPTION_THROWN;
                    exception = e;
                } finally {
                    handler.dismiss();
                }

                DemoResponse response;
                // A timeout or an interruption carries no user data, so the name and email fields
                // are all null. Only an interruption also carries its exception.
                if (responseType != null) {
                    response = new DemoResponse(responseType, exception, null, null, null);
                } else {
                    response = new DemoResponse(mResponse.getResult(), mResponse.getException(), mResponse.getFirstName(), mResponse.getLastName(), mResponse.getEmailAddress());
                }
                Log.i(TAG, "Setting Response for Demo Prompt:" + response.getResult());
                clearResponse();
                return response;
            default:
                // Request types other than DEMO_REGISTRATION get INVALID_REQUEST, with no handler
                // created and no wait.
                return new DemoResponse(PromptResponseType.INVALID_REQUEST, null, null, null, null);
        }
    }

    private void clearResponse() {
        mResponse = null;
    }
}
