package com.pelvaro.client.Receiver.presenters;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.contracts.ReceiverReviewContract;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import com.pelvaro.client.Receiver.params.LogDownloaderParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;

import java.util.Map;

/**
 * This presenter listens for log download events initiated by receiver review View. If user is not completely
 * satisfied with the user experience of Receiver, then this presenter downloads the application logs at location
 * specified/accessible by the View
 */
public class ReceiverReviewPresenter implements ReceiverReviewContract.Presenter {

	private static final String TAG = ReceiverReviewPresenter.class.getSimpleName();

	private final Map<ReceiverReviewContract.UseCases, UseCase> mUseCaseMap;
	private final UseCaseHandler mHandler;
	private final ReceiverReviewContract.View mView;

	/**
	 * A display logic manager for {@link ReceiverReviewContract.View} that listens for events initiated by
	 * {@link ReceiverReviewContract.View}
	 * @param handler {@link UseCaseHandler} that schedules the execution of {@link UseCase}
	 * @param view    The {@link ReceiverReviewContract.View} that implements {@link ReceiverReviewContract.View}
	 * @param map     A Map that assigns {@link UseCase} to the use case with which they are concerned
	 */
	public ReceiverReviewPresenter(@NonNull UseCaseHandler handler, @NonNull ReceiverReviewContract.View view,
			@NonNull Map<ReceiverReviewContract.UseCases, UseCase> map
	) {
		mHandler = handler;
		mUseCaseMap = map;
		mView = view;
	}

	/**
	 * The unchecked cast from the raw UseCase in the map to the typed use case is what this
	 * suppression covers.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void downloadLogs(String logFilePath) {
		// If any dependency is null the call does nothing, so the View gets no email callback at
		// all.
		if ((mUseCaseMap != null) && (mHandler != null) && (mView != null)) {
			final UseCase<LogDownloaderParams.Request, LogDownloaderParams.Response> logDownLoaderUseCase;
			logDownLoaderUseCase = mUseCaseMap.get(ReceiverReviewContract.UseCases.LOG_DOWNLOADER);

			final LogDownloaderParams.Request request = PresenterFactory.createLogDownLoaderRequest(logFilePath);
			// Resets any earlier cancellation so that a use case reused from the map can run
			// again.
			logDownLoaderUseCase.clearCancel();
			mHandler.execute(logDownLoaderUseCase, request,
					new UseCaseCallBack<LogDownloaderParams.Response>(new DefaultCallBack<LogDownloaderParams.Response>() {
						@Override
						public void handleResponse(@NonNull LogDownloaderParams.Response response) {
							// Only a LOG_DOWNLOAD_SUCCESS result passes a log file on; any other
							// result still reaches the View, with null.
							if (response.getResult() == ResponseType.LOG_DOWNLOAD_SUCCESS) {
								mView.sendEmailWithLogsForLowRating(response.getLogFile());
							} else {
								mView.sendEmailWithLogsForLowRating(null);
							}
						}

						@Override
						public void reportError(@NonNull LogDownloaderParams.Response error) {
							// The error value is read but never used; the View is told only that
							// no log file is available.
							error.getError();
							// Every path that reaches a callback ends in one email call, so the
							// View can always go on with the low rating flow.
							mView.sendEmailWithLogsForLowRating(null);
						}
					}));
		}
	}
}
