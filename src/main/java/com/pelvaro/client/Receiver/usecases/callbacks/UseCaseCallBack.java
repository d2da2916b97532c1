/*
 * Bridges the single generic callback that a use case reports to into the typed ICallBack
 * overloads. onSuccess and onError each test the response's runtime class against the known
 * Response types in a fixed order. Each casts the response to the first match and calls the
 * matching overload on the wrapped callback. Exactly one ICallBack method runs per response, or,
 * when no type matches, a warning is logged instead. The wrapped callback is fixed at construction
 * and shared by both paths.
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

public class UseCaseCallBack<U extends UseCase.Response> implements UseCase.IUseCaseCallback<U> {
    private static final String TAG = "UCaseCBack";

    /**
     * Target of every dispatch; it is set once in the constructor and is non-null by annotation,
     * so no null check is made before the calls.
     */
    @NonNull
    private final ICallBack mCallback;

    public UseCaseCallBack(@NonNull final ICallBack callback) {
        mCallback = callback;
    }

    /**
     * Called by a use case such as ServiceRecordHandler through getUseCaseCallback().onSuccess;
     * its response passes through every earlier test before it matches
     * ServiceRecordParams.Response.
     */
    @Override
    public void onSuccess(@NonNull final U response) {
        // The first instanceof that matches wins, so if one Response class ever extended another,
        // the subclass would have to be tested before its parent to reach its own overload.
        if (response instanceof LaunchParams.Response) {
            mCallback.handleResponse((LaunchParams.Response) response);

        } else if (response instanceof DetectionParams.Response) {
            mCallback.handleResponse((DetectionParams.Response) response);

        } else if (response instanceof LoaderParams.Response) {
            mCallback.handleResponse((LoaderParams.Response) response);

        } else if (response instanceof ManagerParams.Response) {
            mCallback.handleResponse((ManagerParams.Response) response);

        } else if (response instanceof StoreParams.AjaxParams.Response) {
            mCallback.handleResponse((StoreParams.AjaxParams.Response) response);

        } else if (response instanceof StoreParams.ResourceParams.Response) {
            mCallback.handleResponse((StoreParams.ResourceParams.Response) response);

        } else if (response instanceof StoreParams.DemoParams.Response) {
            // Demo is tested before Api here, the reverse of the interface's order; this only
            // matters if one of the two types extends the other.
            mCallback.handleResponse((StoreParams.DemoParams.Response) response);

        } else if (response instanceof StoreParams.ApiParams.Response) {
            mCallback.handleResponse((StoreParams.ApiParams.Response) response);

        } else if (response instanceof CredentialParams.Response) {
            mCallback.handleResponse((CredentialParams.Response) response);

        } else if (response instanceof SwitchStoreParams.Response) {
            mCallback.handleResponse((SwitchStoreParams.Response) response);

        } else if (response instanceof LogDownloaderParams.Response) {
            mCallback.handleResponse((LogDownloaderParams.Response) response);

        } else if (response instanceof RSATokenImportTaskParams.Response) {
            mCallback.handleResponse((RSATokenImportTaskParams.Response) response);

        } else if (response instanceof LogOffParams.Response) {
            mCallback.handleResponse( (LogOffParams.Response) response);

        } else if (response instanceof RefreshParams.Response) {
            mCallback.handleResponse((RefreshParams.Response) response);

        } else if (response instanceof ServiceRecordParams.Response) {
            mCallback.handleResponse((ServiceRecordParams.Response) response);

        } else {
            // A response of a type not listed above reaches no callback method; it is only logged
            // with a stack trace.
            Log.w(TAG, "Unknown Success Response:" + response.toString(), new CitrixApplicationException(response.toString()));
        }

    }

    /**
     * Failure path, called for example by ServiceRecordHandler's sendErrorResponse, and its chain
     * tests the types in the same order as onSuccess.
     */
    @Override
    public void onError(@NonNull final U error) {

        if (error instanceof LaunchParams.Response) {
            mCallback.reportError((LaunchParams.Response) error);

        } else if (error instanceof DetectionParams.Response) {
            mCallback.reportError((DetectionParams.Response) error);

        } else if (error instanceof LoaderParams.Response) {
            mCallback.reportError((LoaderParams.Response) error);

        } else if (error instanceof ManagerParams.Response) {
            mCallback.reportError((ManagerParams.Response) error);

        } else if (error instanceof StoreParams.AjaxParams.Response) {
            mCallback.reportError((StoreParams.AjaxParams.Response) error);

        } else if (error instanceof StoreParams.ResourceParams.Response) {
            mCallback.reportError((StoreParams.ResourceParams.Response) error);

        } else if (error instanceof StoreParams.DemoParams.Response) {
            mCallback.reportError((StoreParams.DemoParams.Response) error);

        } else if (error instanceof StoreParams.ApiParams.Response) {
            mCallback.reportError((StoreParams.ApiParams.Response) error);

        } else if (error instanceof CredentialParams.Response) {
            mCallback.handleResponse((CredentialParams.Response) error);

        } else if (error instanceof SwitchStoreParams.Response) {
            mCallback.reportError((SwitchStoreParams.Response) error);

        } else if (error instanceof LogDownloaderParams.Response) {
            mCallback.handleResponse((LogDownloaderParams.Response) error);

        } else if (error instanceof RSATokenImportTaskParams.Response) {
            mCallback.reportError((RSATokenImportTaskParams.Response) error);

        } else if (error instanceof LogOffParams.Response) {
            mCallback.handleResponse( (LogOffParams.Response) error);

        } else if (error instanceof RefreshParams.Response) {
            mCallback.handleResponse((RefreshParams.Response) error);

        } else if (error instanceof ServiceRecordParams.Response) {
            // With a DefaultCallBack that does not override this overload, a service-record
            // failure routed here produces no callback action and no log entry.
            mCallback.reportError((ServiceRecordParams.Response) error);

        } else {
            // Unmatched error responses are likewise logged and not forwarded.
            Log.w(TAG, "Unknown Success Response:" + error.toString(), new CitrixApplicationException(error.toString()));
        }

    }
}
