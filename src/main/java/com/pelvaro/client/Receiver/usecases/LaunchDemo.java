/*
 * Runs the same two-stage launch as a normal session, but against a fixed demo store address.
 * executeUseCase hands the detection use case a request built by PresenterFactory. Its response
 * comes back to LaunchCallbacks, which starts the store manager use case on STORE_FOUND and turns
 * a STORE_LOADED result into a LaunchParams.Response for this use case's callback. Every other
 * result or error from either stage is passed to onError.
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

public class LaunchDemo extends UseCase<LaunchParams.Request, LaunchParams.Response> {

    private final UseCaseHandler mHandler;
    @NonNull
    private final LaunchCallbacks mCallback;

    public LaunchDemo(){
        mHandler = InjectionFactory.getUseCaseHandler();
        mCallback = new LaunchCallbacks();
    }

    @Override
    protected void executeUseCase() {
        UseCase detection = InjectionFactory.getDetectionFactory();
        // Detection receives this built request, not the request this use case was given.
        LaunchParams.Request request = PresenterFactory.createRequest("https://demo-store.example", true);
        mHandler.execute(detection, request, new UseCaseCallBack<>(mCallback));
    }

    @Override
    public String toString (){
        return this.getClass().getName();
    }


    private void sendErrorResponse(ErrorType errorType, @NonNull String userInput){
        LaunchParams.Response response = new LaunchParams.Response(errorType, userInput);
        getUseCaseCallback().onError(response);
    }

    private class LaunchCallbacks extends DefaultCallBack{

        @Override
        public void handleResponse(@NonNull LaunchParams.Response response) {
            if(response.getResult() == ResponseType.STORE_FOUND){
                UseCase manageStores = InjectionFactory.getManageStores();
                // The manager request is built from this use case's own request, not from the demo
                // request sent to detection, so the duplicate-store flag comes from the caller.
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

        @Override
        public void reportError(@NonNull LaunchParams.Response response) {
            // Forwards the nested stage's error type and user input unchanged.
            sendErrorResponse(response.getError(), response.getUserInput());
        }

        @Override
        public void reportError(@NonNull ManagerParams.Response response) {
            sendErrorResponse(response.getError(), response.getUserInput());
        }
    }
}
