package com.pelvaro.client.Receiver.util.autoconfig.async;

import com.pelvaro.client.Receiver.util.autoconfig.OnAsynchronousOperationResultListener;

import java.util.concurrent.Callable;

/**
 * A job that is set up step by step and then run off the main thread.
 */
public interface AsynchronousOperation<T> {
    AsynchronousOperation<T> withJob(Callable<T> aCallback);

    AsynchronousOperation<T> withJob(Runnable aCallback);

    AsynchronousOperation<T> withResultListener(OnAsynchronousOperationResultListener<T> aCallback);

    void begin();
}
