package com.pelvaro.vpn.stackdriver;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

/** interface to decouple cancellation from actual Task.
* Cancellation needs to be done, like closing http connection between gateway
* network access.
* 
*/
interface CancellableTask<T> extends Callable<T>{
	/**
	 * Releases whatever resource the running task blocks on, so cancellation can unblock it.
	 */
	public void cancel() throws IOException;
	/**
	 * Wraps this callable in a future whose cancel can also invoke cancel() above.
	 */
	public RunnableFuture<T> newTask();
}
