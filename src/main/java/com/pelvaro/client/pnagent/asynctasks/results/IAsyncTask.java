package com.pelvaro.client.pnagent.asynctasks.results;

import com.pelvaro.client.LogHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * An interface shadowing  an AsyncTask.
 * <p/>
 * The primary reason for this is to allow implementations to decorate the AsyncTask, so that the wrapping
 * object only has to be defined once.
 * <p/>
 * This interface mirrors the functional signature of the AsyncTask (as opposed to the internal abstract callback
 * methods).
 * <p/>
 * The primary access is therefore via {@link #execute(Object[])}.
 * <p/>
 * The secondary access is via {@link #cancel(boolean)}.
 * <p/>
 * The final entry-point, {@link #get()}, blocks until the task has completed and returns its result.
 */
public interface IAsyncTask<Params, Progress, Result> {

    /**
     * Mirrors {@link AsyncTask#cancel(boolean)}.
     * 
     * @param mayInterruptIfRunning
     *            Forwards the value to the wrapped AsyncTask's method.
     * @return The result from the AsyncTask's method.
     */
    public boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Holds functionality that is useful across implementations and also mirrors field functionality for easy
     * porting/hacking.
     */
    public class Impl {

        /**
         * Turns an array into a string list suitable for logging.
         * <p/>
         * Assumes that each element in the array has a meaningful {@link #toString()}.
         * 
         * @param elements
         *            The list of elements to "print".
         * @return A string representing said list.
         */
        private static <T> String arrayToString(T... elements) {

            // Example: elements "a" and "b" give "[ a  b ]", with two spaces between items. An
            // empty array gives "[]".
            StringBuilder sb = new StringBuilder("[");

            // A null element throws NullPointerException, as does a null array passed as the
            // varargs itself.
            for (T element : elements) {
                sb.append(" ").append(element.toString()).append(" ");
            }

            return sb.append("]").toString();
        }

        /**
         * Wraps an existing {@link com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask<Params,Progress,Result>}
         * with logging functionality.
         * <p/>
         * No modifications are made to the passed instance, and instead a new instance is created.
         * 
         * @param asyncTask
         *            The task to wrap.
         * @param logger
         *            The logger used for all messages from this wrapper.
         * @return A wrapped instance - or the original instance, if the logger was {@code null}.
         */
        public static <Params, Progress, Result> IAsyncTask<Params, Progress, Result> wrapWithLogging(
                final IAsyncTask<Params, Progress, Result> asyncTask, final LogHelper.ILogger logger) {

            // Without a logger there is nothing to wrap.
            return (logger != null) ? new IAsyncTask<Params, Progress, Result>() {

                // Each wrapped call logs on entry and again after the delegated call returns. If
                // the call throws, the second line is never logged.
                @Override
                public boolean isCancelled() {

                    logger.log("isCancelled()");

                    final boolean result = asyncTask.isCancelled();

                    logger.log("isCancelled() returned " + result);

                    return result;
                }

                @Override
                public boolean cancel(final boolean mayInteruptIfRunning) {

                    logger.log("cancel(" + mayInteruptIfRunning + ")");

                    final boolean result = asyncTask.cancel(mayInteruptIfRunning);

                    logger.log("cancel() returned " + result);

                    return result;
                }

                @Override
                public IAsyncTask<Params, Progress, Result> execute(final Params... params) {

                    // Params are turned into a string before delegating, so each parameter's
                    // toString runs on the calling thread.
                    logger.log("execute(" + Impl.arrayToString(params) + ")");

                    // Returns what the inner task returns, usually that inner task itself, not
                    // this wrapper. Chained calls therefore bypass the logging.
                    final IAsyncTask<Params, Progress, Result> result = asyncTask.execute(params);

                    logger.log("execute() returned");

                    return result;
                }

                @Override
                public IAsyncTask<Params, Progress, Result> executeOnExecutor(final Executor exec,
                        final Params... params) {

                    logger.log("executeOnExecutor(" + Impl.arrayToString(params) + ")");

                    final IAsyncTask<Params, Progress, Result> result = asyncTask.executeOnExecutor(exec, params);

                    logger.log("executeOnExecutor() returned");

                    return result;
                }

                // get blocks, so the "returned" line shows when the wait has ended, not when the
                // task finished.
                @Override
                public Result get() throws InterruptedException, ExecutionException {

                    logger.log("get()");

                    final Result result = asyncTask.get();

                    logger.log("get() returned " + result);

                    return result;
                }

                @Override
                public void publishProgress(final Progress... values) {

                    // Values are logged through arrayToString, so a null progress value throws
                    // NullPointerException before it is forwarded.
                    logger.log("publishProgress(" + Impl.arrayToString(values) + ")");

                    asyncTask.publishProgress(values);

                    logger.log("publishProgress() returned");
                }
            } : asyncTask;
        }

        /**
         * Wraps an existing delegate with logging functionality.
         * 
         * @param asyncTaskDelegate
         *            The delegate to wrap and return.
         * @param logger
         *            The logger to apply to the wrapper delegate.
         * @return A wrapped delegate - or the original delegate, if the logger was {@code null}.
         */
        public static <Params, Progress, Result> IAsyncTaskDelegate<Params, Progress, Result> wrapWithLogging(
                final IAsyncTaskDelegate<Params, Progress, Result> asyncTaskDelegate, final LogHelper.ILogger logger) {

            // Same pattern as the task wrapper: a null logger returns the delegate itself,
            // unwrapped.
            return (logger != null) ? new IAsyncTaskDelegate<Params, Progress, Result>() {

                @Override
                public void onPreExecute(IAsyncTask<Params, Progress, Result> asyncTask) {

                    logger.log("onPreExecute()");

                    asyncTaskDelegate.onPreExecute(asyncTask);

                    logger.log("onPreExecute() returned");
                }

                @Override
                public void onPostExecute(IAsyncTask<Params, Progress, Result> asyncTask, Result result) {

                    // Result is concatenated into the string, so a null result prints as "null"
                    // rather than failing.
                    logger.log("onPostExecute(" + result + ")");

                    asyncTaskDelegate.onPostExecute(asyncTask, result);

                    logger.log("onPostExecute() returned");
                }

                @Override
                public void onProgressUpdate(IAsyncTask<Params, Progress, Result> asyncTask, Progress... values) {

                    logger.log("onProgressUpdate(" + Impl.arrayToString(values) + ")");

                    asyncTaskDelegate.onProgressUpdate(asyncTask, values);

                    logger.log("onProgressUpdate() returned");
                }

                @Override
                public void onCancelled(IAsyncTask<Params, Progress, Result> asyncTask, Result result) {

                    logger.log("onCancelled(" + result + ")");

                    asyncTaskDelegate.onCancelled(asyncTask, result);

                    logger.log("onCancelled() returned");
                }

                @Override
                public void onCancelled(IAsyncTask<Params, Progress, Result> asyncTask) {

                    logger.log("onCancelled()");

                    asyncTaskDelegate.onCancelled(asyncTask);

                    logger.log("onCancelled() returned");
                }

                @Override
                public Result doInBackground(IAsyncTask<Params, Progress, Result> asyncTask, Params... params) {

                    // The start time is taken before the entry log, so the reported duration
                    // includes the time spent logging parameters.
                    final long startTime = System.currentTimeMillis();

                    logger.log("doInBackground(" + Impl.arrayToString(params) + ")");

                    final Result result = asyncTaskDelegate.doInBackground(asyncTask, params);

                    // Wall-clock milliseconds, so a change to the system clock during the call can
                    // skew the figure or make it negative.
                    logger.log("doInBackground() returned after " + (System.currentTimeMillis() - startTime) + "ms");

                    return result;
                }
            } : asyncTaskDelegate;
        }

        /**
         * Provides a LogHelper.ILogger for internal tasks.
         * <p/>
         * The externally specified prefix is added to all messages emitted by the logger.
         * 
         * @param prefix
         *            Prefix used for all messages emitted by the logger.
         * @return The LogHelper.ILogger used by the implementations.
         */
        public static LogHelper.ILogger getTaskLogger(String prefix) {

            // Logger with a buffer limit of 1MB.
            return LogHelper.getLogger(4, 1048576L, prefix);
        }

        /**
         * Gets a wrapper specialized for the concrete instantiation with set types.
         * 
         * @param logger
         *            The logger to apply to the taks of the specified generic type.
         * @return The wrapper for said type.
         */
        public static <Params, Progress, Result> IWrapper<IAsyncTask<Params, Progress, Result>> getWrapper(
                final LogHelper.ILogger logger) {

            // Each call builds a new wrapper that holds the logger. A null logger yields a wrapper
            // that returns tasks unchanged.
            return new IWrapper<IAsyncTask<Params, Progress, Result>>() {

                @Override
                public IAsyncTask<Params, Progress, Result> wrap(final IAsyncTask<Params, Progress, Result> task) {
                    // The IAsyncTask overload is chosen here because of the parameter type.
                    return wrapWithLogging(task, logger);
                }
            };
        }
    }

    /**
     * Provides an easily wrapable interface to generalized wrapping methods.
     * <p/>
     * This allows for reusable manipulation of an object.
     */
    public interface IWrapper<T> {

        /**
         * Wraps a specified instance.
         * 
         * @param instance
         *            The instance to create a wrapper for.
         * 
         * @return The wrapper around the instance.
         */
        public T wrap(T instance);
    }

    /**
     * Mirrors {@link AsyncTask#publishProgress(Object[])}.
     *
     * @param progress
     *            Forwards the value to the wrapped AsyncTask's method.
     */
    public void publishProgress(Progress... progress);

    /**
     * The "Delegate" in the delegate pattern for the AsyncTask. This interface is a simpler abstraction
     * hiding internal details of the AsyncTask.
     * 
     * @param <Params>
     *            Parameters passed to the task.
     * @param <Progress>
     *            Periodic progress updates from the task.
     * @param <Result>
     *            Final result from the task.
     */
    public interface IAsyncTaskDelegate<Params, Progress, Result> {

        /**
         * @param task The task this action is running on.
         */
        public void onPreExecute(IAsyncTask<Params, Progress, Result> task);

        /**
         * @param task The task this action is running on.
         */
        public void onPostExecute(IAsyncTask<Params, Progress, Result> task, Result result);

        /**
         * @param task The task this action is running on.
         */
        public void onProgressUpdate(IAsyncTask<Params, Progress, Result> task, Progress... values);

        /**
         * @param task The task this action is running on.
         */
        public void onCancelled(IAsyncTask<Params, Progress, Result> task, Result result);

        /**
         * @param task The task this action is running on.
         */
        public void onCancelled(IAsyncTask<Params, Progress, Result> task);

        /**
         * See {@link AsyncTask#doInBackground(Object...)}.
         * 
         * @param task The task this action is running on.
         */
        public Result doInBackground(IAsyncTask<Params, Progress, Result> task, Params... params);
    }

    /**
     * Does nothing for every callback except doInBackground, which stays abstract, so subclasses
     * must supply only the work itself.
     */
    public abstract class DefaultDelegate<Params, Progress, Result> implements IAsyncTaskDelegate<Params, Progress, Result> {

        /** {@inheritDoc} */
        @Override
        public void onPreExecute(final IAsyncTask<Params, Progress, Result> task) {
        }

        /** {@inheritDoc} */
        @Override
        public void onPostExecute(final IAsyncTask<Params, Progress, Result> task, final Result result) {
        }

        /** {@inheritDoc} */
        @Override
        public void onProgressUpdate(final IAsyncTask<Params, Progress, Result> task, final Progress... values) {
        }

        /** {@inheritDoc} */
        @Override
        public void onCancelled(final IAsyncTask<Params, Progress, Result> task, final Result result) {
        }

        /** {@inheritDoc} */
        @Override
        public void onCancelled(final IAsyncTask<Params, Progress, Result> task) {
        }
    }

    /**
     * Mirrors {@link AsyncTask#executeOnExecutor(java.util.concurrent.Executor, Object[])}.
     * 
     * @param exec
     *            Forwards the value to the wrapped AsyncTask's method.
     * @param params
     *            Forwards the value to the wrapped AsyncTask's method.
     * @return The result from the AsyncTask's method.
     */
    public IAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params);

    /**
     * Mirrors {@link AsyncTask#execute(Object[])}.
     * 
     * @param params
     *            Forwards the value to the wrapped AsyncTask's method.
     * @return The result from the AsyncTask's method.
     */
    public IAsyncTask<Params, Progress, Result> execute(Params... params);

    /**
     * Mirrors {@link AsyncTask#get()}.
     * 
     * @return The result from the AsyncTask's method.
     */
    public Result get() throws InterruptedException, java.util.concurrent.ExecutionException;

    /**
     * Mirrors {@link AsyncTask#isCancelled()}.
     * 
     * @return The result from the AsyncTask's method.
     */
    public boolean isCancelled();

    /**
     * Provides an <I>empty</I> implementation of {@link IAsyncTask<Params,Progress,Result>}, but passing through calls
     * to an underlying implementation.
     * <p/>
     * This on the surface has limited value, but it true value comes in implementations - it allows partial
     * implementations for hooking &amp; recording specific signals/values/calls.
     * 
     * @param <Params>
     *            Parameters passed to the task.
     * @param <Progress>
     *            Type of progress result returned by the task during it's execution.
     * @param <Result>
     *            Type of result returned by the task at the end of it's execution.
     */
    public abstract class PassThroughIAsyncTask<Params, Progress, Result> implements IAsyncTask<Params, Progress, Result> {

        /**
         * The underlying task calls are simply forwarded to.
         */
        private final IAsyncTask<Params, Progress, Result> m_underlyingTask;

        /**
         * Sole constructor.
         * 
         * @param underlyingTask
         *            The task calls are simply forwarded to.
         */
        protected PassThroughIAsyncTask(final IAsyncTask<Params, Progress, Result> underlyingTask) {
            // A null task is accepted here but makes every forwarded call throw
            // NullPointerException.
            m_underlyingTask = underlyingTask;
        }

        @Override
        public IAsyncTask<Params, Progress, Result> execute(final Params... params) {
            // Returns the underlying task's return value, not this wrapper, so hooks in a subclass
            // are lost on a chained call.
            return m_underlyingTask.execute(params);
        }

        @Override
        public IAsyncTask<Params, Progress, Result> executeOnExecutor(final Executor exec, final Params... params) {
            return m_underlyingTask.executeOnExecutor(exec, params);
        }

        @Override
        public Result get() throws InterruptedException, java.util.concurrent.ExecutionException {
            return m_underlyingTask.get();
        }

        @Override
        public boolean isCancelled() {
            return m_underlyingTask.isCancelled();
        }

        @Override
        public boolean cancel(boolean mayInteruptIfRunning) {
            return m_underlyingTask.cancel(mayInteruptIfRunning);
        }
        
        @Override
        public void publishProgress(final Progress... progress) {
            m_underlyingTask.publishProgress(progress);
        }
    }
}
