/*
 * Launches a session by detecting the store for the caller's input and then loading it through the
 * store manager. executeUseCase passes its own request to the detection use case. SessionCallbacks
 * receives each stage's outcome through overloads chosen by response type. STORE_FOUND starts the
 * manager use case with the detected store, STORE_LOADED becomes the success response, and any
 * other result or error goes to onError.
 */
package com.pelvaro.client.Receiver.usecases;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import com.pelvaro.client.Receiver.params.LaunchParams;
import com.pelvaro.client.Receiver.params.ManagerParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;

public class LaunchSession extends UseCase<LaunchParams.Request, LaunchParams.Response> {
    private final String TAG = LaunchSession.class.getSimpleName();
    private final UseCaseHandler mHandler;
    @NonNull
    private final SessionCallbacks mCallback;

    public LaunchSession(){
        mHandler = InjectionFactory.getUseCaseHandler();
        mCallback = new SessionCallbacks();
    }

    @Override
    protected void executeUseCase() {

        UseCase detection = InjectionFactory.getDetectionFactory();
        mHandler.execute(detection, getRequest(), new UseCaseCallBack<>(mCallback));
    }

    private void sendErrorResponse(@NonNull ErrorType errorType, @NonNull String userInput){
        LaunchParams.Response response = new LaunchParams.Response(errorType, userInput);
        getUseCaseCallback().onError(response);
    }

    @Override
    public String toString (){
        return this.getClass().getName();
    }

    private class SessionCallbacks extends DefaultCallBack {

        @Override
        public void handleResponse(@NonNull LaunchParams.Response response) {
            if(response.getResult() == ResponseType.STORE_FOUND){
                UseCase manageStores = InjectionFactory.getManageStores();
                ManagerParams.Request request =
                        PresenterFactory.createMSRequest(getRequest(), response.getStore(), getRequest().getShouldWeFailOnDuplicateStore());
                mHandler.execute(manageStores, request, new UseCaseCallBack<>(mCallback));
            }
            else {
                sendErrorResponse(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
            }
        }

        @Override
        public void handleResponse(@NonNull ManagerParams.Response response) {
            if(response.getResult() == ResponseType.STORE_LOADED){
                getUseCaseCallback().onSuccess(PresenterFactory.createLSResponse(response));
            }
            else {
                sendErrorResponse(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
            }
        }

        /**
         * Unlike the result paths, error reports take the user input from the original request
         * rather than from the failed response.
         */
        @Override
        public void reportError(@NonNull LaunchParams.Response response) {
            ErrorType errorType = response.getError();
            sendErrorResponse(errorType, getRequest().getUserInput());
        }

        @Override
        public void reportError(@NonNull ManagerParams.Response response) {
            ErrorType errorType = response.getError();
            sendErrorResponse(errorType, getRequest().getUserInput());
        }
    }

}
