package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.TraceTimer;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base for a unit of work; the request and callback are kept per run, so one instance runs one
 * request at a time.
 *
 * @param <Q> the request type that getRequest returns
 * @param <P> the response type of the use case
 */
public abstract class UseCase<Q extends UseCase.UseCaseRequest, P extends UseCase.UseCaseResult>  {

	private UseCaseRequest mRequest;

	private UseCaseCallback mUseCaseCallback;

	private static String TAG = "BUseCase";

	private final UseCaseCanceller mDefaultCanceller = new UseCaseCanceller();

	public UseCase() {

	}

	/**
	 * Cancelling only stops runs that have not begun; a run already inside executeUseCase is not
	 * interrupted.
	 */
	public void cancelExecution() {
		// cancel use case;
		// default cancel
		mDefaultCanceller.cancel();
	}

	/**
	 * Must be called before an instance is reused after a cancel; otherwise every later execute is
	 * skipped.
	 */
	public void clearCancel() {
		mDefaultCanceller.resetCancel();
	}

	/**
	 * Executes the use case on the calling thread unless it was cancelled.
	 *
	 * @param requestRequest
	 *            the input values to this use case.
	 */
	public synchronized void execute(UseCaseRequest requestRequest, UseCaseCallback useCaseCallback) {
		if(requestRequest == null){
			AppLogger.warn(TAG, "request is NULL UseCase will not run");
			return;
		}
		if(useCaseCallback == null){
			AppLogger.warn(TAG, "callBack is null UseCase will not run");
			return;
		}
		// Request and callback are stored even when cancelled, but then no callback is called.
		setRequest(requestRequest);
		setUseCaseCallback(useCaseCallback);
		if(!mDefaultCanceller.isCancelled()){
			TraceTimer timer = new TraceTimer("executeUseCase");
			executeUseCase();
			timer.end();
		}
	}

	/**
	 * Execute UseCase Need to be implemented in the usecase.
	 */
	protected abstract void executeUseCase();

	@SuppressWarnings("unchecked")
	protected Q getRequest() {
		return (Q) mRequest;
	}

	protected UseCaseCallback getUseCaseCallback() {
		return mUseCaseCallback;
	}

	public boolean isCancelled() {
		return mDefaultCanceller.isCancelled();
	}

	public void setRequest(UseCaseRequest requestRequest) {
		this.mRequest = requestRequest;
	}

	public void setUseCaseCallback(UseCaseCallback useCaseCallback) {
		this.mUseCaseCallback = useCaseCallback;
	}

	public interface UseCaseRequest {
	}

	public interface UseCaseResult {

	}

	/** A request of a typed use case. */
	public interface Request extends UseCaseRequest {
	}

	/** A response of a typed use case. */
	public interface Response extends UseCaseResult {
	}

	/** A response that an observable use case emits. */
	public interface UseCaseResponse extends UseCaseResult {
	}

	public interface UseCaseCallback<R> {
		void onSuccess(R resultResponse);

		void onError(R errorResponse);
	}

	/** A callback that takes the typed responses of one use case. */
	public interface IUseCaseCallback<R> extends UseCaseCallback<R> {
	}

	/** Base for anonymous callbacks of one response type. */
	public abstract static class AbstractUseCaseCallback<R> implements UseCaseCallback<R> {
	}

	public class UseCaseCanceller {

		protected UseCaseCanceller() {
		}

		private AtomicReference cancelled = new AtomicReference(Boolean.FALSE);

		private synchronized void setCancelled(boolean value) {
			cancelled.set(value);
		}

		public synchronized void cancel() {
			setCancelled(true);
		}

		public synchronized void resetCancel() {
			setCancelled(false);
		}

		public synchronized boolean isCancelled() {
			return (boolean) cancelled.get();
		}

	}

	public interface CompletionListener {
		void onComplete();
	}

}
