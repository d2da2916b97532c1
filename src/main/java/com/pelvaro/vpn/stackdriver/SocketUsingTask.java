package com.pelvaro.vpn.stackdriver;

import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

/**
 * A task whose future, when cancelled, also calls cancel() so that a read blocked on the task's
 * connection is released.
 */
public abstract class SocketUsingTask<T> implements CancellableTask<T> {

	@Override
	public RunnableFuture<T> newTask() {
		return new FutureTask<T>(this) {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				try {
					SocketUsingTask.this.cancel();
				} catch (IOException ignored) {
				}
				return super.cancel(mayInterruptIfRunning);
			}
		};
	}
}
