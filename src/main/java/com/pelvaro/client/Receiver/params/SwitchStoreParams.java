/*
 * Carries the input and output of switching to a store. Request pairs the user's input with the
 * Store that was clicked. Response returns a ResponseType result, an optional ErrorType, the user
 * input and, once set, the store that was loaded. The request is immutable, while the response's
 * loaded store is assigned through a setter after construction.
 */
package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class SwitchStoreParams {

    public static final String TAG = "SwitchStoreParams";


    public static final class Request implements UseCase.Request {
        @NonNull
        private final String mUserInput;
        @NonNull
        private final Store mClickedStore;

        /**
         * Both values are stored as given. toString calls toString on the clicked store, so it
         * must be non-null whenever the request is logged.
         */
        public Request(@NonNull String userInput, @NonNull Store clickedStore) {
            this.mUserInput = userInput;
            this.mClickedStore = clickedStore;
        }

        @NonNull
        public String getUserInput() {
            return this.mUserInput;
        }

        @NonNull
        public Store getClickedStore() {
            return this.mClickedStore;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Request{");
            sb.append("mUserInput='").append(mUserInput).append('\'');
            sb.append(", mClickedStore=").append(mClickedStore.toString());
            sb.append('}');
            return sb.toString();
        }
    }

    public static class Response implements UseCase.Response {
        @NonNull
        private final ResponseType mResult;
        @Nullable
        private final ErrorType mError;
        @NonNull
        private final String mUserInput;
        /**
         * Not set by either constructor. It is null until setLoadedStore is called, and
         * getLoadedStore returns it as is.
         */
        @NonNull
        private Store mLoadedStore;

        /**
         * Failure shortcut: it delegates with ResponseType.ERROR and leaves the loaded store
         * unset.
         */
        public Response(ErrorType errorType, String userInput) {
            this(ResponseType.ERROR, errorType, userInput);
        }

        /**
         * The error may be null; the result and the user input are stored as given and never
         * change.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String userInput) {
            this.mResult = result;
            this.mError = errorType;
            this.mUserInput = userInput;
        }

        @NonNull
        public Store getLoadedStore() {
            return this.mLoadedStore;
        }

        public void setLoadedStore(@NonNull Store store) {
            this.mLoadedStore = store;
        }

        @Nullable
        public String getUserInput() {
            return this.mUserInput;
        }

        @Nullable
        public ResponseType getResult() {
            return this.mResult;
        }

        @Nullable
        public ErrorType getError() {
            return this.mError;
        }

        /**
         * Logs the result, the error and the user input, but not the loaded store, so a successful
         * switch prints no store details.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SwitchStoreParamsResponse{");
            sb.append(", mResult=").append(this.getResult());
            sb.append(", mError=").append(this.getError());
            sb.append(", mUserInput='").append(this.getUserInput());
            sb.append('}');
            return sb.toString();
        }
    }
}
