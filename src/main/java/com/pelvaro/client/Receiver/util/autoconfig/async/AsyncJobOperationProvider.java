package com.pelvaro.client.Receiver.util.autoconfig.async;

/**
 * Runs each operation as an AsyncJob.
 */
public class AsyncJobOperationProvider implements AsynchronousOperationProvider {
    @Override
    public <T> AsynchronousOperation<T> get() {
        return new AsyncJob.AsyncJobBuilder<>();
    }
}
