package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Manager UseCase Initializer
 */

public class ManagerParams {

    //Tag for Manager UseCase
    public static final String TAG = "MParams";

    /**
     * Request for Manager UseCase.
     */
    public static final class Request implements UseCase.Request {

        //Original user input entered by Customer.
        @NonNull
        private final String mUserInput;

        //  Detected store
        @NonNull
        private final Store mDetectedStore;

        //Flag which will check if UseCase should fail or not if store already exists in ReceiverManager.
        @NonNull
        private final boolean mShouldWeFailOnDuplicateURL;

        /**
         * Constructs UseCase Request.
         *
         * @param userInput       User Input used for launching the UseCase.
         * @param detected        Detected store.
         * @param shouldIFailFlag Flag indicating if we should fail UseCase
         *                        when trying to add a duplicate entry.
         */
        public Request(@NonNull String userInput,
                       @NonNull Store detected, @NonNull boolean shouldIFailFlag) {

            // User URL.
            mUserInput = userInput;

            //Detected store
            mDetectedStore = detected;

            //Flag indicating if we should fail UseCase.
            mShouldWeFailOnDuplicateURL = shouldIFailFlag;

        }

        @NonNull
        public String getUserInput() {

            return mUserInput;
        }

        @NonNull
        public Store getDetectedStore() {

            return mDetectedStore;
        }

        /**
         * Getter Flag indicating if we should fail UseCase.
         */
        @NonNull
        public boolean getShouldWeFailOnDuplicateURL() {
            return mShouldWeFailOnDuplicateURL;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Request{");
            sb.append("mUserInput='").append(mUserInput).append('\'');
            sb.append("mShouldWeFailOnDuplicatedURL=").append(mShouldWeFailOnDuplicateURL);
            // Throws if the detected store is null.
            sb.append(", mDetectedStore=").append(mDetectedStore.toString());
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Response for Manager UseCase.
     */
    public static class Response implements UseCase.Response {

        //Local store information with urls and resources array
        @NonNull
        private Store mLoadedStore;

        //Represents Status/Response type after the use case is complete.
        @NonNull
        private final ResponseType mResult;

        //ErrorType Captures the exact reason why the usecase failed
        @Nullable
        private final ErrorType mError;

        //Original user input entered by Customer.
        @NonNull
        private final String mUserInput;

        /**
         * Constructs Manager response.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String userInput) {
            // The loaded store is left unset until setLoadedStore is called.
            mResult = result;
            mError = errorType;
            mUserInput = userInput;
        }

        /**
         * Shorthand for a failed result; the store is left null.
         */
        public Response(ErrorType error, String userInput) {
            this(ResponseType.ERROR, error, userInput);
        }

        /*
         * Get Local store with urls and resources array.
         */
        @NonNull
        public Store getLoadedStore() {

            // Null until setLoadedStore is called; LaunchParams.Response copies this value as it
            // is.
            return mLoadedStore;
        }

        /*
         * Set Local store with urls and resources array.
         */
        public void setLoadedStore(@NonNull Store store) {

            this.mLoadedStore = store;
        }

        /**
         * Returns original user input entered by Customer.
         */
        @Nullable
        public String getUserInput() {

            return mUserInput;
        }

        /**
         * Returns manager response type.
         */
        @Nullable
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
            // The output opens with a comma, and the loaded store is not printed.
            final StringBuilder sb = new StringBuilder("MParamsResponse{");
            sb.append(", mResult=").append(getResult());
            sb.append(", mError=").append(getError());
            sb.append(", mUserInput='").append(getUserInput());
            sb.append('}');
            return sb.toString();
        }
    }
}
