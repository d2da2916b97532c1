/*
 * Declares one handleResponse and one reportError overload for each of fifteen use-case response
 * types. Java picks an overload from the argument's static type, so a caller holding a generic
 * UseCase.Response must first cast it to the concrete type, which UseCaseCallBack does with its
 * instanceof chains. Adding a response type takes a new pair here and bodies for it in
 * DefaultCallBack. It also needs a branch in each UseCaseCallBack chain, or that class only logs
 * the response as unknown.
 */
package com.pelvaro.client.Receiver.usecases.callbacks;

import android.support.annotation.NonNull;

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

public interface ICallBack {
    /**
     * Success overloads: each receives the Response built by the matching use case, for example a
     * ServiceRecordParams.Response holding the parsed AccountDocument.
     */
    void handleResponse(@NonNull LaunchParams.Response response);

    void handleResponse(@NonNull DetectionParams.Response response);

    void handleResponse(@NonNull LoaderParams.Response response);

    void handleResponse(@NonNull ManagerParams.Response response);

    void handleResponse(@NonNull StoreParams.AjaxParams.Response response);

    void handleResponse(@NonNull StoreParams.ResourceParams.Response response);

    void handleResponse(@NonNull StoreParams.ApiParams.Response response);

    void handleResponse(@NonNull StoreParams.DemoParams.Response response);

    void handleResponse(@NonNull CredentialParams.Response response);

    void handleResponse(@NonNull SwitchStoreParams.Response response);

    void handleResponse(@NonNull LogDownloaderParams.Response response);

    void handleResponse(@NonNull RSATokenImportTaskParams.Response response);

    void handleResponse(@NonNull LogOffParams.Response response);

    void handleResponse(@NonNull RefreshParams.Response response);

    void handleResponse(@NonNull ServiceRecordParams.Response response);

    /**
     * Failure overloads take the same Response classes as the success overloads; for
     * ServiceRecordParams the failure response has a null document and an ErrorType set.
     */
    void reportError(@NonNull LaunchParams.Response error);

    void reportError(@NonNull DetectionParams.Response error);

    void reportError(@NonNull LoaderParams.Response error);

    void reportError(@NonNull ManagerParams.Response error);

    void reportError(@NonNull StoreParams.AjaxParams.Response error);

    void reportError(@NonNull StoreParams.ResourceParams.Response error);

    void reportError(@NonNull StoreParams.ApiParams.Response error);

    void reportError(@NonNull StoreParams.DemoParams.Response error);

    void reportError(@NonNull CredentialParams.Response error);

    void reportError(@NonNull SwitchStoreParams.Response error);

    void reportError(@NonNull LogDownloaderParams.Response error);

    void reportError(@NonNull RSATokenImportTaskParams.Response error);

    void reportError(@NonNull LogOffParams.Response error);
 
    void reportError(@NonNull RefreshParams.Response response);

    void reportError(@NonNull ServiceRecordParams.Response error);
}
