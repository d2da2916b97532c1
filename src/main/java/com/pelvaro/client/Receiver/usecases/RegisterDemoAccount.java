/*
 * Registers a demo account from a user-supplied email address and names. It first cleans and
 * checks the input, then runs the registration use case from StoreInjectionFactory through the
 * handler. Its result is mapped onto this use case's callback. Only a
 * DEMO_REGISTRATION_SUCCESSFULL result counts as success. Anything else becomes a DemoParams error
 * response that keeps the user's original input.
 */
package com.pelvaro.client.Receiver.usecases;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.PatternUtil;

public class RegisterDemoAccount extends UseCase<StoreParams.DemoParams.Request, StoreParams.DemoParams.Response> {

    private final UseCaseHandler mHandler = InjectionFactory.getUseCaseHandler();

    @Override
    protected void executeUseCase() {

        // The email is trimmed only at its ends. The names lose every whitespace character, so
        // "Mary Ann" becomes "MaryAnn".
        final String email = getRequest().getUserInput().trim();
        final String firstName = getRequest().getFirstName().replaceAll("\\s", "");
        final String lastname = getRequest().getLastName().replaceAll("\\s", "");

        // Input that does not match the email pattern is rejected before any request is made, and
        // the untrimmed input is echoed back.
        if (PatternUtil.isEmailAddress(email)) {
            registerDemoAccount(firstName, lastname, email);
        } else {
            sendErrorResponse(ErrorType.ERROR_WELCOME_DEMO_REQUIRES_EMAIL_ADDRESS, getRequest().getUserInput());
        }
    }

    private void registerDemoAccount(@NonNull final String firstName, @NonNull String lastName, @NonNull final String email) {
        final UseCase useCase = StoreInjectionFactory.getRegisterDemoUseCase();
        // The inner request gets the untrimmed original input for echoing back, alongside the
        // cleaned names and email.
        final StoreParams.DemoParams.Request request = StoreInjectionFactory.createDemoParamsRequest(useCase, getRequest().getUserInput(), firstName, lastName, email);

        mHandler.execute(useCase, request, new UseCaseCallBack<>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull final StoreParams.DemoParams.Response response) {

                // On success the inner response object itself is forwarded, not a copy built here.
                if (response.getResult() == ResponseType.DEMO_REGISTRATION_SUCCESSFULL) {
                    getUseCaseCallback().onSuccess(response);
                } else {
                    // The generic invalid-response error is used only when the response carries no
                    // error type of its own.
                    ErrorType type = ErrorType.ERROR_DEMO_REGISTER_INVALID_REGISTRATION_RESPONSE;

                    if (response.getError() != null) {
                        type = response.getError();
                    }

                    sendErrorResponse(type, response.getUserInput());
                }
            }

            @Override
            public void reportError(@NonNull final StoreParams.DemoParams.Response error) {
                // Inner errors are passed on with their own error type and echoed input.
                sendErrorResponse(error.getError(), error.getUserInput());
            }
        }));

    }

    /**
     * Builds the error response from the type and input and sends it to onError.
     */
    private void sendErrorResponse(ErrorType type, @NonNull String userInput) {
        StoreParams.DemoParams.Response error = new StoreParams.DemoParams.Response(type, userInput);
        getUseCaseCallback().onError(error);
    }

    private void sendErrorResponse(@NonNull PromptParams.DemoResponse response) {
        ErrorType error;
        switch (response.getResult()) {

            case APPLICATION_ERROR_OCCURRED:
                error = ErrorType.ERROR_DEMO_REGISTER_APPLICATION_ERROR_OCCURRED;
                break;

            case EXCEPTION_THROWN:
                error = ErrorType.ERROR_DEMO_REGISTER_EXCEPTION_THROWN;
                break;

            case INVALID_REQUEST:
                error = ErrorType.ERROR_DEMO_REGISTER_INVALID_REQUEST;
                break;

            case TIMEOUT_OCCURRED:
                error = ErrorType.ERROR_DEMO_REGISTER_TIMEOUT_OCCURRED;
                break;

            case USER_CANCEL:
                error = ErrorType.ERROR_DEMO_REGISTER_USER_CANCEL;
                break;

            default:
                error = ErrorType.ERROR_DEMO_REGISTER_UNKNOWN_USER_PROMPT_ERROR;
                break;
        }

        sendErrorResponse(error, getRequest().getUserInput());
    }
}
