/*
 * Value types for the secondary-token use case: the request carries only a store ID, and the
 * response pairs a result type with an optional error type.
 */
package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class RequestSecondaryTokenParams {
    public static class Request implements UseCase.Request {
        /**
         * Stored as given; the constructor does not check for null.
         */
        private final String mStoreID;

        public Request(String id) {
            mStoreID = id;
        }

        public String getStoreID() {
            return mStoreID;
        }

    }

    /**
     * Response class to hold the result
     */
    public static class Response implements UseCase.Response {

        @NonNull
        private final ResponseType mResult;
        @Nullable
        private final ErrorType mErrorType;


        /**
         * Shortcut for failures that fixes the result to ResponseType.ERROR, leaving only the
         * error type to supply.
         */
        public Response(@NonNull ErrorType errorType) {
            this(ResponseType.ERROR, errorType);
        }

        @NonNull
        public ResponseType getResult() {
            return mResult;
        }

        /**
         * Neither argument is checked at runtime because the annotations only document intent, so
         * a non-error result may be paired with a null error type.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType ErrorType) {
            mResult = result;
            mErrorType = ErrorType;
        }

        @Nullable
        public ErrorType getError() {
            return mErrorType;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "mResult=" + mResult +
                    ", mErrorType=" + mErrorType +
                    '}';
        }

    }
}
