/*
 * Runs use-case work on a fixed pool of five threads and posts responses through an Android
 * Handler; both methods ignore a null runnable.
 */
package com.pelvaro.client.Receiver.usecases;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUseCaseExecutor implements UseCaseExecutor {

    private ExecutorService threadPool = Executors.newFixedThreadPool(5);
    /**
     * new Handler() binds to the looper of the constructing thread, so responses run on whichever
     * thread created this executor.
     */
    private final Handler mainHandler = new Handler();


    public ThreadPoolUseCaseExecutor() {}

    @Override
    public void execute(Runnable runnable) {
        if (null != runnable) {
            threadPool.execute(runnable);
        }
    }

    @Override
    public void onResponse(Runnable runnable) {
        if (null != runnable) {
            mainHandler.post(runnable);
        }
    }
}
