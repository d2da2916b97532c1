package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.config.Credential;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * Use Case Initializer : Credential Validator UseCase.
 */

public class CredentialParams {

    // Tag for Credential Validator UseCase.
    private static final String TAG = "CParams";

    /**
     * Request parameters for Credential Validator UseCase.
     *
     */
    public static class Request implements UseCase.Request {

        // AuthType class captures all where data required for different Auth Types in this single class.
        @NonNull
        private final AuthType mType;

        // IP/FQDN address to be authenticated. Used to get delivery controllers (DCs).
        @NonNull
        private final String mAddress;

        // The Store which, if there, is the one we will load as a priority.
        @NonNull
        private final Store mPreferredStore;

        // Res id for the error prompt to be shown in case the CredentialRequest fails.
        private int mErrorDisplayRes = -1;

        /**
         * Constructor.
         */
        public Request(@NonNull AuthType type, @NonNull String address, @NonNull Store store) {

            // The three arguments are stored as given; nothing here checks them against null
            // despite the annotations.
            this.mType = type;
            this.mAddress = address;
            this.mPreferredStore = store;
        }

        /**
         * Returns the Authentication type.
         * AuthType class captures all where data required for different Auth Types in this single class.
         */
        @NonNull
        public AuthType getAuthType() {

            return mType;
        }

        /**
         * Returns IP/FQDN address to be authenticated.Used to get delivery controllers (DCs).
         */
        @NonNull
        public String getAddress() {
            return mAddress;
        }


        /**
         * Returns the store which, if there, is the one we will load as a priority.
         */
        @NonNull
        public Store getPreferredStore() {

            return mPreferredStore;
        }

        @Override
        public String toString() {
            // The output starts with a comma after the opening brace, and the error resource id is
            // not included.
            final StringBuilder sb = new StringBuilder("Request{");
            sb.append(", mAddress='").append(mAddress).append('\'');
            sb.append(", mPreferredStore=").append(mPreferredStore).append("\n");
            sb.append(", AuthType=").append(mType).append("\n");
            sb.append("\n}");
            return sb.toString();
        }

        /**
         * Returns error display resource id.
         */
        public int getErrorDisplayRes() {

            // Stays -1 unless setErrorDisplayRes was called, so callers can tell that no prompt
            // resource was chosen.
            return mErrorDisplayRes;
        }

        /**
         * Sets the error display resource.
         */
        public void setErrorDisplayRes(int res) {

            // This is the only mutable field of the request, so it can still change after
            // construction.
            mErrorDisplayRes = res;
        }

    }

    /**
     * Response parameters for Credential Validator UseCase.
     */
    public static class Response implements UseCase.Response {

        //Represents Status/Response type after authentication is complete.
        @NonNull
        private final ResponseType mResult;

        @Nullable
        private final ErrorType mError;

        // IP/FQDN address to be authenticated. Used to get delivery controllers (DCs).
        @NonNull
        private final String mAddress;

        /**
         * Credential object.
         * {@link Credential} class captures all where data required for different Auth Types in this single class.
         */
        @Nullable
        private final Credential mCredential;

        /**
         * Constructor With Error and Address
         *
         * @param error   {@link ErrorType}
         * @param address IP/FQDN address to be authenticated. Used to get delivery controllers (DCs).
         */
        public Response(@NonNull ErrorType error, @NonNull String address) {
            // The error form always sets the result to ERROR and leaves the credential null.
            this(ResponseType.ERROR, error, address, null);
        }

        /**
         * Constructor with Response result and IP/FQDN address,Credential.
         *
         * @param address        IP/FQDN address to be authenticated. Used to get delivery controllers (DCs).
         * @param result         {@link ResponseType}
         * @param credentialData {@link Credential}.
         */
        public Response(@NonNull ResponseType result, @NonNull String address,
                        @NonNull Credential credentialData) {

            // This form passes a null error, so the result given here should not be ERROR.
            this(result, null, address, credentialData);
        }

        /**
         * Constructor.
         * contains Result type, Error type (if any), IP/FQDN address to be authenticated, Credential data.
         *
         * @param result         {@link ResponseType}
         * @param error          {@link ErrorType}
         * @param address        IP/FQDN address to be authenticated. Used to get delivery controllers (DCs).
         * @param credentialData {@link Credential}.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType error,
                        @NonNull String address, @Nullable Credential credentialData) {

            // All constructors end here; fields are final, so a response never changes after it is
            // built.
            mResult = result;
            mError = error;
            mAddress = address;
            mCredential = credentialData;
        }

        /**
         * Returns {@link ResponseType}.
         */
        @NonNull
        public ResponseType getResult() {
            return mResult;
        }

        @NonNull
        /*
         * Return IP/Fqdn
         */ public String getAddress() {
            return mAddress;
        }

        /**
         * Return  {@link ErrorType}.
         */
        @Nullable
        public ErrorType getError() {
            return mError;
        }

        /**
         * Returns {@link Credential}.
         */
        @Nullable
        public Credential getCredential() {
            return mCredential;
        }

        @Override
        public String toString() {
            // mCredential is printed through its own toString, so whatever that method prints ends
            // up in logs.
            final StringBuilder sb = new StringBuilder("Response{");
            sb.append("mResult=").append(mResult);
            sb.append(", mAddress='").append(mAddress).append('\'');
            sb.append(", mError=").append(mError);
            sb.append(", mCredential=").append(mCredential);
            sb.append('}');
            return sb.toString();
        }
    }
}
