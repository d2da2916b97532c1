/*
 * Bridges UseCase callbacks to a ResponseHandler2. onSuccess and onError cast the Object they
 * receive to UseCase.UseCaseResult and hand it to dispatchSuccess or dispatchError. Each of these
 * tests the runtime type against a fixed chain of response classes and calls the matching overload
 * on the handler given to the constructor. The first matching instanceof branch wins, so a result
 * that is an instance of several listed types reaches only the earliest one. A result of no listed
 * type is logged instead of delivered.
 */
package responsehandlers;

import com.pelvaro.client.Receiver.exceptions.CitrixApplicationException;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;

import importing.ImportResult;
import app.params2.BaseResponse;
import app.params2.CredentialResponse;
import app.params2.DetailedResponse;
import app.params2.ErrorOnlyResponse;
import app.params2.ErrorResult;
import app.params2.ErrorTypeResponse;
import app.params2.FullResponse;
import app.params2.LdParamsResponse;
import app.params2.LogDownloaderResponse;
import app.params2.MParamsResponse;
import app.params2.MessageResponse;
import app.params2.ResponseWithError;
import app.params2.ServiceRecordResponse;
import app.params2.StoreResponse;
import app.params2.SwitchStoreResponse;
import app.params2.TypedErrorResponse;
import app.params2.UserInputResult;

public class CallbackAdapter implements UseCase.UseCaseCallback {

    /**
     * Set once by the constructor and shared by both dispatch paths; a null handler throws
     * NullPointerException as soon as a branch matches.
     */
    private final ResponseHandler2 handler;

    public CallbackAdapter(ResponseHandler2 handler) {
        this.handler = handler;
    }

    @Override
    public void onError(Object o) {
        // An argument that is not a UseCaseResult throws ClassCastException here, before any
        // dispatch.
        dispatchError((UseCase.UseCaseResult) o);
    }

    /**
     * Branch order sets priority: a result that was both a StoreResponse and a BaseResponse would
     * go to reportError(StoreResponse), because that test comes first. A null response matches no
     * branch and throws NullPointerException at the toString call in the logging branch.
     */
    public void dispatchError(UseCase.UseCaseResult response) {
        if (response instanceof StoreResponse) {
            handler.reportError((StoreResponse) response);
        } else if (response instanceof FullResponse) {
            handler.reportError((FullResponse) response);
        } else if (response instanceof LdParamsResponse) {
            handler.reportError((LdParamsResponse) response);
        } else if (response instanceof MParamsResponse) {
            handler.reportError((MParamsResponse) response);
        } else if (response instanceof DetailedResponse) {
            handler.reportError((DetailedResponse) response);
        } else if (response instanceof MessageResponse) {
            handler.reportError((MessageResponse) response);

        } else if (response instanceof BaseResponse) {
            handler.reportError((BaseResponse) response);
        } else if (response instanceof CredentialResponse) {
            // ResponseHandler2 has no reportError for CredentialResponse, so a failed result of
            // this type goes to handleResponse, the same method the success path calls. The method
            // called does not tell the handler which outcome occurred.
            handler.handleResponse((CredentialResponse) response);
        } else if (response instanceof SwitchStoreResponse) {
            handler.reportError((SwitchStoreResponse) response);
        } else if (response instanceof LogDownloaderResponse) {
            // As with CredentialResponse, ResponseHandler2 has no reportError overload for
            // LogDownloaderResponse.
            handler.handleResponse((LogDownloaderResponse) response);
        } else if (response instanceof ImportResult) {
            handler.reportError((ImportResult) response);
        } else if (response instanceof ResponseWithError) {
            // ResponseWithError likewise reaches handleResponse on both paths.
            handler.handleResponse((ResponseWithError) response);
        } else if (response instanceof TypedErrorResponse) {
            handler.reportError((TypedErrorResponse) response);
        } else if (response instanceof ServiceRecordResponse) {
            handler.reportError((ServiceRecordResponse) response);
        } else if (response instanceof ErrorTypeResponse) {
            handler.reportError((ErrorTypeResponse) response);
        } else if (response instanceof ConfigurationResponse) {
            handler.reportError((ConfigurationResponse) response);
        } else if (response instanceof ErrorResult) {
            handler.reportError((ErrorResult) response);
        } else if (response instanceof ErrorOnlyResponse) {
            handler.reportError((ErrorOnlyResponse) response);
        } else if (response instanceof UserInputResult) {
            handler.reportError((UserInputResult) response);
        } else {
            // Logs with a CitrixApplicationException built from the result text instead of
            // throwing, so the caller carries on.
            AppLogger.errorWithException(TAG, "Unknown Error Response:" + response.toString(),
                    new CitrixApplicationException(response.toString()));
        }
    }

    /**
     * Uses the same branch order as dispatchError, but every type reaches handleResponse,
     * including the three that dispatchError already sends there.
     */
    public void dispatchSuccess(UseCase.UseCaseResult response) {
        if (response instanceof StoreResponse) {
            handler.handleResponse((StoreResponse) response);
        } else if (response instanceof FullResponse) {
            handler.handleResponse((FullResponse) response);
        } else if (response instanceof LdParamsResponse) {
            handler.handleResponse((LdParamsResponse) response);
        } else if (response instanceof MParamsResponse) {
            handler.handleResponse((MParamsResponse) response);
        } else if (response instanceof DetailedResponse) {
            handler.handleResponse((DetailedResponse) response);
        } else if (response instanceof MessageResponse) {
            handler.handleResponse((MessageResponse) response);
        } else if (response instanceof BaseResponse) {
            handler.handleResponse((BaseResponse) response);
        } else if (response instanceof CredentialResponse) {
            handler.handleResponse((CredentialResponse) response);
        } else if (response instanceof SwitchStoreResponse) {
            handler.handleResponse((SwitchStoreResponse) response);
        } else if (response instanceof LogDownloaderResponse) {
            handler.handleResponse((LogDownloaderResponse) response);
        } else if (response instanceof ImportResult) {
            handler.handleResponse((ImportResult) response);
        } else if (response instanceof ResponseWithError) {
            handler.handleResponse((ResponseWithError) response);
        } else if (response instanceof TypedErrorResponse) {
            handler.handleResponse((TypedErrorResponse) response);
        } else if (response instanceof ServiceRecordResponse) {
            handler.handleResponse((ServiceRecordResponse) response);
        } else if (response instanceof ErrorTypeResponse) {
            handler.handleResponse((ErrorTypeResponse) response);
        } else if (response instanceof ConfigurationResponse) {
            handler.handleResponse((ConfigurationResponse) response);
        } else if (response instanceof ErrorResult) {
            handler.handleResponse((ErrorResult) response);
        } else if (response instanceof ErrorOnlyResponse) {
            handler.handleResponse((ErrorOnlyResponse) response);
        } else if (response instanceof UserInputResult) {
            handler.handleResponse((UserInputResult) response);
        } else {
            // Unlike the error path, this logs at severe level with no exception attached.
            AppLogger.severe(TAG, "Unknown Success Response:" + response.toString());
        }
    }

    @Override
    public void onSuccess(Object o) {
        // Casts the same way as onError; an argument that is not a UseCaseResult throws
        // ClassCastException.
        dispatchSuccess((UseCase.UseCaseResult) o);
    }

    /**
     * Log tag shared by the fallback branches of both dispatch methods.
     */
    private static final String TAG = "UCaseCBack";
}
