package com.pelvaro.client.Receiver.usecases;

/**
 * Runs work and posts responses for {@link UseCase}s.
 */
public interface UseCaseExecutor {
    /**
     * Runs the work, off the calling thread in the pooled implementation.
     */
    void execute(Runnable runnable);
    /**
     * Delivers a result callback, on the main handler's thread in the pooled implementation.
     */
    void onResponse(Runnable runnable);
}
