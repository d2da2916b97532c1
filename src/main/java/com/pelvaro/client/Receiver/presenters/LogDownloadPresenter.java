/*
 * Starts a log download for a given path through the injected use case handler and reports the
 * outcome to a FileSelectionListener. saveLogs takes the log download use case from the injected
 * map and wraps the path in a request. Its callback turns every result into one listener call: the
 * response URI on success, null otherwise.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.contracts.ReceiverReviewContract;
import com.pelvaro.client.Receiver.contracts.FileSelectionListener;
import com.pelvaro.client.Receiver.contracts.FileStorage;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.Map;

import app.factory.ComponentFactory;

import app.params2.LogDownloaderResponse;
import app.params2.LogFileRequest;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public class LogDownloadPresenter implements FileStorage {

    private final  Map useCases;
    private final FileSelectionListener listener;
    private final UseCaseHandler executor;

    public LogDownloadPresenter(UseCaseHandler useCaseExecutor, FileSelectionListener listeners, Map<ReceiverReviewContract.UseCases, UseCase> useCasesMap) {
        executor = useCaseExecutor;
        useCases = useCasesMap;
        listener = listeners;
    }

    @Override
    public void saveLogs(final String path) {
        // When any of the three dependencies is null the call does nothing and the listener is
        // never notified.
        if (null != useCases && null != executor && null != listener) {

            // The map must hold a LOG_DOWNLOADER entry; a missing one leaves this null and the
            // clearCancel call below throws NullPointerException.
            final UseCase downloadLogsUseCase = (UseCase) useCases.get(ReceiverReviewContract.UseCases.LOG_DOWNLOADER);
            LogFileRequest logFileRequest = ComponentFactory.createUrlRequest(path);

            downloadLogsUseCase.clearCancel();
            executor.execute(downloadLogsUseCase, logFileRequest, new CallbackAdapter(new ResponseCallback<LogDownloaderResponse, LogDownloaderResponse>() {
                @Override
                public void handleResponse(LogDownloaderResponse response) {
                    // Any response type other than LOG_DOWNLOAD_SUCCESS is reported as null, the
                    // same as an error, so the listener cannot tell the two apart.
                    if (response.getResponseType() == ResponseType.LOG_DOWNLOAD_SUCCESS) {
                        listener.onFileSelected(response.getUri());

                    } else {
                        listener.onFileSelected(null);
                    }
                }

                @Override
                public void reportError(LogDownloaderResponse error) {
                    listener.onFileSelected(null);
                }
            }));
        }

    }

}
