/*
 * Picks a prompt class by request type, casts the request to that class's request type, runs its
 * blocking promptUser, and casts the result back to S. Each call makes a new prompt instance, so
 * no prompt state carries over between calls.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams;

public class PromptFactory<T extends PromptContract.Request, S extends PromptContract.Response> implements PromptContract.Dialog<T, S>
{
    private static final String TAG = "PromptFactory";

    @NonNull
    private final Context mContext;
    @NonNull
    private final LayoutInflater mInflater;

    public PromptFactory(@NonNull Context context, @NonNull LayoutInflater inflater)
    {
        mContext = context;
        mInflater = inflater;
    }

    @Override
    @NonNull
    public S promptUser(@NonNull PromptContract.RequestType type, @NonNull T request)
    {
        S response = null;
        switch (type)
        {
            case DEMO_REGISTRATION:
                DemoPrompt demo_prompt = new DemoPrompt(mContext, mInflater);
                PromptParams.DemoRequest doReq = (PromptParams.DemoRequest)request;
                response = (S)demo_prompt.promptUser(type, doReq);
                break;

            case LOGIN:
                LoginPrompt login_prompt = new LoginPrompt(mContext, mInflater);
                PromptParams.LoginRequest lReq = (PromptParams.LoginRequest)request;
                response = (S)login_prompt.promptUser(type, lReq);
                break;

            case USER_SELECTOR:
                SelectorPrompt sel_prompt = new SelectorPrompt(mContext, mInflater);
                PromptParams.SelectorRequest sReq = (PromptParams.SelectorRequest)request;
                response = (S)sel_prompt.promptUser(type, sReq);
                break;

            case CERT_WARNING:
                CertPrompt cert_prompt = new CertPrompt(mContext, mInflater);
                PromptParams.CertRequest cReq = (PromptParams.CertRequest)request;
                response = (S)cert_prompt.promptUser(type, cReq);
                break;
            // Any type without a case logs a warning and returns null.
            default:
                Log.w(TAG, "No Prompt Provider for type:" + type);
                break;
        }

        return response;
    }
}
