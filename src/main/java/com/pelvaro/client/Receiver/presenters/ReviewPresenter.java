/*
 * Submits a URL through a use case and shows its progress and outcome on a ConfigView.
 * submitReview turns on the view's indicator and runs a freshly created use case with the URL
 * request. In either callback it hides the indicator, then shows the config dialog on success or
 * the error type on failure.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.contracts.ReviewPresenterContract;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.factory.ComponentFactory;

import app.params2.ErrorTypeResponse;
import app.params2.UserInputRequest;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public class ReviewPresenter implements ReviewPresenterContract {

    private final ConfigView view;
    private final UseCaseHandler executor;

    public ReviewPresenter(UseCaseHandler useCaseExecutor, ConfigView view) {
        this.executor = useCaseExecutor;
        this.view = view;
    }

    @Override
    public void submitReview(final String url) {
        // A new use case comes from the factory on every call, unlike the other presenters here,
        // which look theirs up in an injected map.
        final UseCase submitReviewUseCase = ComponentFactory.createRefreshHandler();
        UserInputRequest userInputRequest = ComponentFactory.createOpenUrlRequest(url);
        // Turned on before execute and off in both callbacks, so it stays visible until the
        // handler reports back.
        view.setErrorVisible(true);
        submitReviewUseCase.clearCancel();
        executor.execute(submitReviewUseCase, userInputRequest, new CallbackAdapter(new ResponseCallback<ErrorTypeResponse, ErrorTypeResponse>() {
            @Override
            public void handleResponse(ErrorTypeResponse response) {
                view.setErrorVisible(false);
                view.showConfigDialog();
            }

            @Override
            public void reportError(ErrorTypeResponse error) {
                view.setErrorVisible(false);
                view.showErrorType(error.getErrorType());

            }
        }));
    }
}
