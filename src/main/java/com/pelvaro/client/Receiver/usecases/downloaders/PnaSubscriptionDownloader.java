package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;

import app.factory.ServiceFactory2;
import app.params2.ResourceStoreRequest;

/**
 * Updates a PNA resource's subscription (adds it to the favourites); any response the service
 * gives is reported as success.
 */
public class PnaSubscriptionDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {
        if (!(getRequest() instanceof ResourceStoreRequest)) {
            // The wrong-type error uses the SF ICA error type, not a PNA one.
            notifyError(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
            return;
        }
        notifyResourceSuccess(ServiceFactory2.createPnaSubscriptionService().addResource((ResourceStoreRequest) getRequest()));
    }
}
