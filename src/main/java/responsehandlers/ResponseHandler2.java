/*
 * Declares one callback per response type and outcome: handleResponse takes a successful result,
 * reportError takes a failed one, and the argument's static type picks the overload.
 * CallbackAdapter chooses among them by runtime type checks, and ResponseCallback implements every
 * method as a logging default. CredentialResponse, LogDownloaderResponse and ResponseWithError
 * have only handleResponse here, so implementers receive both outcomes for those types through
 * that one method.
 */
package responsehandlers;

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

public interface ResponseHandler2 {
    void handleResponse(StoreResponse uCaseResponse);

    void reportError(StoreResponse storeResponse);

    void handleResponse(FullResponse uCaseResponse);

    void reportError(FullResponse fullResponse);

    void handleResponse(LdParamsResponse uCaseResponse);

    void reportError(LdParamsResponse ldParamsResponse);

    void handleResponse(MParamsResponse uCaseResponse);

    void reportError(MParamsResponse mParamsResponse);

    void handleResponse(DetailedResponse uCaseResponse);

    void reportError(DetailedResponse detailedResponse);

    void handleResponse(MessageResponse uCaseResponse);

    void reportError(MessageResponse messageResponse);

    void handleResponse(BaseResponse uCaseResponse);

    void reportError(BaseResponse baseResponse);

    /**
     * No reportError pairs with this method; CallbackAdapter calls it for both successful and
     * failed CredentialResponse results.
     */
    void handleResponse(CredentialResponse uCaseResponse);

    void handleResponse(SwitchStoreResponse uCaseResponse);

    void reportError(SwitchStoreResponse switchStoreResponse);

    /**
     * Receives LogDownloaderResponse results on both paths, because the type has no reportError.
     */
    void handleResponse(LogDownloaderResponse uCaseResponse);

    void handleResponse(ImportResult uCaseResponse);

    void reportError(ImportResult importResult);

    /**
     * Likewise the only entry point for ResponseWithError results, success or failure.
     */
    void handleResponse(ResponseWithError uCaseResponse);

    void handleResponse(TypedErrorResponse uCaseResponse);

    void reportError(TypedErrorResponse typedErrorResponse);

    void handleResponse(ServiceRecordResponse uCaseResponse);

    void reportError(ServiceRecordResponse response);

    void handleResponse(ErrorTypeResponse uCaseResponse);

    void reportError(ErrorTypeResponse errorTypeResponse);

    void handleResponse(ConfigurationResponse configurationResponse);

    void reportError(ConfigurationResponse configurationResponse);

    void handleResponse(ErrorResult errorResult);

    void reportError(ErrorResult errorResult);

    void handleResponse(ErrorOnlyResponse uCaseResponse);

    void reportError(ErrorOnlyResponse errorOnlyResponse);

    void handleResponse(UserInputResult uCaseResponse);

    void reportError(UserInputResult userInputResult);

}
