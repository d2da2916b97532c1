package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Use case initializers for initializing LogOff UseCase
 */

public class LogOffParams {

    /**
     * Request parameters for LogOff UseCase.
     */
    public static class Request implements UseCase.Request {
    }

    /**
     * Response for LogOff UseCase
     */
    public static class Response implements UseCase.Response {

        //Represents Status/Response type after log off is complete.
        @NonNull
        private final ResponseType mResult;
        //ErrorType Captures the exact reason why the usecase failed
        @Nullable
        private final ErrorType mErrorType;

        /**
         * Constructs LogOff response representing the failure that occurred during LogOff.
         */
        public Response(@NonNull ErrorType type) {

            // Always sets the result to ERROR.
            this(ResponseType.ERROR, type);
        }

        /**
         * Returns the result of usecase.
         */
        @NonNull
        public ResponseType getResult() {

            return mResult;
        }

        /**
         * Constructs LogOff response.
         */
        public Response(@NonNull ResponseType type, @Nullable ErrorType errorType) {

            // The error is null on success.
            mResult = type;
            mErrorType = errorType;
        }

        /**
         * Returns the error information.
         */
        @Nullable
        public ErrorType getError() {
            return mErrorType;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Response{");
            sb.append("mResult=").append(mResult);
            sb.append(", mErrorType=").append(mErrorType);
            sb.append('}');
            return sb.toString();
        }
    }
}
