/*
 * Forwards an authenticated request's result to native code identified by a stored pointer.
 */
package com.pelvaro.network.authDelegate

import android.util.Log
import com.pelvaro.network.NetworkResponse
import com.pelvaro.util.CtxError

class CtxAuthenticatingHttpRequestCallback(private var nativePtr: Long): ICtxAuthenticatingHttpRequestCallback {

    external fun nativeOnComplete(
        nativePtr: Long,
        networkResponse: NetworkResponse?,
        error: CtxError?
    );

    override fun onComplete(response: NetworkResponse?, error: CtxError?) {
        Log.i("CtxAuthenticatingHttpRequestCallback", "CtxAuthenticatingHttpRequestCallback onComplete called with response: $response, error: $error")
        // The pointer is zeroed after forwarding, so any later call passes 0 to native code
        // instead of the original pointer.
        nativeOnComplete(nativePtr, response, error);
        nativePtr = 0L
    }
}
