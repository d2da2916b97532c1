package com.pelvaro.client.Receiver.params;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Use case initializers for initializing LogDownloader UseCase
 */

public class LogDownloaderParams {

    //Tag for LogDownloadUSeCase
    public static final String TAG = "LogDownloaderParams";

    /**
     * Request for LogDownload UseCase
     */
    public static final class Request implements UseCase.Request {

        @NonNull
        private final String mLogFilePath;

        /**
         * Constructor.
         */
        public Request(String logFilePath) {

            // No null check here; toString will throw if the path is null.
            this.mLogFilePath = logFilePath;
        }

        /**
         * Returns the log file path.
         */
        @NonNull
        public String getLogFilePath() {

            return mLogFilePath;
        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder("Request{");
            // The toString call on the path throws NullPointerException when the path is null.
            sb.append(", mLogFilePath=").append(mLogFilePath.toString());
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Response from LogDownload UseCase
     */
    public static class Response implements UseCase.Response {

        //File containing logs
        private final Uri mLogFile;

        //Represents Status/Response type after the log download is complete.
        @NonNull
        private final ResponseType mResult;

        //ErrorType Captures the exact reason why the usecase failed
        @Nullable
        private final ErrorType mError;

        /**
         * Constructs Log Downloader response representing the failure that occurred while Initializing.
         */
        public Response(Uri logFile, ErrorType error) {

            // Even the error form carries a log file Uri, which may point to a partial result.
            this(logFile, ResponseType.ERROR, error);
        }

        /**
         * Constructs LogDownloader response.
         */
        public Response(Uri logFile, @NonNull ResponseType result, @Nullable ErrorType errorType) {

            // The Uri is kept as given and may be null.
            mLogFile = logFile;
            mResult = result;
            mError = errorType;
        }

        /**
         * Returns the result of the usecase.
         */
        @Nullable
        public ResponseType getResult() {
            return mResult;
        }

        /**
         * Returns the error information.
         */
        @Nullable
        public ErrorType getError() {
            return mError;
        }

        /**
         * Returns the Log file.
         */
        public Uri getLogFile() {
            return mLogFile;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LogDownloaderParamsResponse{");
            // The log file Uri is not included in the output.
            sb.append(", mResult=").append(getResult());
            sb.append(", mError=").append(getError());
            sb.append('}');
            return sb.toString();
        }
    }
}
