package com.pelvaro.client.Receiver.util.autoconfig;

/**
 * Receives the result of an asynchronous operation on the main thread.
 */
public interface OnAsynchronousOperationResultListener<T> {
    void onResult(T aResult);
}
