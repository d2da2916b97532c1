/*
 * Fetches the accounts document for the request's store and reports exactly one outcome through
 * the use-case callback. A not-found response, or any response that carries an error type, fails
 * first. Otherwise success depends on the request's store after the call, not on the response
 * body: the store must be the expected server-store type and must now hold an account.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

/***
 * This class is for downloading the account document.
 */
public class AccountsDocumentDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {

        // The request is cast to BaseRequest without a check, so any other request type throws
        // ClassCastException before any callback runs.
        BaseResponse response =  ServiceFactory2.createAccountsDocumentApi().executeRequest((BaseRequest) getRequest());

        if (response.getResponseType() == ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND) {
            AppLogger.traceInfo2("AccDocument", "AddAccount", "Roaming account service error");
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            }
        }

        CitrixServerStore citrixServerStore = null;
        if (((BaseRequest) getRequest()).getStore() instanceof CitrixServerStore) {
            citrixServerStore = (CitrixServerStore) ((BaseRequest) getRequest()).getStore();
        }

        // Reached only when the response has no error type. A store of another type, or one still
        // without an account, logs the request and fails with the null-without-error type.
        if ((citrixServerStore == null) || (!citrixServerStore.hasAccount())) {
            AppLogger.warn("AccDocument", ((BaseRequest) getRequest()).toString());
            notifyError(ErrorType.ERROR_ACCOUNTS_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
        } else {
            notifyStoreSuccess(response);
        }
    }
}
