/*
 * Shows a login prompt and blocks the calling thread until a response arrives or 300 seconds pass,
 * then returns a copy of the outcome. promptUser builds a controller whose receiveResponse stores
 * the answer in mResponse and releases a one-count latch. The controller goes to a LoginHandler
 * inside a HandlerRequest, together with the context, inflater and request. After the wait, the
 * handler is dismissed and the outcome becomes a fresh LoginResponse.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoginPrompt implements PromptContract.Dialog<PromptParams.LoginRequest, PromptParams.LoginResponse>
{
    private static final String TAG = "LoginPrompt";

    private final Context mContext;
    private final LayoutInflater mInflater;

    @NonNull
    private PromptParams.LoginResponse mResponse;


    public LoginPrompt(Context context, LayoutInflater inflater)
    {
        mContext = context;
        mInflater = inflater;
    }

    private void clearResponse()
    {
        mResponse = null;
    }

    @Override
    public synchronized PromptParams.LoginResponse promptUser(@NonNull PromptContract.RequestType type, @NonNull PromptParams.LoginRequest request)
    {
        PromptParams.LoginResponse response;

        if (type != PromptContract.RequestType.LOGIN)
        {
            response = new PromptParams.LoginResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null);
        }
        else
        {
            clearResponse();

            // A count of one means the first receiveResponse call ends the wait.
            final CountDownLatch latch = new CountDownLatch(1);

            final PromptContract.PromptController<PromptParams.LoginResponse> controller = new PromptContract.PromptController<PromptParams.LoginResponse>() {
                @Override
                public void receiveResponse(PromptParams.LoginResponse resp)
                {
                    mResponse = resp;
                    latch.countDown();
                }
            };

            PromptParams.HandlerRequest<PromptParams.LoginRequest> hreq = new PromptParams.HandlerRequest<>
                    (mContext, mInflater, request, controller);

            final LoginHandler handler = new LoginHandler(hreq);

            PromptParams.PromptResponseType respType = null;
            Exception exception = null;
            try
            {
                // await returns false if 300 seconds pass with no response. When a response
                // arrives it returns true, and respType stays null.
                if (!latch.await(300L, TimeUnit.SECONDS))
                {
                    Log.i(TAG, "Timeout Occurred while getting user response");
                    respType = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
                }
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
                respType = PromptParams.PromptResponseType.EXCEPTION_THROWN;
                exception = ex;
            }
            finally
            {
                // Runs on every path, so the handler is dismissed after an answer, a timeout or an
                // interruption.
                handler.dismiss();
            }

            if (respType != null)
            {
                // On timeout or interruption generate a new response
                response = new PromptParams.LoginResponse(respType, exception);
                // On these paths the credentials are an empty map, not left unset.
                response.setCredentials(new HashMap<>());
            }
            else
            {
                response = new PromptParams.LoginResponse(mResponse.getResult(), mResponse.getException());
                // Copying into a new map means the returned response does not share the received
                // response's credentials map.
                response.setCredentials(new HashMap<>(mResponse.getCredentials()));
            }

            Log.i(TAG, "Setting Response for Login Prompt:" + response.getResult());

            // Cleared so a later call on this instance starts with no leftover response.
            clearResponse();
        }

        return response;
    }
}
