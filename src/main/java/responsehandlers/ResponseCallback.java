/*
 * Gives ResponseHandler2 a default implementation in which each callback logs its result as
 * unhandled, so a subclass overrides only the overloads it expects and any other result shows up
 * in the log. Most success overloads call reportUnhandledSuccess and most error overloads call
 * reportUnhandledError. Both helpers log at error level through AppLogger.errorWithException, with
 * a CitrixApplicationException made from the result text, and differ only in the message prefix. A
 * few overloads break that pattern, as noted on them.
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

/**
 * The class is not abstract, so an instance created directly turns every delivered result into a
 * log entry and nothing more.
 */
public class ResponseCallback<S, E> implements ResponseHandler2 {
    @Override
    public void handleResponse(StoreResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(StoreResponse storeResponse) {
        reportUnhandledError(storeResponse);
    }

    @Override
    public void handleResponse(FullResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(FullResponse fullResponse) {
        reportUnhandledError(fullResponse);
    }

    @Override
    public void handleResponse(LdParamsResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);

    }

    @Override
    public void reportError(LdParamsResponse ldParamsResponse) {
        reportUnhandledError(ldParamsResponse);
    }

    @Override
    public void handleResponse(MParamsResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);

    }

    @Override
    public void reportError(MParamsResponse mParamsResponse) {
        reportUnhandledError(mParamsResponse);
    }

    @Override
    public void handleResponse(DetailedResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);

    }

    @Override
    public void reportError(DetailedResponse detailedResponse) {
        reportUnhandledError(detailedResponse);
    }

    @Override
    public void handleResponse(MessageResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);

    }

    @Override
    public void reportError(MessageResponse messageResponse) {
        reportUnhandledError(messageResponse);
    }

    @Override
    public void handleResponse(BaseResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(BaseResponse baseResponse) {
        reportUnhandledError(baseResponse);
    }

    @Override
    public void handleResponse(CredentialResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    public void reportError(CredentialResponse credentialResponse) {
        reportUnhandledError(credentialResponse);
    }

    @Override
    public void handleResponse(SwitchStoreResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(SwitchStoreResponse switchStoreResponse) {
        reportUnhandledError(switchStoreResponse);
    }

    @Override
    public void handleResponse(LogDownloaderResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    /**
     * Also outside ResponseHandler2; CallbackAdapter sends failed LogDownloaderResponse results to
     * handleResponse instead.
     */
    public void reportError(LogDownloaderResponse logDownloaderResponse) {
        reportUnhandledError(logDownloaderResponse);
    }

    @Override
    public void handleResponse(ImportResult uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(ImportResult importResult) {
        reportUnhandledError(importResult);
    }

    @Override
    public void handleResponse(ResponseWithError uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    /**
     * Also outside ResponseHandler2; failed ResponseWithError results arrive through
     * handleResponse.
     */
    public void reportError(ResponseWithError mresponseWithError) {
        reportUnhandledError(mresponseWithError);
    }

    @Override
    public void handleResponse(TypedErrorResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    /**
     * Empty body: a failed TypedErrorResponse is dropped without a log entry unless a subclass
     * overrides this method.
     */
    @Override
    public void reportError(TypedErrorResponse typedErrorResponse) {

    }

    /**
     * Calls reportUnhandledError, so a successful ServiceRecordResponse is logged with the
     * "Unhandled Error Response:" prefix.
     */
    @Override
    public void handleResponse(ServiceRecordResponse uCaseResponse) {
        reportUnhandledError(uCaseResponse);
    }

    /**
     * Empty body: a failed ServiceRecordResponse produces no log entry by default.
     */
    @Override
    public void reportError(ServiceRecordResponse uCaseResponse) {

    }

    @Override
    public void handleResponse(ErrorTypeResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(ErrorTypeResponse errorTypeResponse) {
        reportUnhandledError(errorTypeResponse);
    }

    @Override
    public void handleResponse(ConfigurationResponse configurationResponse) {
        reportUnhandledSuccess(configurationResponse);
    }

    @Override
    public void reportError(ConfigurationResponse configurationResponse) {
        reportUnhandledError(configurationResponse);
    }

    @Override
    public void handleResponse(ErrorResult errorResult) {
        reportUnhandledSuccess(errorResult);
    }

    @Override
    public void reportError(ErrorResult errorResult) {
        reportUnhandledError(errorResult);
    }

    @Override
    public void handleResponse(ErrorOnlyResponse uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(ErrorOnlyResponse errorOnlyResponse) {
        reportUnhandledError(errorOnlyResponse);
    }

    @Override
    public void handleResponse(UserInputResult uCaseResponse) {
        reportUnhandledSuccess(uCaseResponse);
    }

    @Override
    public void reportError(UserInputResult userInputResult) {
        reportUnhandledError(userInputResult);
    }

    /**
     * Calls toString twice, once for the message and once for the exception; a null response
     * throws NullPointerException.
     */
    private void reportUnhandledError(UseCase.UseCaseResult response) {
        AppLogger.errorWithException(TAG, "Unhandled Error Response:" + response.toString(),
                new CitrixApplicationException(response.toString()));
    }

    /**
     * Logs at error level with an exception, just as reportUnhandledError does; only the
     * "Unhandled Success Response:" prefix marks the entry as a success.
     */
    private void reportUnhandledSuccess(UseCase.UseCaseResult response) {
        AppLogger.errorWithException(TAG, "Unhandled Success Response:" + response.toString(),
                new CitrixApplicationException(response.toString()));
    }

    /**
     * Tag for both helpers; it differs from CallbackAdapter's tag, so log entries show which of
     * the two classes wrote them.
     */
    private static final String TAG = "DCallBack";
}
