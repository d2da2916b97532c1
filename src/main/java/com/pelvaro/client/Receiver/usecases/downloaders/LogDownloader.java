package com.pelvaro.client.Receiver.usecases.downloaders;

import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

import app.params2.LogDownloaderResponse;
import app.params2.LogFileRequest;

/**
 * Implements a {@link com.pelvaro.client.Receiver.usecases.UseCase} for downloading log files. It retrieves the {@link LogFileRequest}
 * and parses its file path into a URI, which is returned in a {@link LogDownloaderResponse}.
 */
public class LogDownloader extends UseCase {

    /**
     * Reports failure with no URI, a LOG_DOWNLOAD_FAILED type and a matching error type.
     */
    private void notifyLogDownloadFailed() {
        LogDownloaderResponse response = new LogDownloaderResponse(null, ResponseType.LOG_DOWNLOAD_FAILED, ErrorType.ERROR_LOG_DOWNLOAD_FAILED);
        getUseCaseCallback().onError(response);
    }

    private void notifyLogDownloadSuccess(Uri logFileUri) {
        LogDownloaderResponse response = new LogDownloaderResponse(logFileUri, ResponseType.LOG_DOWNLOAD_SUCCESS, null);
        getUseCaseCallback().onSuccess(response);
    }

    /**
     * Unlike ApiDownloader, this does no network check; it only parses the local log file path.
     */
    @Override
    protected void executeUseCase() {
        String logFilePath = ((LogFileRequest) getRequest()).getLogFilePath();
        Uri logFileUri = Uri.parse(logFilePath);

        // A null parse result means the path could not be turned into a URI, and that is reported
        // as a failed download.
        if (logFileUri == null) {
            notifyLogDownloadFailed();
        }
        else {
            notifyLogDownloadSuccess(logFileUri);
        }
    }
}
