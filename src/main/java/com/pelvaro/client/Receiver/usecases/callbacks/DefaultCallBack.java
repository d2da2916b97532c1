/*
 * Supplies a body for every ICallBack method so a subclass overrides only the responses it cares
 * about. handleResponse overloads pass the response to unhandledSuccessCallback and reportError
 * overloads to unhandledErrorCallback, and both helpers only write a warning to the Android log.
 * Three methods differ: the ServiceRecord success overload goes through the error helper, and the
 * Refresh and ServiceRecord error overloads have empty bodies and log nothing.
 */
package com.pelvaro.client.Receiver.usecases.callbacks;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.exceptions.CitrixApplicationException;
import com.pelvaro.client.Receiver.params.CredentialParams;
import com.pelvaro.client.Receiver.params.DetectionParams;
import com.pelvaro.client.Receiver.params.LaunchParams;
import com.pelvaro.client.Receiver.params.LoaderParams;
import com.pelvaro.client.Receiver.params.LogDownloaderParams;
import com.pelvaro.client.Receiver.params.LogOffParams;
import com.pelvaro.client.Receiver.params.ManagerParams;
import com.pelvaro.client.Receiver.params.RefreshParams;
import com.pelvaro.client.Receiver.params.ServiceRecordParams;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.params.SwitchStoreParams;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.params.RSATokenImportTaskParams;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * All callbacks declared in the Interface must be implemented by this class.
 * Non implementation here will throw compile time error.
 * This is an alternate to explicit implementations with empty callback methods like
 * {
 * //Do Nothing
 * }
 * <p>
 * These unused related callbacks cause pollution in the main code.
 */
public class DefaultCallBack<T extends UseCase.Response> implements ICallBack {

    /**
     * Tag for every warning written by the two logging helpers.
     */
    private static final String TAG = "DCallBack";

    @Override
    public void handleResponse(@NonNull final LaunchParams.Response response) {
        // Default for launch results: nothing is acted on, and the response is only logged so that
        // an overlooked success still shows up in the log.
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final DetectionParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final LoaderParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final ManagerParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final StoreParams.AjaxParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final StoreParams.ResourceParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final StoreParams.ApiParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final StoreParams.DemoParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final CredentialParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final SwitchStoreParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final LogDownloaderParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final RSATokenImportTaskParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final LogOffParams.Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(@NonNull final RefreshParams.Response response) {
        unhandledSuccessCallback(response);
    }

    /**
     * Unlike the other success overloads, this one logs through the error helper, so a
     * service-record result reaching this default appears as an unhandled error response.
     */
    @Override
    public void handleResponse(@NonNull final ServiceRecordParams.Response response) {
        unhandledErrorCallback(response);
    }

    @Override
    public void reportError(@NonNull final LaunchParams.Response error) {
        // Default for launch failures: the response is only logged, with nothing retried or
        // rethrown.
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull final DetectionParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull final LoaderParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull final ManagerParams.Response error) {
        unhandledErrorCallback(error);
    }


    @Override
    public void reportError(@NonNull final StoreParams.AjaxParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull final StoreParams.ResourceParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull final StoreParams.ApiParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull final StoreParams.DemoParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull final CredentialParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull SwitchStoreParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull LogDownloaderParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull RSATokenImportTaskParams.Response error) {
        unhandledErrorCallback(error);
    }

    @Override
    public void reportError(@NonNull LogOffParams.Response error) {
        unhandledErrorCallback(error);
    }

    /**
     * Refresh failures reaching this default are dropped without a log entry, so a subclass must
     * override this method to notice them.
     */
    @Override
    public void reportError(@NonNull RefreshParams.Response error) {
    }

    /**
     * Service-record failures are likewise dropped without logging, so a caller that needs the
     * file or parse errors from ServiceRecordHandler must override this method.
     */
    @Override
    public void reportError(@NonNull ServiceRecordParams.Response error) {
    }



    /**
     * Logs at warning level with a newly built exception as the throwable, so the entry includes a
     * stack trace showing where the unhandled response was delivered; response.toString() fills
     * both the message and the exception text.
     */
    private void unhandledSuccessCallback(final UseCase.Response response) {
        Log.w(TAG, "Unhandled Success Response:" + response.toString(), new CitrixApplicationException(response.toString()));
    }

    /**
     * Same as the success helper except for the message prefix, so the two cases can be told apart
     * in the log.
     */
    private void unhandledErrorCallback(final UseCase.Response response) {
        Log.w(TAG, "Unhandled Error Response:" + response.toString(), new CitrixApplicationException(response.toString()));
    }
}
