/*
 * Lets code written against IAsyncTask run on Android's AsyncTask. Each instance forwards every
 * AsyncTask callback to an IAsyncTaskDelegate, passing an IAsyncTask handle instead of itself. The
 * handle is built in the constructor and forwards cancel, execute, get and publishProgress back to
 * the AsyncTask. It can be wrapped, for example with a logging wrapper, before the delegate ever
 * sees it. Callers get only the handle from the create methods, never the AsyncTask.
 * wrapWithProgressDialog decorates a delegate so a ProgressDialog is shown before execution,
 * updated from progress values and dismissed on completion or cancellation. Cancelling that dialog
 * cancels the task.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.pelvaro.client.LogHelper.ILogger;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask.IAsyncTaskDelegate;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask.IWrapper;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask.Impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * An AsyncTask wrapper which delegates work to an IAsyncTaskDelegate instance
 *
 * @param <Params>
 *            the type of the parameters sent to the task upon execution.
 * @param <Progress>
 *            the type of the progress units published during the background computation.
 * @param <Result>
 *            the type of the result of the background computation.
 */
public final class DelegatingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    /**
     * Holds the work and its callbacks; it is set once and never replaced.
     */
    private final IAsyncTaskDelegate<Params, Progress, Result> m_delegate;
    /**
     * This handle is passed to the delegate and returned to callers. When a wrapper is given it is
     * the wrapped handle, so the delegate and the caller hold the same object.
     */
    private final IAsyncTask<Params, Progress, Result> m_task;

    /**
     * Creates a new DelegatingAsyncTask instance
     *
     * @param delegate
     *            the delegate to use
     * @return a new DelegatingAsyncTask instance
     */
    public static <Params, Progress, Result> IAsyncTask<Params, Progress, Result> create(@NonNull final IAsyncTaskDelegate<Params, Progress, Result> delegate)
    {
        // The AsyncTask itself is not returned; it stays reachable through the handle's anonymous
        // class, which captures it.
        return new DelegatingAsyncTask<>(delegate).m_task;
    }

    /**
     * Creates a new DelegatingAsyncTask instance
     *
     * @param delegate
     *            the delegate to use
     * @param logger
     *            the logger
     * @return a new DelegatingAsyncTask instance
     */
    public static <Params, Progress, Result> IAsyncTask<Params, Progress, Result> create(@NonNull final IAsyncTaskDelegate<Params, Progress, Result> delegate, @NonNull final ILogger logger)
    {
        // The same logger is used twice: the delegate is wrapped by wrapWithLogging, and the
        // handle by the wrapper from getWrapper.
        return create(Impl.<Params, Progress, Result> wrapWithLogging(delegate, logger), Impl.<Params, Progress, Result> getWrapper(logger));
    }

    /**
     * Creates a new DelegatingAsyncTask instance
     *
     * @param delegate
     *            the delegate to use
     * @param wrapper
     *            the wrapper
     * @return a new DelegatingAsyncTask instance
     */
    public static <Params, Progress, Result> IAsyncTask<Params, Progress, Result> create(@NonNull final IAsyncTaskDelegate<Params, Progress, Result> delegate, @NonNull final IWrapper<IAsyncTask<Params, Progress, Result>> wrapper)
    {
        return new DelegatingAsyncTask<>(delegate, wrapper).m_task;
    }

    private DelegatingAsyncTask(@NonNull final IAsyncTaskDelegate<Params, Progress, Result> delegate)
    {
        m_delegate = delegate;
        // createTask only captures this, and none of its methods runs until the handle is used.
        m_task = createTask(this);
    }

    private DelegatingAsyncTask(@NonNull final IAsyncTaskDelegate<Params, Progress, Result> delegate, @NonNull final IWrapper<IAsyncTask<Params, Progress, Result>> wrapper)
    {
        m_delegate = delegate;
        // The raw handle is built first and then wrapped, and only the wrapped one is kept.
        m_task = wrapper.wrap(createTask(this));
    }

    private static <Params, Progress, Result> IAsyncTask<Params, Progress, Result> createTask(final DelegatingAsyncTask<Params, Progress, Result> asyncTask)
    {
        return new IAsyncTask<Params, Progress, Result>()
        {
            @Override
            public boolean isCancelled()
            {
                return asyncTask.isCancelled();
            }

            @Override
            public boolean cancel(final boolean mayInteruptIfRunning)
            {
                return asyncTask.cancel(mayInteruptIfRunning);
            }

            @Override
            public IAsyncTask<Params, Progress, Result> execute(final Params... params)
            {
                // AsyncTask allows a single execution, so calling execute a second time throws
                // IllegalStateException.
                asyncTask.execute(params);
                // This returns this unwrapped handle, even when m_task holds a wrapped one.
                return this;
            }

            @Override
            public IAsyncTask<Params, Progress, Result> executeOnExecutor(final Executor exec, final Params... params)
            {
                asyncTask.executeOnExecutor(exec, params);
                return this;
            }

            @Override
            public Result get() throws InterruptedException, ExecutionException
            {
                return asyncTask.get();
            }

            @Override
            public void publishProgress(final Progress... values)
            {
                // This goes through a private method of the outer class that calls
                // AsyncTask.publishProgress, and the values then reach onProgressUpdate on the
                // main thread.
                asyncTask.publishProgressFromDelegate(values);
            }
        };
    }

    // Called from IAsyncTask
    private void publishProgressFromDelegate(final Progress... values)
    {
        publishProgress(values);
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the main thread before doInBackground, and the delegate receives the handle
        // rather than this AsyncTask.
        m_delegate.onPreExecute(m_task);
    }

    @Override
    protected void onPostExecute(final Result result)
    {
        m_delegate.onPostExecute(m_task, result);
    }

    @Override
    protected void onProgressUpdate(final Progress... values)
    {
        m_delegate.onProgressUpdate(m_task, values);
    }

    @Override
    protected void onCancelled(final Result result)
    {
        // Because super is not called, AsyncTask's default step of calling onCancelled() from here
        // is skipped. A cancelled run therefore reaches the delegate only through this variant.
        m_delegate.onCancelled(m_task, result);
    }

    @Override
    protected void onCancelled()
    {
        // AsyncTask itself reaches this through the default onCancelled(Result), which is
        // overridden above without calling super.
        m_delegate.onCancelled(m_task);
    }

    @Override
    protected Result doInBackground(final Params... params)
    {
        // Runs on a worker thread, so the delegate's doInBackground must not touch views.
        return m_delegate.doInBackground(m_task, params);
    }

    /**
     * Wraps an AsyncTask instance with a ProgressDialog
     * @param delegate the delegate to use
     * @param progressDialog the progress dialog
     * @return a wrapped IAsyncTaskDelegate with a progress dialog
     */
    public static <Params, Progress, Result> IAsyncTaskDelegate<Params, Progress, Result> wrapWithProgressDialog(final IAsyncTaskDelegate<Params, Progress, Result> delegate, final ProgressDialog progressDialog)
    {
        return new IAsyncTaskDelegate<Params, Progress, Result>()
        {
            @Override
            public Result doInBackground(final IAsyncTask<Params, Progress, Result> task, final Params... params)
            {
                return delegate.doInBackground(task, params);
            }

            @Override
            public void onPostExecute(final IAsyncTask<Params, Progress, Result> task, final Result result)
            {
                // The dialog is dismissed before the inner delegate's onPostExecute runs.
                progressDialog.dismiss();
                delegate.onPostExecute(task, result);
            }

            @Override
            public void onCancelled(final IAsyncTask<Params, Progress, Result> task, final Result result)
            {
                progressDialog.dismiss();
                delegate.onCancelled(task, result);
            }

            @Override
            public void onProgressUpdate(final IAsyncTask<Params, Progress, Result> task, final Progress... values)
            {
                // Only the first value sets the message; for example, values "Loading" and "x"
                // show "Loading".
                if (values.length > 0)
                {
                    final String message = values[0].toString();
                    // A null or zero-length message leaves the dialog's current text unchanged,
                    // but the values are still passed on.
                    if (message != null && message.length() > 0)
                    {
                        progressDialog.setMessage(message);
                    }
                }
                delegate.onProgressUpdate(task, values);
            }

            @Override
            public void onPreExecute(final IAsyncTask<Params, Progress, Result> task)
            {
                // Cancelling the dialog calls cancel(true) on the handle. AsyncTask then calls
                // onCancelled(Result), which dismisses the dialog below.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            task.cancel(true);
                        }
                    });
                // The dialog is shown before the inner delegate's onPreExecute runs, and its
                // cancel listener is already attached when it appears.
                progressDialog.show();
                delegate.onPreExecute(task);
            }

            @Override
            public void onCancelled(final IAsyncTask<Params, Progress, Result> task)
            {
                progressDialog.dismiss();
                delegate.onCancelled(task);
            }
        };
    }
}
