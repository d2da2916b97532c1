/*
 * Parses a service record file chosen by URI and shows the resulting account, or asks the view to
 * refresh its account when no file is given. The parse use case comes from the injected map and
 * runs through the handler. showLoading and hideLoading bracket the run, and each callback path
 * ends in a showAccount call, with null standing for failure.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.Receiver.contracts.ServiceRecordContract;
import com.pelvaro.client.Receiver.contracts.ServiceRecordPresenterContract;
import com.pelvaro.client.Receiver.contracts.AccountView;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import java.util.Map;

import app.factory.ComponentFactory;

import app.params2.ContentUriRequest;
import app.params2.ServiceRecordResponse;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

/**
 * Presenter for parsing service records. Use cases are run through the
 * use case handler and responses are forwarded to the view.
 */
public class ServiceRecordPresenter implements ServiceRecordPresenterContract {

    private final AccountView view;
    private final Map useCases;
    private final UseCaseHandler executor;

    public ServiceRecordPresenter(UseCaseHandler useCaseExecutor, AccountView listener, Map<ServiceRecordContract.UseCases, UseCase> useCasesMap) {
        view = listener;
        useCases = useCasesMap;
        executor = useCaseExecutor;
    }

    /**
     * setErrorVisible serves as the loading indicator here: true while a parse runs, false once a
     * callback arrives.
     */
    private void showLoading() {
        view.setErrorVisible(true);
    }

    private void hideLoading() {
        view.setErrorVisible(false);
    }

    @Override
    public void parseServiceRecord(String fileName, Uri fileUri, final ContentResolver contentResolver) {
        // A null URI skips parsing entirely and only refreshes the view.
        if (fileUri != null) {
            // The map must contain PARSE_SERVICE_RECORD_POPULATE_DB; a missing entry makes the
            // clearCancel call below throw NullPointerException.
            final UseCase parseServiceRecordUseCase = (UseCase) useCases.get(ServiceRecordContract.UseCases.PARSE_SERVICE_RECORD_POPULATE_DB);
            ContentUriRequest contentUriRequest = ComponentFactory.createContentRequest(fileUri, contentResolver, fileName);

            showLoading();

            parseServiceRecordUseCase.clearCancel();
            executor.execute(parseServiceRecordUseCase, contentUriRequest, new CallbackAdapter(new ResponseCallback<ServiceRecordResponse, ServiceRecordResponse>() {
                @Override
                public void handleResponse(ServiceRecordResponse response) {
                    // Loading is hidden first in both callbacks, so the indicator does not outlive
                    // the run.
                    hideLoading();
                    AccountDocument accountDocument = response.getAccountDocument();

                    // Any response type other than the parse-and-update success is shown as its
                    // error type, followed by an empty account.
                    if (response.getResponseType() == ResponseType.SERVICE_RECORD_PARSE_UPDATE_DB_SUCCESS) {
                        view.showAccount(accountDocument);
                    } else {
                        view.showErrorType(response.getErrorType());
                        view.showAccount(null);
                    }
                }

                @Override
                public void reportError(ServiceRecordResponse error) {
                    hideLoading();
                    view.showErrorType(error.getErrorType());
                    view.showAccount(null);
                }
            }));

        } else {
            view.refreshAccount();
        }
    }
}
