/*
 * Runs use case work on a fixed pool of background threads and posts responses through an Android
 * Handler, so responses run on the Looper of the thread that built the scheduler. Both methods
 * ignore null runnables.
 */
package com.pelvaro.client.Receiver.usecases;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolScheduler implements UseCaseScheduler {

    private static final int POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 5;
    private static final int TIMEOUT = 30;

    private final Handler mHandler;
    private ExecutorService mThreadPoolExecutor;


    public ThreadPoolScheduler() {
        // The no-argument Handler binds to the constructing thread's Looper, so construction needs
        // a thread that has one.
        mHandler = new Handler();
        mThreadPoolExecutor = Executors.newFixedThreadPool(5);
    }

    protected Handler getHandler() {
        return mHandler;
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        if (runnable != null) {
            mThreadPoolExecutor.execute(runnable);
        }
    }

    @Override
    public void onResponse(@NonNull Runnable runnable) {
        if (runnable != null) {
            mHandler.post(runnable);
        }
    }

}
