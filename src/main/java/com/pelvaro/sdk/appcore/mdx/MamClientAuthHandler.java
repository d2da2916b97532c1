package com.pelvaro.sdk.appcore.mdx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;

import java.util.HashMap;

/**
 * Receives MamClientAuthActivity's reply to a SecureHub auth request (obj holds the failure, the
 * data the app info SecureHub returned), applies it to the SecureHub client and tells the callback.
 */
class MamClientAuthHandler extends Handler {
    private final MamSdkCallback callback;

    MamClientAuthHandler(MamSdkCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        MamSdkResults results = new MamSdkResults();
        if (msg.obj instanceof MamSdkException) {
            results.mamSdkException = (MamSdkException) msg.obj;
            callback.onFailure(results);
            return;
        }
        Bundle data = msg.getData();
        SecureHubMamClient client = SecureHubMamClient.currentInstance();
        if (client != null && data != null && !data.isEmpty()) {
            client.applyAppInfo(data);
        }
        results.policies = SecureHubMamClient.getPolicies();
        results.properties = new HashMap<>(SecureHubMamClient.clientProperties);
        callback.onSuccess(results);
    }
}
