/*
 * Refreshes a secondary token for the given ID by running a refresh use case through the
 * UseCaseHandler with a user-input request. The view is marked busy before the call, and either
 * callback clears that state. Success then asks the view to close down, while an error shows a
 * dialog built from the response's error type.
 */
package com.pelvaro.client.Receiver.presenters;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.contracts.RequestSecondaryTokenContract;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.factory.ComponentFactory;
import app.params2.ErrorTypeResponse;
import app.params2.UserInputRequest;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public class RequestSecondaryTokenPresenter implements RequestSecondaryTokenContract.Presenter {


    private final UseCaseHandler mHandler;
    private final RequestSecondaryTokenContract.View mView;

    public RequestSecondaryTokenPresenter(UseCaseHandler handler, RequestSecondaryTokenContract.View view) {
        mHandler = handler;
        mView = view;
    }


    @Override
    public void refreshSecondaryTokenWithAutoLogon(String id) {
        final UseCase useCase = ComponentFactory.createRefreshHandler();
        final UserInputRequest request = new UserInputRequest(id);
        // Busy is set before execute, and both callback paths reset it, so the view is not left
        // busy once any response arrives.
        mView.showAppBusy(true);
        useCase.clearCancel();
        // CallbackAdapter wraps the ResponseCallback to fit the handler's callback type. Both type
        // parameters are ErrorTypeResponse, so success and failure deliver the same response
        // class.
        mHandler.execute(useCase, request, new CallbackAdapter(new ResponseCallback<ErrorTypeResponse, ErrorTypeResponse>() {

            @Override
            public void handleResponse(@NonNull ErrorTypeResponse response) {

                mView.showAppBusy(false);
                mView.workCompletedPleaseCloseDown();


            }

            @Override
            public void reportError(@NonNull ErrorTypeResponse response) {
                mView.showAppBusy(false);

                // Only the error type is taken from the response and passed to the dialog.
                mView.showErrorDialog(response.getErrorType());
            }

        }));


    }


}
