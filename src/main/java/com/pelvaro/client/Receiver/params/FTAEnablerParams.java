package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Use case initializers for initializing FTAEnabler UseCase
 */

public class FTAEnablerParams {

    /**
     * Not read anywhere in this class.
     */
    private static final String TAG = "FTAEnablerParams";

    /**
     * Request for FTAEnabler UseCase
     */
    public static class Request implements UseCase.Request {

        // Store the FTAs belong to.
        @NonNull
        private final Store mStore;

        /**
         * Defaults to false, but the only constructor always overwrites it.
         */
        private boolean mRemoveFTAsBeforeAddingThem = false;

        /**
         * Constructor.
         */
        public Request(@NonNull Store store, @NonNull boolean removeFTAs) {

            this.mStore = store;
            this.mRemoveFTAsBeforeAddingThem = removeFTAs;
        }

        /**
         * Returns the store.
         */
        public Store getStore() {
            return mStore;
        }

        /**
         * Returns 'mRemoveFTAsBeforeAddingThem' operation on the store if required.
         */
        public boolean getRemoveStoreOperation() {
            return mRemoveFTAsBeforeAddingThem;
        }
    }

    /**
     * Reponse for FTAEnabler UseCase
     */
    public static class Response implements UseCase.Response {

        //Represents Status/Response type after the use case is complete.
        @NonNull
        private final ResponseType mResult;

        //ErrorType Captures the exact reason why the UseCase failed
        @Nullable
        private final ErrorType mErrorType;

        /**
         * Constructs FTAEnabler response representing the failure that occurred during FTAEnabler.
         */
        public Response(@NonNull ErrorType type) {

            // The error form always marks the result as ERROR.
            this(ResponseType.ERROR, type);
        }


        /**
         * Constructs FTA response.
         */
        public Response(@NonNull ResponseType type, @Nullable ErrorType errorType) {

            // The error type is null on success; callers should check the result before reading
            // the error.
            mResult = type;
            mErrorType = errorType;
        }

        /**
         * Returns the result of Use Case.
         */
        @NonNull
        public ResponseType getResult() {

            return mResult;
        }

        /**
         * Returns the error information after FTaEnabler with ResponseType.ERROR.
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
