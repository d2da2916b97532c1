package com.pelvaro.vpn.stackdriver;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose futures for CancellableTask submissions come from the task itself, so that
 * cancelling the future also cancels the task's connection.
 */
class CancellingExecutor extends ThreadPoolExecutor {

	CancellingExecutor(int poolSize) {
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	static ExecutorService newFixedThreadPool(int poolSize) {
		return new CancellingExecutor(poolSize);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		if (callable instanceof CancellableTask) {
			return ((CancellableTask<T>) callable).newTask();
		}
		return super.newTaskFor(callable);
	}
}
