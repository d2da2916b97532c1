package com.pelvaro.client.Receiver.util.autoconfig.async;

/**
 * Hands out a new asynchronous operation for each job.
 */
public interface AsynchronousOperationProvider {
    <T> AsynchronousOperation<T> get();
}
