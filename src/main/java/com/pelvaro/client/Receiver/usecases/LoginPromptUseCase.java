/*
 * Asks the user for domain login credentials and reports the outcome through the use case
 * callback. executeUseCase accepts only DOMAIN requests. It builds a form from factory-made UI
 * elements, passes them in an ElementCollector to DialogActivity.showDialog, and acts on the
 * MapPromptResponse it returns. An OK answer is turned into a Credential. Cancel and timeout
 * become success responses with no credential, and each failure becomes an onError carrying the
 * request's address. The context supplies both the form labels and the keys used to read the
 * answers back, so both must come from the same resource ids.
 */
package com.pelvaro.client.Receiver.usecases;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.client.Receiver.config.Credential;
import app.factory.UIElementFactory;
import app.params2.AuthenticationRequest;
import app.params2.CredentialResponse;
import app.params2.ElementCollector;
import app.params2.MapPromptResponse;
import resources.ResourceIds;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.EditTextElement;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.ui.elements.TextViewElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoginPromptUseCase extends UseCase {

    /**
     * Used only to resolve string resources for the message, the labels and the answer keys.
     */
    private final Context context;

    public LoginPromptUseCase(Context context) {
        this.context = context;
    }

    /**
     * Returns the form in display order. It returns null after reporting
     * ERROR_CFACTORY_CANNOT_GENERATE_ELEMENTS when the factory fails to produce any one of the six
     * elements.
     */
    private List buildLoginElements() {
        TextViewElement textViewElement = (TextViewElement) UIElementFactory.createElement(IElement.UIType.TEXTVIEW, ResourceIds.loginMessage);
        EditTextElement usernameEditTextElement = (EditTextElement) UIElementFactory.createElement(IElement.UIType.USERNAME, ResourceIds.username);
        EditTextElement passwordEditTextElement = (EditTextElement) UIElementFactory.createElement(IElement.UIType.PASSWORD, ResourceIds.password);
        EditTextElement domainEditTextElement = (EditTextElement) UIElementFactory.createElement(IElement.UIType.DOMAIN, ResourceIds.domain);
        ButtonElement okButtonElement = (ButtonElement) UIElementFactory.createElement(IElement.UIType.BUTTON, ResourceIds.okButton);
        ButtonElement cancelButtonElement = (ButtonElement) UIElementFactory.createElement(IElement.UIType.BUTTON, ResourceIds.cancelButton);

        if (textViewElement == null || usernameEditTextElement == null || passwordEditTextElement == null ||
                domainEditTextElement == null || okButtonElement == null || cancelButtonElement == null) {
            notifyError(ErrorType.ERROR_CFACTORY_CANNOT_GENERATE_ELEMENTS, ((AuthenticationRequest) getRequest()).getAddress());
            return null;
        }
        // getAttempt holds a string resource id for a message to show, with -1 meaning none. For
        // example, -1 gives a null message, so the text view is neither marked as an error nor
        // added.
        int resId = ((AuthenticationRequest) getRequest()).getAttempt();
        String message = (resId != -1) ? context.getResources().getString(resId) : null;
        if (message != null && !message.isEmpty()) {
            textViewElement.setError(true);
            textViewElement.setText(message);
        }

        // extractCredentials looks answers up by these same resolved strings, so the label and key
        // resource ids must stay in step.
        usernameEditTextElement.setLabel(context.getResources().getString(ResourceIds.username));
        passwordEditTextElement.setLabel(context.getResources().getString(ResourceIds.password));
        domainEditTextElement.setLabel(context.getResources().getString(ResourceIds.domain));
        okButtonElement.setLabel(context.getResources().getString(ResourceIds.okLabel));
        cancelButtonElement.setLabel(context.getResources().getString(ResourceIds.cancelLabel));


        // The message view is added only with a non-empty message and always goes first, ahead of
        // the three fields and the OK and Cancel buttons.
        ArrayList elementList = new ArrayList();
        if (message != null && !message.isEmpty()) {
            elementList.add(textViewElement);
        }
        elementList.add(usernameEditTextElement);
        elementList.add(passwordEditTextElement);
        elementList.add(domainEditTextElement);
        elementList.add(okButtonElement);
        elementList.add(cancelButtonElement);
        return elementList;
    }

    /**
     * Reads the three answers by their localized label strings. It returns null if any one is
     * missing, while empty strings still pass and produce a Credential.
     */
    private Credential extractCredentials(final Map elementMap) {
        Resources res = context.getResources();
        String usernameResId = res.getString(ResourceIds.username);
        String passwordResId = res.getString(ResourceIds.password);
        String domainResId = res.getString(ResourceIds.domain);
        String username = (String) elementMap.get(usernameResId);
        String password = (String) elementMap.get(passwordResId);
        String domain = (String) elementMap.get(domainResId);

        if (username != null && password != null && domain != null) {
            return new Credential(username, password, domain);
        }
        return null;
    }

    /**
     * Errors go to onError and carry only the error type and the request's address.
     */
    private void notifyError(ErrorType errorType, String address) {
        final CredentialResponse response = new CredentialResponse(errorType, address);
        getUseCaseCallback().onError(response);
    }

    /**
     * Every non-error outcome goes through onSuccess, including cancel and timeout. The response
     * type tells the outcomes apart, and the credential is null except for CREDENTIALS_FOUND.
     */
    private void notifyResponse(ResponseType responseType, Credential session) {
        final CredentialResponse response = new CredentialResponse(responseType,
                ((AuthenticationRequest) getRequest()).getAddress(), session);

        getUseCaseCallback().onSuccess(response);
    }

    private void notifyTimeout() {
        notifyResponse(ResponseType.TIMEOUT_OCCURRED, null);
    }

    private void notifyUserCancelled() {
        notifyResponse(ResponseType.USER_CANCELLED, null);
    }

    private void notifyCredentialsFound(Credential credential) {
        notifyResponse(ResponseType.CREDENTIALS_FOUND, credential);
    }

    @Override
    protected void executeUseCase() {
        // Any auth type other than DOMAIN falls to the default branch and is rejected with
        // ERROR_CFACTORY_INVALID_REQUEST before any UI is built.
        switch (((AuthenticationRequest) getRequest()).getAuthType()) {
            case DOMAIN:
                List elements = buildLoginElements();
                // Stops on a null or empty form, so no dialog is opened without fields.
                if (elements == null || elements.isEmpty()) {
                    notifyError(ErrorType.ERROR_CFACTORY_UNSUPPORTED_UITYPES_SEQUENCE, ((AuthenticationRequest) getRequest()).getAddress());
                    return;
                }
                ElementCollector elementCollector = new ElementCollector();
                Iterator it = elements.iterator();
                while (it.hasNext()) {
                    IElement element = (IElement) it.next();
                    elementCollector.addElement(element);
                }
                // showDialog returns the user's answer directly, so the rest of this method runs
                // only once the dialog has produced a result. The cast expects a LOGIN request to
                // yield a MapPromptResponse.
                MapPromptResponse mapPromptResponse = (MapPromptResponse) DialogActivity.showDialog(PromptContract.RequestType.LOGIN, elementCollector);
                switch (mapPromptResponse.getPromptResponseType()) {
                    case USER_OK:
                        //form the pnaSession from map
                        Map elementMap = mapPromptResponse.getMap();
                        Credential pnaSession = extractCredentials(elementMap);
                        // If username, password or domain is missing from the map, this reports
                        // ERROR_CFACTORY_CREDENTIAL_NULL instead of a success.
                        if (pnaSession == null) {
                            notifyError(ErrorType.ERROR_CFACTORY_CREDENTIAL_NULL, ((AuthenticationRequest) getRequest()).getAddress());
                            return;
                        }
                        notifyCredentialsFound(pnaSession);
                        break;
                    case USER_CANCEL:
                        notifyUserCancelled();
                        break;
                    case TIMEOUT_OCCURRED:
                        notifyTimeout();
                        break;
                    // Any other prompt result counts as an application error.
                    default:
                        notifyError(ErrorType.ERROR_CFACTORY_APPLICATION_ERROR, ((AuthenticationRequest) getRequest()).getAddress());
                        break;
                }
                break;

            default:
                notifyError(ErrorType.ERROR_CFACTORY_INVALID_REQUEST, ((AuthenticationRequest) getRequest()).getAddress());
                return;
        }
    }
}
