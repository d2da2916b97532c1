/*
 * Builds a domain login form, shows it through DialogActivity, and turns the user's answer into a
 * CredentialParams.Response for the use-case callback. executeUseCase branches on the request's
 * auth type. Only DOMAIN is handled; any other type is reported as an invalid request. For DOMAIN,
 * generateDomainAuthForm creates the elements, the prompt result picks one of the send methods,
 * and getCredential reads the entered values back by their localized field names. Successes,
 * cancels and timeouts go to onSuccess with a ResponseType, while failures go to onError with an
 * ErrorType, each tagged with the request's address.
 */
package com.pelvaro.client.Receiver.usecases;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.config.Credential;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.CredentialParams;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.EditTextElement;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.TextViewElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.factory.UIElementFactory;

public class CredentialFactory extends UseCase<CredentialParams.Request, CredentialParams.Response> {
    /**
     * Used only to read string resources, both for the form labels and for the keys that look up
     * the entered values.
     */
    @NonNull
    private final Context mContext;

    public CredentialFactory(@NonNull Context context){
        mContext = context;
    }

    @Override
    protected void executeUseCase() {
        switch (getRequest().getAuthType()){
            case DOMAIN:
                List<IElement> domainElements = generateDomainAuthForm();
                if (domainElements != null && !domainElements.isEmpty()) {
                    PromptParams.LoginRequest request = new PromptParams.LoginRequest();
                    for (IElement element : domainElements) {
                        request.addElement(element);
                    }
                    // The returned response is used directly, so this call returns only once the
                    // dialog has a result; the cast relies on a LOGIN prompt answering with a
                    // LoginResponse.
                    PromptParams.LoginResponse loginResponse = (PromptParams.LoginResponse) DialogActivity.promptUser(PromptContract.RequestType.LOGIN, request);
                    switch (loginResponse.getResult()) {
                        case USER_OK:
                            // getCredential looks the values up by the same Username, Password and
                            // Domain strings that generateDomainAuthForm uses as the field labels.
                            Credential credential = getCredential(loginResponse.getCredentials());
                            // Null here means at least one of the three values was absent from the
                            // returned map.
                            if (credential == null) {
                                sendErrorResponse(ErrorType.ERROR_CFACTORY_CREDENTIAL_NULL, getRequest().getAddress());
                            }
                            else {
                                sendUserOkResponse(credential);
                            }
                            break;
                        case USER_CANCEL:
                            sendUserCancelled();
                            break;
                        case TIMEOUT_OCCURRED:
                            sendTimeoutErrorResponse();
                            break;
                        // Any other prompt result is treated as an application error.
                        default:
                            sendErrorResponse(ErrorType.ERROR_CFACTORY_APPLICATION_ERROR, getRequest().getAddress());
                            break;
                    }
                }
                else {
                    // Reached when the form could not be built, because generateDomainAuthForm
                    // returns null in that case.
                    sendErrorResponse(ErrorType.ERROR_CFACTORY_UNSUPPORTED_UITYPES_SEQUENCE, getRequest().getAddress());
                }
                break;
                //add more prompt types here
            default:
                sendErrorResponse(ErrorType.ERROR_CFACTORY_INVALID_REQUEST, getRequest().getAddress());
                break;
        }
    }

    private void sendUserOkResponse(@NonNull Credential credential) {
        sendResponse(ResponseType.CREDENTIALS_FOUND, credential);
    }

    private void sendUserCancelled() {
        sendResponse(ResponseType.USER_CANCELLED, null);
    }

    private void sendTimeoutErrorResponse() {
        sendResponse(ResponseType.TIMEOUT_OCCURRED, null);
    }

    /**
     * Shared by all non-error outcomes; credential is null for cancel and timeout.
     */
    private void sendResponse(ResponseType responseType, @Nullable Credential credential){
        CredentialParams.Response response = new CredentialParams.Response(responseType, getRequest().getAddress(), credential);
        getUseCaseCallback().onSuccess(response);
    }

    /**
     * Returns a Credential only when user name, password and domain are all present, and null
     * otherwise. For example, a map holding only a user name and a password yields null. Empty
     * strings still count as present.
     */
    @NonNull
    private Credential getCredential(Map<String, String> credentials) {
        Resources resources = mContext.getResources();
        String userName = credentials.get(resources.getString(R.string.Username));
        String password = credentials.get(resources.getString(R.string.Password));
        String domain = credentials.get(resources.getString(R.string.Domain));
        Credential credential = null;
        if (userName != null && password != null && domain != null) {
            credential = new Credential(userName, password, domain);
        }
        return credential;
    }

    /**
     * Creates the six form elements through UIElementFactory. If any of them comes back null, it
     * reports ERROR_CFACTORY_CANNOT_GENERATE_ELEMENTS and returns null. Otherwise the list holds
     * the optional error text first, then user name, password, domain, login and cancel, so it has
     * five or six elements.
     */
    private List<IElement> generateDomainAuthForm() {
        TextViewElement textView = (TextViewElement) UIElementFactory.createElement(IElement.UIType.TEXTVIEW, R.string.TextView);
        EditTextElement userNameEntry = (EditTextElement) UIElementFactory.createElement(IElement.UIType.USERNAME, R.string.Username);
        EditTextElement passwordEntry = (EditTextElement) UIElementFactory.createElement(IElement.UIType.PASSWORD, R.string.Password);
        EditTextElement domainEntry = (EditTextElement) UIElementFactory.createElement(IElement.UIType.DOMAIN, R.string.Domain);
        ButtonElement loginButton = (ButtonElement) UIElementFactory.createElement(IElement.UIType.BUTTON, R.string.LoginButton);
        ButtonElement cancelButton = (ButtonElement) UIElementFactory.createElement(IElement.UIType.BUTTON, R.string.CancelButton);
        ArrayList<IElement> list = null;
        if (textView != null && userNameEntry != null &&  passwordEntry != null && domainEntry != null && loginButton != null && cancelButton != null) {
            String error = null;
            int errorDisplayRes = getRequest().getErrorDisplayRes();
            if (errorDisplayRes != -1) { //-1 means no error string resource was given
                error = mContext.getResources().getString(errorDisplayRes);
            }
            // The text view is flagged and filled only for a non-empty message; with no message it
            // is also left out of the list below.
            if(error != null && !error.isEmpty()) {
                textView.setError(true);
                textView.setText(error);
            }
            userNameEntry.setLabel(mContext.getResources().getString(R.string.Username));
            passwordEntry.setLabel(mContext.getResources().getString(R.string.Password));
            domainEntry.setLabel(mContext.getResources().getString(R.string.Domain));
            loginButton.setLabel(mContext.getResources().getString(R.string.Login));
            cancelButton.setLabel(mContext.getResources().getString(R.string.Cancel));
            list = new ArrayList<>();
            if (error != null && !error.isEmpty()) {
                list.add(textView);
            }
            list.add(userNameEntry);
            list.add(passwordEntry);
            list.add(domainEntry);
            list.add(loginButton);
            list.add(cancelButton);
        }
        else {
            sendErrorResponse(ErrorType.ERROR_CFACTORY_CANNOT_GENERATE_ELEMENTS, getRequest().getAddress());
        }
        return list;
    }

    /**
     * Errors go to onError, unlike the cancel and timeout outcomes, which sendResponse delivers
     * through onSuccess.
     */
    private void sendErrorResponse(@NonNull ErrorType errorType, @NonNull String address){
        CredentialParams.Response response = new CredentialParams.Response(errorType, address);
        getUseCaseCallback().onError(response);
    }
}
