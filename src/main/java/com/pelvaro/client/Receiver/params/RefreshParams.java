/*
 * Carries the input and output of a refresh use case. Request pairs the user's input string with
 * the detected Store, and Response holds a ResponseType result with an optional ErrorType. Both
 * objects are immutable and override toString for logging.
 */
package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class RefreshParams {
    public static class Request implements UseCase.Request {
        @NonNull
        private final String mUserInput;
        @NonNull
        private final Store mDetectedStore;

        /**
         * Both values are stored as given and never change afterwards.
         */
        public Request(@NonNull String userInput, @NonNull Store detected) {
            this.mUserInput = userInput;
            this.mDetectedStore = detected;
        }

        @NonNull
        public String getUserInput() {
            return this.mUserInput;
        }

        @NonNull
        public Store getDetectedStore() {
            return this.mDetectedStore;
        }
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Request{");
            sb.append("mUserInput='").append(mUserInput).append('\'');
            // Calls toString on the store explicitly, so a non-null store is needed when the
            // request is logged.
            sb.append(", mDetectedStore=").append(mDetectedStore.toString());
            sb.append('}');
            return sb.toString();
        }
    }
    public static class Response implements UseCase.Response {
        @NonNull
        private final ResponseType mResult;
        @Nullable
        private final ErrorType mError;

        /**
         * Shortcut for failures: it is the same as new Response(ResponseType.ERROR, error).
         */
        public Response(@NonNull ErrorType error) {
            this(ResponseType.ERROR, error);
        }

        @NonNull
        public ResponseType getResult() {
            return mResult;
        }

        /**
         * ResponseType is neither imported nor nested here, so it resolves to a type in this
         * params package. errorType may be null.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType errorType) {
            this.mResult = result;
            this.mError = errorType;
        }

        @Nullable
        public ErrorType getError() {
            return this.mError;
        }
        /**
         * Prints both fields, showing mErrorType=null when no error was given. For example, the
         * error shortcut with error E prints Response{mResult=ERROR, mErrorType=E}.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Response{");
            sb.append("mResult=").append(mResult);
            sb.append(", mErrorType=").append(mError);
            sb.append('}');
            return sb.toString();
        }
    }
}
