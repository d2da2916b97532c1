package com.pelvaro.network

import com.pelvaro.util.CtxError

class CtxNativeCompletionHandler(private var nativePtr: Long) : NetworkRequestCompletionCallback {
    /**
     * Result is passed as the enum ordinal, so reordering HttpRequestResult changes the values
     * native code receives.
     */
    external fun nativeOnComplete(
        nativePtr: Long,
        result: Int, // Ordinal value of HttpRequestResult
        response: NetworkResponse?,
        error: CtxError?,
        transaction: ICtxAsynchronousTransaction?
    )

    /**
     * The pointer is zeroed after the native call, so a second onComplete passes 0 instead of the
     * same native pointer.
     */
    override fun onComplete(
        result: HttpRequestResult,
        response: NetworkResponse?,
        error: CtxError?,
        transaction: CtxAsynchronousTransaction?
    ) {
        // Call the native method
        nativeOnComplete(nativePtr, result.ordinal, response, error, transaction)
        // Clear the native pointer after use
        nativePtr = 0
    }
}
