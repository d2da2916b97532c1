package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * LoaderParams
 */

public class LoaderParams {

    //Tag for Loader UseCase
    public static final String TAG = "LDParams";

    /**
     * Request for LoaderUseCase
     */
    public static final class Request implements UseCase.Request {

        //Local Store information with urls array and resources array.
        private
        @NonNull
        final Store mPreferredStore;

        //Original user input entered by Customer.
        @NonNull
        private final String mUserInput;

        //Parameterized constructor for Request
        public Request(@NonNull String userInput, @NonNull Store preferred) {

            // The store and input are stored as given, without checks.
            mPreferredStore = preferred;
            mUserInput = userInput;
        }

        @NonNull
        public Store getPreferredStore() {

            return mPreferredStore;
        }

        @NonNull
        public String getUserInput() {
            return mUserInput;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Request{");
            // Throws NullPointerException if the preferred store is null.
            sb.append(", mLoadedStore=").append(mPreferredStore.toString());
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Response for LoaderUseCase
     */
    public static class Response implements UseCase.Response {

        //Local Store information with urls array and resources array
        @NonNull
        private Store mLoadedStore;

        //Represents Status/Response type after loading is complete.
        @NonNull
        private final ResponseType mResult;
        //ErrorType Captures the exact reason why the usecase failed
        @Nullable
        private final ErrorType mError;

        //Original user input entered by Customer.
        @NonNull
        private final String mUserInput;

        /**
         * Constructs DataLoader response.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String userInput) {
            // The loaded store is not set here, so it stays null until setLoadedStore is called.
            mResult = result;
            mError = errorType;
            mUserInput = userInput;
        }

        /**
         * Shorthand for a failed load with an ERROR result.
         */
        public Response(ErrorType error, String userInput) {
            this(ResponseType.ERROR, error, userInput);
        }

        /**
         * Returns configured local store with urls, resources information.
         */
        @NonNull
        public Store getLoadedStore() {

            // Returns null before setLoadedStore, despite the NonNull mark.
            return mLoadedStore;
        }

        /**
         * Set configured local store with urls, resources information.
         */
        public void setLoadedStore(@NonNull Store loadedStore) {

            this.mLoadedStore = loadedStore;
        }

        /**
         * Returns original user input entered by Customer.
         */
        @NonNull
        public String mUserInput() {

            // This getter is named after the field rather than following getUserInput like the
            // other params.
            return mUserInput;
        }

        /**
         * Returns loader response type.
         */
        @NonNull
        public ResponseType getResult() {
            return mResult;
        }

        /**
         * Returns error information in case if any issue.
         */
        @Nullable
        public ErrorType getError() {
            return mError;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LDParamsResponse{");
            sb.append(", mResult=").append(getResult());
            sb.append(", mError=").append(getError());
            sb.append(", mUserInput='").append(mUserInput());
            sb.append('}');
            return sb.toString();
        }
    }
}
