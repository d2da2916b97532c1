/*
 * Queries the ICA status of a store resource and maps it to a result. Errors on the response take
 * priority. Otherwise the resource's ICA document status decides. SUCCESS or RETRY is reported as
 * success, with that word set as the response message. Any other status reports the document's
 * error, or a generic one if it has none.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;

import app.factory.ServiceFactory2;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

public class SFICAStatusDownloader extends ApiDownloader {

    private final String successStatus = "SUCCESS";
    private final String retryStatus = "RETRY";
    /**
     * Set to the request store's nickname only once an ICA document has been found.
     */
    private String storeName;
    /**
     * Holds the latest service response; it is package-visible and is overwritten on each run.
     */
    MessageResponse response;

    private ResourceStoreRequest getIcaRequest() {
        if (!(getRequest() instanceof ResourceStoreRequest)) {
            notifyError(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
            return null;
        }
        return (ResourceStoreRequest)getRequest();
    }

    @Override
    protected void performRequest() {
        ResourceStoreRequest sfRequest = getIcaRequest();
        if (sfRequest == null) {
            return;
        }
        response = ServiceFactory2.createSfIcaApi().addResource(sfRequest);
        if (response.getResponseType() == ResponseType.ICA_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        }

        if (response.getErrorType() != null) {
            notifyError(response.getErrorType());
            return;
        }
        else {
            SfResource sfResource = sfRequest.getResource() instanceof SfResource ? (SfResource) sfRequest.getResource() : null;
            SFICADocument doc;
            if (sfResource != null && null !=  (doc = sfResource.getICADocument())) {
                storeName = sfRequest.getStore().getNickname();
                if (doc.getStatusType() == SFICADocument.StatusType.SUCCESS) {
                    // The message carries the status, so the callback can tell a success from a
                    // retry even though both use the success path.
                    response.setMessage(successStatus);
                    notifyResourceSuccess(response);
                    return;
                }
                else if (doc.getStatusType() == SFICADocument.StatusType.RETRY) {
                    response.setMessage(retryStatus);
                    notifyResourceSuccess(response);
                    return;
                } else {
                    ErrorType error = doc.getError();
                    if (error != null) {
                        notifyError(error);
                        return;
                    }
                }
            }
            else {
                notifyError(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
                return;
            }
            // Reached when the status is neither SUCCESS nor RETRY and the document carries no
            // error.
            notifyError(ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR);
        }
    }

}
