/*
 * Defines request and response objects for store API use cases. ApiParams.Request carries the
 * calling UseCase, the user input, an optional Store and an AuthServiceClient, and
 * ApiParams.Response carries a ResponseType, an optional ErrorType and the user input.
 * ResourceParams and AjaxParams extend both, adding resource details or a method, URL, headers,
 * body, status code and callback id. DemoParams has its own request, which generates a fresh
 * uppercase store id, paired with a subclass of ApiParams.Response. ResourceParams and AjaxParams
 * requests can be built from an existing ApiParams.Request, so the shared fields carry over.
 */
package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.auth2.AuthServiceClient;

public class StoreParams {
    public static class ApiParams {
        public static class Request implements UseCase.Request {
            @NonNull
            private final UseCase mUseCase;

            /**
             * Prints the use case's class rather than its own toString, and adds the store only
             * when it is non-null. With no store set, the output looks like Request{Usecase=class
             * X, mUserInput='abc'}.
             */
            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("Request{");
                sb.append("Usecase=").append(this.getUseCase().getClass()).append(", ");
                sb.append("mUserInput='").append(mUserInput).append('\'');
                if(getStore() != null) {
                    sb.append(", mStore=").append(this.getStore().toString());
                }
                sb.append('}');
                return sb.toString();
            }

            @NonNull
            private final String mUserInput;
            @Nullable
            private final Store mStore;

            /**
             * Not set by the constructor, so it stays null until setStoreIdToUseForDetection is
             * called. Only its getter reads it.
             */
            @NonNull
            private String mStoreIdToUseForDetection;

            @NonNull
            public void setStoreIdToUseForDetection(final String storeId) {
                this.mStoreIdToUseForDetection = storeId;
            }

            @NonNull
            public String getStoreIdToUseForDetection() {
                return this.mStoreIdToUseForDetection;
            }

            @Nullable
            public Store getStore() {
                return this.mStore;
            }

            /**
             * Package-private and non-final, unlike the other fields. The ResourceParams copy
             * constructor fills it from the source request's getAuthman, while AjaxParams.Request
             * fills it from InjectionFactory.getAuthManager.
             */
            @NonNull
            AuthServiceClient mAuthManager;

            @Nullable
             public AuthServiceClient getAuthman() {
                return this.mAuthManager;
            }

            /**
             * Keeps all four references as given, with no validation. toString calls getClass on
             * the use case, so useCase must be non-null when the request is logged.
             */
            public Request(UseCase useCase, @NonNull String userInput, @Nullable Store store, final AuthServiceClient authManager) {
                this.mStore = store;
                this.mUserInput = userInput;
                this.mUseCase = useCase;
                mAuthManager = authManager;

            }



            @NonNull
            public String getUserInput() {
                return this.mUserInput;
            }

            @NonNull
            public UseCase getUseCase() {
                return this.mUseCase;
            }
        }

        public static class Response implements UseCase.Response {
            @NonNull
            private final ResponseType mResult;
            @Nullable
            private final ErrorType mErrorType;
            @NonNull
            private final String mUserInput;

            /**
             * Failure shortcut: it passes ResponseType.ERROR as the result along with the error
             * and the input.
             */
            public Response(@NonNull ErrorType errorType, @NonNull String userInput) {
                this(ResponseType.ERROR, errorType, userInput);
            }

            @NonNull
            public ResponseType getResult() {
                return this.mResult;
            }

            /**
             * Keeps the user input alongside the result, so the input is available from the
             * response alone.
             */
            public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String userInput) {
                this.mResult = result;
                this.mErrorType = errorType;
                this.mUserInput = userInput;
            }

            @NonNull
            public String getUserInput() {
                return this.mUserInput;
            }

            @Nullable
            public ErrorType getError() {
                return this.mErrorType;
            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("Response{");
                sb.append("mResult=").append(mResult);
                sb.append(", mErrorType=").append(mErrorType);
                sb.append(", mUserInput='").append(mUserInput).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }
    }

    public static class ResourceParams {
        public static class Request extends ApiParams.Request {
            /**
             * The optional resource fields start null and mSubscribe starts false. They are filled
             * only through the setters after construction, so readers must handle the unset
             * values.
             */
            @Nullable
            private Resource mResource = null;
            @Nullable
            private String mResourceUrl = null;
            @Nullable
            private String mResourceId = null;
            private boolean mSubscribe = false;

            public Request(UseCase useCase, @NonNull String userInput, @Nullable Store store, @NonNull AuthServiceClient authManager) {
                super(useCase, userInput, store, authManager);
            }

            /**
             * Copies the use case, user input, store and auth client from an existing API request,
             * so a resource call keeps the same four values. The resource fields start unset.
             */
            public Request(@NonNull ApiParams.Request request) {
                this(request.getUseCase(), request.getUserInput(), request.getStore(), request.getAuthman());
            }

            @Nullable
            public Resource getResource() {
                return this.mResource;
            }

            public void setResource(@Nullable Resource res) {
                this.mResource = res;
            }

            @Nullable
            public String getResourceUrl() {
                return this.mResourceUrl;
            }

            public void setResourceUrl(@NonNull String resUrl) {
                this.mResourceUrl = resUrl;
            }

            public void setSubscribe(boolean subscribe) {
                this.mSubscribe = subscribe;
            }

            public boolean getSubscribe() {
                return this.mSubscribe;
            }

            public void setResourceId(String resourceId) {
                mResourceId = resourceId;
            }

            public String getResourceId() {
                return this.mResourceId;
            }
        }

        public static class Response extends ApiParams.Response {
            /**
             * Null until setData is called. Both constructors pass responseString up to the
             * parent, where it is stored as the user input.
             */
            @Nullable
            private String mData = null;

            public Response(@NonNull ErrorType errorType, @NonNull String responseString) {
                super(errorType, responseString);
            }

            public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String responseString) {
                super(result, errorType, responseString);
            }

            @Nullable
            public String getData() {
                return this.mData;
            }

            public void setData(@NonNull String data) {
                this.mData = data;
            }
        }
    }

    public static class AjaxParams {
        public static class Response extends ApiParams.Response {
            /**
             * mData and mHeaders stay null and mStatusCode stays 0 until their setters run. Only
             * the callback id is required at construction.
             */
            @Nullable
            private String mData;
            @NonNull
            private Map<String, String> mHeaders;
            private int mStatusCode;
            /**
             * Final, and required by both constructors, so every ajax response has one.
             */
            @NonNull
            private final String mCallbackId;

            /**
             * Failure form: the parent's shortcut sets the result to ResponseType.ERROR, and
             * responseString is stored as the parent's user input.
             */
            public Response(@NonNull ErrorType errorType, @NonNull String responseString, @NonNull String callbackId) {
                super(errorType, responseString);
                mCallbackId = callbackId;
            }

            public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String responseString, @NonNull String callbackId) {
                super(result, errorType, responseString);
                this.mCallbackId = callbackId;
            }

            public void setHeaders(@NonNull Map<String, String> headers) {
                this.mHeaders = headers;
            }

            public void setData(@Nullable String data) {
                this.mData = data;
            }

            public void setStatusCode(int stat) {
                this.mStatusCode = stat;
            }

            @NonNull
            public Map<String, String> getHeaders() {
                return this.mHeaders;
            }

            @Nullable
            public String getData() {
                return this.mData;
            }

            public int getStatusCode() {
                return this.mStatusCode;
            }

            @NonNull
            public String getCallbackId() {
                return this.mCallbackId;
            }
        }

        public static class Request extends ApiParams.Request {
            @NonNull
            private final String mMethod;
            @NonNull
            private final String mUrl;
            @NonNull
            private final String mCallbackId;
            /**
             * Headers, body and save-file key are not set by the constructor and hold null until
             * their setters are called.
             */
            @NonNull
            private Map<String, String> mHeaders;
            @NonNull
            private String mData;
            @NonNull
            private String mSaveFileKey;

            /**
             * Copies the use case, user input and store from apiRequest, but takes the auth client
             * from InjectionFactory.getAuthManager instead of apiRequest.getAuthman. The two
             * requests can therefore hold different clients.
             */
            public Request(@NonNull ApiParams.Request apiRequest, @NonNull String method, @NonNull String url, @NonNull String callbackId) {
                super(apiRequest.getUseCase(), apiRequest.getUserInput(),apiRequest.getStore(), InjectionFactory.getAuthManager());
                this.mMethod = method;
                this.mUrl = url;
                this.mCallbackId = callbackId;
            }

            @NonNull
            public Map<String, String> getHeaders() {
                return this.mHeaders;
            }

            public void setHeaders(@NonNull Map<String, String> headerData) {
                this.mHeaders = headerData;
            }

            @NonNull
            public String getData() {
                return this.mData;
            }

            public void setData(@NonNull String content) {
                this.mData = content;
            }

            @NonNull
            public String getSaveFileKey() {
                return this.mSaveFileKey;
            }

            public void setSaveFileKey(@NonNull String fileKey) {
                this.mSaveFileKey = fileKey;
            }

            @NonNull
            public String getMethod() {
                return this.mMethod;
            }

            @NonNull
            public String getUrl() {
                return this.mUrl;
            }

            @NonNull
            public String getCallbackId() {
                return this.mCallbackId;
            }
        }
    }

    public static class DemoParams {
        /**
         * Implements UseCase.Request directly, not ApiParams.Request, so it carries no Store and
         * no auth client. Its detection store id is generated here and has no setter.
         */
        public static class Request implements UseCase.Request {

            @NonNull
            private final UseCase mUseCase;
            @NonNull
            private final String mFirstName;
            @NonNull
            private final String mLastName;
            @NonNull
            private final String mEmail;
            @NonNull
            private final String mUserInput;

            @NonNull
            private final String mStoreIdToUseForDetection;

            /**
             * The last-name argument is named secondName and is stored as mLastName.
             */
            public Request(@NonNull UseCase useCase, @NonNull String userInput, @NonNull String firstName, @NonNull String secondName, @NonNull String email) {
                this.mUseCase = useCase;
                this.mFirstName = firstName;
                this.mLastName = secondName;
                this.mEmail = email;
                this.mUserInput = userInput;
                // Each request gets a fresh random UUID as its detection store id: 36 characters
                // of hex digits and dashes, with a to f turned into A to F. The fixed English
                // locale keeps this case conversion independent of the device locale.
                mStoreIdToUseForDetection= UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);

            }
            @NonNull
            public String getStoreIdToUseForDetection() {
                return mStoreIdToUseForDetection;
            }

            @NonNull
            public String getFirstName() {
                return this.mFirstName;
            }

            @NonNull
            public String getLastName() {
                return this.mLastName;
            }

            @NonNull
            public String getEmail() {
                return this.mEmail;
            }

            @NonNull
            public String getUserInput() {
                return this.mUserInput;
            }

            @NonNull
            public UseCase getUseCase() {
                return this.mUseCase;
            }
        }

        /**
         * Adds nothing to ApiParams.Response. The outcome is carried only by the result, the error
         * and the response string stored as the user input.
         */
        public static class Response extends ApiParams.Response {

            public Response(@NonNull ErrorType errorType, @NonNull String responseString) {
                super(errorType, responseString);
            }

            public Response(@NonNull ResponseType result, @Nullable ErrorType errorType, @NonNull String responseString) {
                super(result, errorType, responseString);
            }
        }
    }
}
