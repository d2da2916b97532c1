package com.pelvaro.client.Receiver.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.net.URL;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * Use Case Initializer : Detection UseCase.
 */

public class DetectionParams {

    // Tag for Detection UseCase.
    public static final String TAG = "DParams";

    /**
     * Request parameters for Detection UseCase.
     */
    public static class Request implements UseCase.Request {

        //URL to which the gateway must be detected.
        @NonNull
        private final URL mUrl;

        //Original user input entered by Customer.
        @NonNull
        private final String mUserInput;

        // Gateway in request
        @Nullable
        private final Gateway mGateway;

        /**
         * Sequential queue of use cases to be triggered.
         * Job of detection comprises in creating new use cases and adding to the respective queue.
         * Thus, when a detection use case is completely processed,
         * all the subsequent "connect" request steps have been rightly added to queue,
         * including their specific input parameters.
         */
        @NonNull
        private final Queue<UseCase> mQueue;

        /**
         * Always set: either given by the caller or generated as a random upper-case UUID.
         */
        @NonNull
        private final String mStoreIdToUseForDetection;

        /**
         * Constructs detection use case request.
         *
         * @param url      URL to which the gateway must be detected.
         * @param response use case response, which:
         *                 - Has the initial queue of use cases
         *                 - Has the gateway retrieved in a previous step.
         *                 - The user input.
         */
        public Request(@NonNull URL url, @NonNull Response response) {

            // Reuses the previous step's queue, user input and gateway, so the same queue object
            // is shared across steps instead of copied.
            this(url, response.getUserInput(), response.getQueue(), response.getGateway());
        }

        /**
         * Constructs detection use case request.
         *
         * @param url         URL to which the gateway must be detected.
         * @param response    use case response, which:
         *                    - Has the initial queue of use cases
         *                    - Has the gateway retrieved in a previous step.
         *                    - The user input.
         * @param idToUseInfo ID for detection. Must be passed in case of processing a gateway URL:
         *                    This way, the gateway information that matches the URL of the request
         *                    is grouped with the store information that is retrieved. If not passed,
         *                    a random ID is used.
         */
        public Request(@NonNull URL url, @NonNull Response response, @NonNull String idToUseInfo) {

            // Same as the form above, but with a caller-chosen ID, so gateway data and the store
            // found for this URL can be grouped under one key.
            this(url, response.getUserInput(), response.getQueue(), response.getGateway(), idToUseInfo);
        }

        /**
         * Constructs detection use case request.
         *
         * @param url     URL to which the gateway must be detected.
         * @param address used for connect.
         * @param queue   initial queue of use cases.
         * @param gateway retrieved in a previous step.
         */
        public Request(@NonNull URL url, @NonNull String address, @NonNull Queue<UseCase> queue,
                       @Nullable Gateway gateway) {

            mUrl = url;
            mUserInput = address;
            mQueue = queue;
            mGateway = gateway;
            // Locale.ENGLISH keeps the upper-casing the same on every device; a default-locale
            // upper-casing can map letters differently under some locales.
            mStoreIdToUseForDetection = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        }


        /**
         * Constructs detection use case request.
         *
         * @param url     URL to which the gateway must be detected.
         * @param address used for connect.
         * @param queue   initial queue of use cases.
         * @param gateway retrieved in a previous step.
         * @param storeId ID for detection. Must be passed in case of processing a gateway URL:
         *                This way, the gateway information that matches the URL of the request
         *                is grouped with the store information that is retrieved. If not passed,
         *                a random ID is used.
         */
        public Request(@NonNull URL url, @NonNull String address, @NonNull Queue<UseCase> queue,
                       @Nullable Gateway gateway, @NonNull String storeId) {

            // Same assignments as the random-ID constructor, except that the ID is taken from the
            // caller.
            mUrl = url;
            mUserInput = address;
            mQueue = queue;
            mGateway = gateway;
            mStoreIdToUseForDetection = storeId;
        }

        /**
         * Gets ID for detection. It is relevant for gateway detection purposes ONLY.
         * If not passed on gateway phase through "this(" constructor variant, it is randomly set.
         */
        @NonNull
        public String getStoreIdToUseForDetection() {

            return mStoreIdToUseForDetection;
        }

        /**
         * Returns URL to which the gateway must be detected.
         */
        public URL getUrl() {
            return mUrl;
        }

        /**
         * Returns original user input entered by Customer.
         */
        public String getUserInput() {
            return mUserInput;
        }

        /**
         * Returns the sequential queue of use cases to be triggered.
         * Job of detection comprises in creating new use cases and adding to the respective queue.
         * Thus, when a detection use case is completely processed,
         * all the subsequent "connect" request steps have been rightly added to queue,
         * including their specific input parameters.
         */
        @NonNull
        public Queue<UseCase> getQueue() {

            return mQueue;
        }

        /**
         * Returns the Gateway in request.
         */
        @Nullable
        public Gateway getGateway() {
            return mGateway;
        }


        @Override
        public String toString() {
            // Only the URL and the user input are printed; the queue, gateway and detection ID are
            // left out.
            final StringBuilder sb = new StringBuilder("DParamsRequest{");
            sb.append("mUrl=").append(mUrl);
            sb.append(", mUserInput='").append(mUserInput).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }


    /**
     * Response parameters for Detection UseCase.
     */
    public static class Response implements UseCase.Response {


        /**
         * Stays null until setStore is called; toString checks for null before printing it.
         */
        @Nullable
        private Store mStore = null;

        /**
         * Stays null until setGateway is called, so a request built from this response may get a
         * null gateway.
         */
        @Nullable
        private Gateway mGateway = null;

        // Represents Status/Response type after detection is complete.
        @NonNull
        private final ResponseType mResult;

        // ErrorType Captures the exact reason why the detection failed.
        @Nullable
        private final ErrorType mError;

        //Original used input entered by Customer.
        @NonNull
        private final String mUserInput;

        /*
         * Sequential queue of use cases to be triggered.
         * Detection use case request will push new use cases to the queue as part of its job.
         * Thus, when a detection use case is processed,
         * all the subsequent "connect" request steps have been rightly added to queue,
         * including their specific input parameters.
         */
        @NonNull
        private Queue<UseCase> mQueue;

        /**
         * Constructs Detection response representing the failure that happened during detection
         */
        public Response(@NonNull ErrorType error, @NonNull String address) {

            // The error form leaves mQueue unset (null) even though it is marked NonNull.
            this(ResponseType.ERROR, error, address);
        }

        /**
         * Constructs Detection response with the given result.
         *
         * @param request Request of the use case.
         */
        public Response(@NonNull ResponseType result, @NonNull Request request) {
            // The error is null here, so the caller decides the result type.
            this(result, null, request.getUserInput());
            // Copies the request's queue reference onward, so later detection steps keep adding to
            // the same queue.
            setQueue(request.getQueue());
        }

        /**
         * Constructs a Detection response.
         */
        public Response(@NonNull ResponseType result, @Nullable ErrorType error, @NonNull String address) {
            // This constructor does not set the queue; callers must call setQueue before getQueue
            // returns non-null.
            mResult = result;
            mError = error;
            mUserInput = address;
        }


        /**
         * Returns the configured and verified remote store information instance.
         */
        @Nullable
        public Store getStore() {

            return mStore;
        }

        /**
         * Set the configured and verified remote store information instance.
         */
        public void setStore(@NonNull Store store) {

            this.mStore = store;
        }

        /**
         * Returns the Gateway.
         */
        @Nullable
        public Gateway getGateway() {

            return mGateway;
        }

        /**
         * Set the Gateway.
         */
        public void setGateway(@NonNull Gateway gateway) {

            this.mGateway = gateway;
        }

        /**
         * Returns original user input entered by Customer.
         */
        @NonNull
        public String getUserInput() {

            return mUserInput;
        }

        /**
         * Returns the sequential queue of use cases to be triggered.
         */
        @NonNull
        public Queue<UseCase> getQueue() {

            return mQueue;
        }

        /**
         * Set the sequential queue of use cases to be triggered.
         */
        public void setQueue(@NonNull Queue<UseCase> useCaseQueue) {

            this.mQueue = useCaseQueue;
        }

        /**
         * Returns the result of detection use case.
         */
        @NonNull
        public ResponseType getResult() {

            return mResult;
        }

        /**
         * Returns the error information of response.
         */
        @Nullable
        public ErrorType getError() {

            return mError;
        }

        @Override
        public String toString() {
            // The output opens with a comma, and the store and gateway are printed only when they
            // are set.
            final StringBuilder sb = new StringBuilder("DParamsResponse{");
            sb.append(", mResult=").append(getResult());
            sb.append(", Error=").append(getError());
            sb.append(", mUserInput='").append(getUserInput()).append("\n");
            if (getStore() != null) {

                sb.append(", mStore=").append(getStore().toString()).append("\n");
            }

            if (getGateway() != null) {

                sb.append(", mGateway=").append(getGateway().toString());
            }
            sb.append('}');
            return sb.toString();
        }
    }
}
