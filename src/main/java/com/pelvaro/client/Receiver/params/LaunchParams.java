package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Launch UseCase Initializer
 */

public class LaunchParams {

    //Tag for Launch UseCase
    public static final String TAG = "LParams";

    /**
     * Request parameters for LaunchUseCase
     */
    public static final class Request implements UseCase.Request {

        //URL Entered by user or The FQDN or IP address to fetch the Local store/Remote store information.
        @NonNull
        private final String mUserInput;

        /**
         * Null when built with the two-argument constructor, even though the getter is marked
         * NonNull.
         */
        private final String mFirstName;

        private final String mLastName;

        // Flag indicating whether UseCase will fail or not when try to add duplicate store to Receivermanager.
        @NonNull
        final boolean mShouldWeFailOnDuplicateStore;

        /*
         * Constructor without first and last name.
         */
        public Request(@NonNull String address,
                       @NonNull boolean shouldWeFailOnDuplicateStore) {

            // User URL.
            mUserInput = address;

            // FirstName.
            mFirstName = null;

            // LastName.
            mLastName = null;

            // Flag which will check if UseCase shoudl fail or not if store already exists in ReceiverManager.
            mShouldWeFailOnDuplicateStore = shouldWeFailOnDuplicateStore;

        }

        /*
         * Constructor with first and last name.
         */
        public Request(@NonNull String address,
                       String FirstName,
                       String LastName,
                       @NonNull boolean shouldWeFailOnDuplicateStore) {

            // User URL.
            mUserInput = address;

            // FirstName.
            mFirstName = FirstName;

            // LastName.
            mLastName = LastName;

            // Flag which will check if UseCase shoudl fail or not if store already exists in ReceiverManager.
            mShouldWeFailOnDuplicateStore = shouldWeFailOnDuplicateStore;

        }

        @NonNull
        public String getUserInput() {

            return mUserInput;
        }

        @NonNull
        public String getFirstName() {

            // Can return null if the request was built without names.
            return mFirstName;
        }

        @NonNull
        public String getLastName() {

            return mLastName;
        }

        /** Getter flag which will check if UseCase shoudl fail or not if store already exists in ReceiverManager. */
        @NonNull
        public boolean getShouldWeFailOnDuplicateStore() {
            return mShouldWeFailOnDuplicateStore;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Request{");
            sb.append("mUserInput='").append(mUserInput).append('\'');
            // No separators go between the fields, so the values run together in the output.
            sb.append("mFirstName='").append(mFirstName).append('\'');
            sb.append("mLastName='").append(mLastName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Response for LaunchUseCase
     */
    public static class Response implements UseCase.Response {
        //Store information.
        @Nullable
        private Store mStore = null;

        //Represents Status/Response type after launch is complete.
        @NonNull
        private final ResponseType mResult;

        //ErrorType Captures the exact reason why the usecase failed
        @Nullable
        private final ErrorType mError;

        //Original user input entered by Customer.
        @NonNull
        private final String mUserInput;

        /**
         * Constructs Launch response.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String userInput) {
            mResult = result;
            mError = errorType;
            mUserInput = userInput;
        }

        /**
         * Shorthand for a failed launch; the store stays null.
         */
        public Response(ErrorType error, String userInput) {
            this(ResponseType.ERROR, error, userInput);
        }


        /**
         * Constructs a Launch response from a detection response.
         *
         * @param response This contains the response
         */
        public Response(DetectionParams.Response response) {
            this(response.getResult(), response.getError(), response.getUserInput());
            // Can pass a null store, because detection may finish without one.
            setStore(response.getStore());
        }

        public Response(ManagerParams.Response response) {
            this(response.getResult(), response.getError(), response.getUserInput());
            // The manager response's loaded store is only set through its setter, so it may be
            // null here.
            setStore(response.getLoadedStore());
        }

        /**
         * Returns the original user input.
         */
        @NonNull
        public String getUserInput() {

            return mUserInput;
        }

        /**
         * Returns The Store information.
         */
        @Nullable
        public Store getStore() {

            // Null unless set by a conversion constructor or setStore.
            return mStore;
        }

        /**
         * Returns The Launch result type.
         */
        @Nullable
        public ResponseType getResult() {

            return mResult;
        }

        /**
         * Returns the error information During LaunchUseCase failed.
         */
        @Nullable
        public ErrorType getError() {

            return mError;
        }

        /**
         * Set the Store information.
         * Refer {@link Store}.
         */
        public void setStore(@NonNull Store store) {

            this.mStore = store;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LParamsResponse{");
            sb.append(", mResult=").append(getResult());
            sb.append(", mError=").append(getError());
            sb.append(", mUserInput='").append(getUserInput());
            if (getStore() != null) {
                // The store is printed on its own line and only when present.
                sb.append("\n").append(", mStore=").append(getStore().toString()).append("\n");
            }
            sb.append('}');
            return sb.toString();
        }
    }
}
