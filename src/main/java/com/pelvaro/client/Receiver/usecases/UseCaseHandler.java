/*
 * Runs use cases away from the caller's thread and returns their results through the executor's
 * response path. execute checks its three arguments, wraps the callback in a CallbackForwarder and
 * submits runUseCase to the executor. The use case then calls the forwarder, which passes the
 * result to postSuccess or postError, so executor.onResponse invokes the original callback.
 * getInstance shares one lazily built handler, while create builds independent ones.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceLocator;

/**
 * Runs {@link UseCase}s using a {@link UseCaseExecutor}.
 */
public class UseCaseHandler {
	private final UseCaseExecutor executor;
	protected UseCaseHandler(UseCaseExecutor executor) {
		this.executor = executor;
	}

	private static abstract class HandlerHolder {
		/**
		 * Built the first time getInstance is called, because the holder class is initialised only
		 * then, and class initialisation makes that a single creation.
		 */
		private static final UseCaseHandler instance;

		static{
			instance = new UseCaseHandler(ServiceLocator.createUseCaseInvoker());
		}

		static UseCaseHandler getInstance() {
			return instance;
		}
	}

	public static UseCaseHandler getInstance() {
		return HandlerHolder.getInstance();
	}

	public static UseCaseHandler create(UseCaseExecutor executor) {
		return new UseCaseHandler(executor);
	}

	/**
	 * A null argument is logged and dropped with no callback. synchronized covers only the
	 * submission, not the later run of the use case.
	 */
	public synchronized void execute(final UseCase useCase, final UseCase.UseCaseRequest requestRequest,
									 final UseCase.UseCaseCallback useCaseCallback) {
		if(useCase == null){
			AppLogger.warn("UseCaseHandler","Usecase is Null for an execute");
			return;
		}
		if(requestRequest == null){
			AppLogger.warn("UseCaseHandler","request is Null for Usecase");
			return;
		}
		if(useCaseCallback == null){
			AppLogger.warn("UseCaseHandler","callback is Null for Usecase");
			return;
		}
		AppLogger.warn("UseCaseHandler","Exec request:"+ requestRequest.toString() + " Usecase:"+useCase.toString()+" CallBack:"+useCaseCallback.toString());
		CallbackForwarder callback = new CallbackForwarder(useCaseCallback, this);
		// The use case runs on an executor thread, and its callback calls reach the forwarder
		// rather than the caller's callback.
		executor.execute(() -> runUseCase(useCase, requestRequest, callback));
	}

	private static void runUseCase(UseCase useCase, UseCase.UseCaseRequest requestRequest, CallbackForwarder callbackWrapper) {
		useCase.execute(requestRequest, callbackWrapper);
	}

	/**
	 * Forwards results to the callback through the executor's response path.
	 */
	private static final class CallbackForwarder implements UseCase.UseCaseCallback {
		private final UseCase.UseCaseCallback callback;
		private final UseCaseHandler handler;

		CallbackForwarder(UseCase.UseCaseCallback callback, UseCaseHandler handler) {
			this.callback = callback;
			this.handler = handler;
		}

		/**
		 * Logs the result and re-posts it, so the caller's onSuccess runs on the executor's
		 * response path rather than on the worker thread.
		 */
		@Override
		public synchronized void onSuccess(final Object result) {
			AppLogger.warn("UseCaseHandler", "onSuccess:"+result.toString());
			deliverSuccess(handler, result, callback);
		}

		@Override
		public synchronized void onError(final Object error) {
			AppLogger.warn("UseCaseHandler","onError:"+error.toString());
			deliverError(handler, error, callback);
		}
	}

	static void deliverError(UseCaseHandler handler, Object result, UseCase.UseCaseCallback callback) {
		handler.postError(result, callback);
	}

	static void deliverSuccess(UseCaseHandler handler, Object result, UseCase.UseCaseCallback callback) {
		handler.postSuccess(result, callback);
	}

	private static void invokeOnError(UseCase.UseCaseCallback callback, Object result) {
		callback.onError(result);
	}

	private static void invokeOnSuccess(UseCase.UseCaseCallback callback, Object result) {
		callback.onSuccess(result);
	}

	/**
	 * Both post methods defer the callback through executor.onResponse, which in
	 * ThreadPoolUseCaseExecutor posts it to the Handler's thread.
	 */
	private void postError(final Object result, UseCase.UseCaseCallback callback) {
		executor.onResponse(() -> invokeOnError(callback, result));
	}

	private void postSuccess(final Object result, UseCase.UseCaseCallback callback) {
		executor.onResponse(() -> invokeOnSuccess(callback, result));
	}
}
