/*
 * Runs use cases one at a time on the main thread, in the order they were submitted. execUseCase
 * posts a QUEUE message, and handleMessage then adds the item to the queue. If nothing is running,
 * it posts an EXEC message; the EXEC handler polls one item and starts it through the
 * UseCaseHandler with a wrapped callback. When that use case reports success or error, the wrapper
 * forwards the result and calls back into the queue. That clears the executing flag and posts the
 * next EXEC. The queue and the flag are shared across these steps and are guarded by synchronized
 * methods and a one-permit semaphore.
 */
package com.pelvaro.client.Receiver.usecases;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.factory.ServiceLocator;

import com.pelvaro.client.Receiver.usecases.callbacks.ICallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class QueueHandler extends Handler {

    /**
     * True from the moment an item is started until its callback fires. While it is true, new
     * items wait in the queue instead of triggering EXEC.
     */
    private final AtomicReference<Boolean> executing = new AtomicReference<>(false);

    /**
     * A fair single-permit semaphore held around every read or change of the queue and the flag.
     */
    private final Semaphore lock = new Semaphore(1, true);

    private final Queue queue = new ConcurrentLinkedQueue();

    private final UseCaseHandler executor;

    /**
     * The ordinals serve as Message.what, and handleMessage maps them back through values(), so
     * reordering the constants changes what each message means.
     */
    private enum MessageType {
        EXEC,
        QUEUE
    }

    /**
     * Creates the single instance lazily on the first getInstance call; Java class initialization
     * makes that creation thread-safe.
     */
    private abstract static class InstanceHolder {
        static final QueueHandler INSTANCE = new QueueHandler();
    }

    /**
     * Binding to the main looper makes every QUEUE and EXEC message get handled on the main
     * thread.
     */
    private QueueHandler() {
        super(Looper.getMainLooper());
        this.executor =  ServiceLocator.getUseCaseRunner();

    }

    // Runs the next queued use case; its wrapped callback dispatches the one after it.
    private synchronized void processNext() {
        try {
            lock.acquire();
            UseCaseQueueElement element = (UseCaseQueueElement) queue.poll();
            // On an empty queue, executing stays false, so the next enqueue posts a fresh EXEC.
            if (element == null) return;
            executor.execute(element.getUseCase(), element.getRequest(), new CallbackWrapper(element.getCallback()));
            executing.set(true);
        } catch (InterruptedException ex) {
            AppLogger.info("QueueHandler", AppLogger.stackTraceOf(ex));
        } finally {
            lock.release();
        }
    }

    static void onTaskCompleted(QueueHandler handler) {
        handler.releaseAndDispatch();
    }

    public static QueueHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Callable from any thread. The item is only posted here and joins the queue later on the main
     * thread; the caller's callback is first wrapped in UseCaseCallBack.
     */
    public void execUseCase(UseCase useCase, UseCase.UseCaseRequest request, ICallBack callback) {
        sendMessage(obtainMessage(MessageType.QUEUE.ordinal(), new UseCaseQueueElement(useCase, request, new UseCaseCallBack(callback))));
    }

    private synchronized void enqueue(UseCaseQueueElement element) {
        try {
            lock.acquire();
            queue.add(element);
            AppLogger.warn("QueueHandler", "Element Added to Queue" + element.toString());
            sendExecMessage();
        } catch (InterruptedException e) {
            AppLogger.info("QueueHandler", AppLogger.stackTraceOf(e));
        } finally {
            lock.release();
        }
    }

    /**
     * Posts EXEC only when idle; otherwise the running item's completion posts the next one.
     */
    private synchronized void sendExecMessage() {
        if (!executing.get()) {
            AppLogger.warn("QueueHandler", "Sendig Exec Msg");
            sendEmptyMessage(MessageType.EXEC.ordinal());
        }
    }

    private synchronized void releaseAndDispatch() {
        try {
            lock.acquire();
            executing.set(false);
            sendExecMessage();
        } catch (InterruptedException e) {
            AppLogger.info("QueueHandler", AppLogger.stackTraceOf(e));
        } finally {
            lock.release();
        }
    }

    /**
     * Drops waiting items only. An item already started still completes and then finds the queue
     * empty.
     */
    public synchronized void clearQueue() {
        try {
            lock.acquire();
            while (queue.poll() != null) ;
        } catch (InterruptedException e) {
            AppLogger.info("QueueHandler", AppLogger.stackTraceOf(e));
        } finally {
            lock.release();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        MessageType type = MessageType.values()[msg.what];
        switch (type) {
            case QUEUE:
                enqueue((UseCaseQueueElement) msg.obj);
                break;
            case EXEC:
                processNext();
                break;
        }
    }

    /**
     * Forwards each result to the original callback first and then advances the queue, so the next
     * use case is dispatched only after that callback returns.
     */
    private final class CallbackWrapper implements UseCase.UseCaseCallback {

        private final UseCase.UseCaseCallback delegate;

        CallbackWrapper(UseCase.UseCaseCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(Object result) {
            handleErrorAndAdvance((UseCase.UseCaseResult) result);
        }

        public synchronized void handleErrorAndAdvance(UseCase.UseCaseResult errorResult) {
            delegate.onError(errorResult);
            QueueHandler.onTaskCompleted(QueueHandler.this);
        }

        public synchronized void handleSuccessAndAdvance(UseCase.UseCaseResult successResult) {
            delegate.onSuccess(successResult);
            QueueHandler.onTaskCompleted(QueueHandler.this);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccessAndAdvance((UseCase.UseCaseResult) result);
        }
    }
}
