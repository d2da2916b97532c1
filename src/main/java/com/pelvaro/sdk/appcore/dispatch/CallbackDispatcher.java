/*
 * Routes an API result to its callback, calling onSuccess when the result carries no exception and
 * onFailure otherwise. With a Handler the call runs later on that Handler's thread; without one it
 * runs at once on the caller's thread.
 */
package com.pelvaro.sdk.appcore.dispatch;

import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

/**
 * @exclude
 */
public class CallbackDispatcher {
    public static void dispatch(Handler handler, final MamSdkCallback mamSdkCallback, final MamSdkResults mamSdkResults) {
        if (handler != null) { // API method called asynchronously with callback
            // Posting defers delivery to the Handler's looper, so the callback runs after dispatch
            // has returned. deliver then applies the same success/failure test on that thread.
            handler.post(() -> deliver(mamSdkResults, mamSdkCallback));
        } else if (mamSdkResults.mamSdkException == null) // API method called synchronously
        {
            mamSdkCallback.onSuccess(mamSdkResults);
        } else {
            mamSdkCallback.onFailure(mamSdkResults);
        }
    }

    private static void deliver(MamSdkResults mamSdkResults, MamSdkCallback mamSdkCallback) {
        if (mamSdkResults.mamSdkException == null) {
            mamSdkCallback.onSuccess(mamSdkResults);
        } else {
            mamSdkCallback.onFailure(mamSdkResults);
        }
    }
}
