/*
 * Runs a single Callable on Android's AsyncTask thread pool and hands its result to an optional
 * listener on the main thread. Callers build a job through AsyncJobBuilder: withJob supplies the
 * work, with a Runnable wrapped so that it yields null, withResultListener adapts the public
 * listener type, and begin creates a fresh AsyncJob and starts it. Failures inside the job are
 * logged and reach the listener as a null result.
 */
package com.pelvaro.client.Receiver.util.autoconfig.async;

import android.os.AsyncTask;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.OnAsynchronousOperationResultListener;

import java.util.concurrent.Callable;

class AsyncJob<T> extends AsyncTask<Callable<T>, Void, T> {

    private static final String TAG = "AsyncJob";
    private OnResultListener<T> mOnResultListener;

    AsyncJob(OnResultListener<T> aOnResultListener) {
        mOnResultListener = aOnResultListener;
    }
    AsyncJob() {
    }

    /**
     * Runs the Runnable through AsyncTask's static execute, apart from this task's own state, so
     * no listener hears about it.
     */
    void begin(Runnable aRunnable) {
        AsyncTask.execute(aRunnable);
    }

    AsyncTask<Callable<T>, Void, T> begin(Callable<T> aJob) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aJob);
    }

    /**
     * Only the first callable is run. If it throws, including the NullPointerException raised when
     * no job was set, the message is logged and null is returned, so the listener cannot tell a
     * failure from a null result.
     */
    @SafeVarargs
    @Override
    protected final T doInBackground(Callable<T>... aCallable) {
        try {
            return aCallable[0].call();
        } catch (Exception lE) {
            AppLogger.info(TAG, "doInBackground: " + lE.getLocalizedMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(T aResult) {
        if (mOnResultListener != null) {
            mOnResultListener.onResult(aResult);
        }
    }

    interface OnResultListener<T> {
        void onResult(T aResult);
    }

    public static final class AsyncJobBuilder<T> implements AsynchronousOperation<T> {
        private Callable<T> callable;
        private OnResultListener<T> mOnResultListener;

        @Override
        public AsynchronousOperation<T> withJob(Callable<T> aCallback) {
            callable = aCallback;
            return this;
        }

        @Override
        public AsynchronousOperation<T> withJob(Runnable aCallback) {
            callable = () -> {
                aCallback.run();
                return null;
            };
            return this;
        }

        @Override
        public void begin() {
            // The listener is read when begin is called, so withResultListener must come before
            // begin to take effect.
            new AsyncJob<>(mOnResultListener).begin(callable);
        }

        @Override
        public AsynchronousOperation<T> withResultListener(OnAsynchronousOperationResultListener<T> aCallback) {
            mOnResultListener = aCallback::onResult;
            return this;
        }
    }
}
