/*
 * Gathers credentials for one store's online authentication and reports its progress.
 * fulfillAuthRequirements first lets the soft-token helper answer a token-code challenge. If the
 * helper does not answer, it shows a form dialog, with the username filled in from the stored
 * preferred store, and shows it again while the helper reports a PIN or token failure.
 * fulfillWebViewRequirement runs a web-view login, sending untrusted-certificate SSL errors to the
 * supplied validator. Dialog and web-view outcomes other than success become AuthManException. A
 * successful login is recorded against the store id, and onlineAuthFinished disposes the dialog
 * and the helper.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.ui.AuthDialog;
import com.pelvaro.auth.ui.AuthDialogManager;
import com.pelvaro.auth.ui.AuthWebView;
import com.pelvaro.auth.ui.AuthWebViewManager;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.softtoken.AMSoftTokenHelper;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.TestingResourceUtils;

import java.security.cert.X509Certificate;

/**
 * Implementation of the IAMLogin callback interface
 */
class AMLogin implements IAMLogin {
    private static final String TAG = "AMlogin";
    @NonNull
    private final AMSoftTokenHelper mSoftTokenHelper;
    @NonNull
    private final AuthDialogManager mDialogWrapper;
    @NonNull
    private final AuthWebViewManager mWebViewManager;
    @NonNull
    private final AMParams.IServerCertValidator mServerCertValidator;
    @NonNull
    private final Context mContext;
    @NonNull
    private final AMParams.AMLoginParams mParams;

    /**
     * The context comes from the application singleton, not from the caller. The helper, the
     * dialog and the web view are created once here and shared by every callback on this instance.
     */
    AMLogin(@NonNull final AMParams.AMLoginParams params, @NonNull final AMParams.IServerCertValidator webViewSslCallback) {
        mParams = params;
        mContext = CitrixApplication.getInstance().getContext();
        mSoftTokenHelper = new AMSoftTokenHelper(mContext);
        mDialogWrapper = new AuthDialog(mContext);
        mWebViewManager = new AuthWebView(mContext);
        mServerCertValidator = webViewSslCallback;
    }

    @Override
    public void onlineAuthStarting () {
        Log.i(TAG, "Auth Starting:" + mParams.getStoreId());
    }

    @Override
    public CredentialMap fulfillAuthRequirements (AuthRequirements authRequirements)
            throws AuthManException {
        Log.i(TAG, "fulfillAuthRequirements Requirements:" + mParams.getStoreId() + ":" + mParams.isAllowUI());
        try
        {
            // The helper is given the requirements before it is asked to answer the challenge or
            // to swap in a PIN field, because both of those calls follow from this one.
            mSoftTokenHelper.setFormRequirements(authRequirements);
            CredentialMap ret = mSoftTokenHelper.handleNextTokenCodeChallenge();
            // A non-null map means the helper answered the token-code challenge itself. No dialog
            // is shown and that map is returned as is.
            if(ret == null)
            {
                // Each pass shows the dialog once. The loop repeats only when the helper, after
                // seeing the submitted map, reports that a PIN or token failure message must be
                // shown.
                do
                {
                    GenericFormsRequirement[] requirements;
                    // When the helper needs a PIN, the form uses its requirements, with a PIN
                    // field in place of the passcode field. Otherwise the server's requirements
                    // are shown unchanged.
                    if(mSoftTokenHelper.needToGetPinForPasscode())
                    {
                        requirements = mSoftTokenHelper.getRequirementsWithPinInsteadOfPasscodeField();
                    }
                    else
                    {
                        requirements = authRequirements.getRequirements();
                    }

                    // Populate username in dialog box
                    IStoreRepository repo = StoreInjectionFactory.getStoreRepository();
                    IStoreRepository.UserStoreInput wrapper = repo.getStore(mParams.getStoreId());
                    // If there is no stored entry or no preferred store, the form is still shown,
                    // just without a prefilled username.
                    if(wrapper != null)
                    {
                        Store store = wrapper.getPreferredStore();
                        if(store != null)
                        {
                            String userName;
                            // The match on type "username" ignores case. Only text inputs are
                            // filled, and the break stops at the first one that gets a value. A
                            // null or empty full name fills nothing.
                            for (GenericFormsRequirement requirement : requirements) {
                                if (requirement.credential.type.equalsIgnoreCase("username")) {
                                    if(requirement.input instanceof GenericFormsTextInput)
                                    {
                                        userName = store.getFullUserName();
                                        if(userName != null && !userName.isEmpty())
                                        {
                                            ((GenericFormsTextInput) requirement.input).initialValue = userName;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    AuthDialogManager.AuthDialogParams authDialogParams =
                            new AuthDialogManager.AuthDialogParams(requirements,
                                    authRequirements.getCancelButtonText());
                /* Release the test idling resource while the modal dialog is shown,
                 * and take it back afterwards.
                 */
                    boolean alreadyIdle = TestingResourceUtils.getIdlingResource().isIdleNow();
                    // The idle state is noted before the dialog, so the decrement and increment
                    // happen only as a pair. A resource that was already idle is left untouched.
                    if (!alreadyIdle) {
                        TestingResourceUtils.decrement();
                    }

                    AuthDialogManager.AuthDialogResponse response = mDialogWrapper.showDialog(authDialogParams);
                    if (!alreadyIdle) {
                        TestingResourceUtils.increment();
                    }

                    // Only USER_SUBMIT with a non-null map gets past this call, so ret is non-null
                    // below.
                    throwOnResponseFailure(response);
                    ret = response.getCredentialMap();
                    // The submitted map goes back to the helper, and its answer decides whether
                    // the loop runs again.
                    mSoftTokenHelper.updateCredentialMapFromUI(ret);
                }while(mSoftTokenHelper.getNeedsToShowPinOrTokenFailureMessage());
            }
            return ret;
        }
        catch (final AuthManException amex)
        {
            // AuthManException is rethrown unchanged, so a cancellation and a system error keep
            // their distinct kinds. Any other exception is wrapped as a system error.
            throw amex;
        }
        catch (final Exception ex)
        {
            throw AuthManException.systemError(ex, "fulfillAuthRequirements failed");
        }
    }

    /**
     * Turns the dialog outcome into a normal return or an exception. Cancel and timeout become
     * cancelledByUser. Every other failure becomes a system error, carrying the response's error
     * where one is given.
     */
    private static void throwOnResponseFailure(final AuthDialogManager.AuthDialogResponse response)
            throws AuthManException {
        if (response == null || response.getResponseType() == null) {
            throw AuthManException.systemError("AuthDialogManager showDialog returned null or a null type");
        }
        Log.i(TAG, "showDialog response is : " + response.getResponseType().name());
        switch (response.getResponseType()) {
            case USER_SUBMIT:
                if (response.getCredentialMap() == null) {
                    throw AuthManException.systemError("The AuthDialogManager returned USER_SUBMIT but a null CredentialMap");
                }
                break;
            case USER_CANCEL:
                throw AuthManException.cancelledByUser("The AuthDialogManager gatherer indicated explicit user cancellation");
            // A timeout is reported as a user cancellation, not as a system error.
            case TIMEOUT_OCCURRED:
                throw AuthManException.cancelledByUser("The AuthDialogManager indicated the maximum credential show time was exceeded .");
            case COULD_NOT_CREATE_ACTIVITY:
                throw AuthManException.systemError("The AuthDialogManager indicated the activity could not be launched. Are the AM Activities in AndroidManifest.xml ?");
            case DIALOG_CALLBACK_EXCEPTION:
                throw AuthManException.systemError(response.getError(), "The AuthDialogManager indicated an internal error from the runtime UI logic.");
            case APPLICATION_ERROR_OCCURRED:
                throw AuthManException.systemError(response.getError(), "The AuthDialogManager indicated an internal error.");
            case DIALOG_CREATION_FAILED:
                throw AuthManException.systemError(response.getError(), "The AuthDialogManager could not build the UI from the given requirements.");
            default:
                throw AuthManException.systemError("The AuthDialogManager returned an unknown / unhandled enum: %s", response.getResponseType().name());
        }
        return;
    }

    @Override
    public String fulfillWebViewRequirement (String startUrl, String postData,
                                             String cancelButtonLabel) throws AuthManException {
        // The log shows only whether POST data is present, never its contents.
        Log.i(TAG, "fulfillWebViewRequirement for store id " + mParams.getStoreId() + " URL is '" + startUrl + "' using POST data: " + (postData != null));
        AuthWebViewManager.WebViewSslFailureCallback sslFailureCallback = getWebViewSSlFailureCallback(mServerCertValidator);
        // The SSL callback wraps the validator, so certificate errors met during this login reach
        // it.
        AuthWebViewManager.WebViewResponse result = mWebViewManager.authenticate(sslFailureCallback, new AMUrl(startUrl), postData, cancelButtonLabel);
        // A null response, or one with a null result, is treated as a system error before the
        // switch reads result.result.
        if ( !(result != null && result.result != null) ) {
            throw AuthManException.systemError("The AuthWebViewManager returned null or null type");
        }
        Log.i(TAG, "AuthWebViewManager.authenticate response is : " + result.result.name());
        switch (result.result) {
            case SUCCESS:
                // SUCCESS is the only case that returns. The authData string goes back to the
                // caller, and every other case throws.
                return result.authData;
            case CANCELLED:
                throw AuthManException.cancelledByUser("The AuthWebViewManager indicated the user canelled the web view.");
            // As in the dialog path, a timeout counts as a user cancellation.
            case TIMEOUT_OCCURRED:
                throw AuthManException.cancelledByUser("The AuthWebViewManager indicated the maximum web view display time was exceeded.");
            case SSL_TRUST_FAILURE:
                throw AuthManException.systemError("The AuthWebViewManager indicated the web view failed a request due to an SSL trust problem.");
            case CLIENT_CERTIFICATE_REQUESTED:
                throw AuthManException.systemError("The AuthWebViewManager indicated that a client certificate was required and that is not supported with a web view.");
            case APPLICATION_ERROR_OCCURRED:
                throw AuthManException.systemError(result.exception, "The AuthWebViewManager indicated that soem internal error occurred.");
            case HTTP_REQUEST_FAILURE:
                throw AuthManException.systemError("The AuthWebViewManager indicated that an error HTTP status code was received.");
            case JAVA_SCRIPT_CLOSED_WINDOW:
                throw AuthManException.systemError("The AuthWebViewManager indicated that the web view JS asked to close the window.");
            default:
                throw AuthManException.systemError("The AuthWebViewManager returned an unknown / unhandled enum: %s",
                        result.result.name());
        }
    }

    /**
     * Returns an adapter that decides per SSL error. Only SSL_UNTRUSTED is considered; any other
     * primary error leaves rc false, which fails the request. For an untrusted authority, the host
     * name from the error's URL and the error's certificate are passed to the validator.
     */
    private static AuthWebViewManager.WebViewSslFailureCallback getWebViewSSlFailureCallback(final AMParams.IServerCertValidator serverCertValidator) {
        return new AuthWebViewManager.WebViewSslFailureCallback() {
            @Override
            public boolean onReceivedSslError (
                    WebView webView, SslError sslError, X509Certificate cert) {
                boolean rc = false;
                // certificate authority is not trusted
                if (sslError.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                    try {
                        AMUrl url      = new AMUrl(sslError.getUrl());
                        String  domain = url.getHostName();
                        // The validator rejects by throwing. Any exception, including a failure to
                        // parse the URL, is logged and leaves rc false.
                        serverCertValidator.validate(domain, sslError.getCertificate());
                        // validate did not throw, finally, trust the cert
                        rc = true;
                    } catch (Exception ex) {
                        Log.w(TAG, "WebWiew onReceivedSslError callback did not trust the certificate due to exception: " + ex);
                    }
                }
                // true to trust, false to fail the request
                return rc;
            }
        };
    }

    @Override
    public void erasePassword() {
        Log.i(TAG, "Auth Erase Password:" + mParams.getStoreId());
    }
    @Override
    public void onlineAuthSucceeded(String serverBaseUrl, String tokenType) {
        Log.i(TAG, "Auth Succeeded:" + mParams.getStoreId());
        // Records the success in the shared AM dependencies, keyed by this store's id, together
        // with the server base URL.
        InjectionFactory.getAMDependencies().setOnlineAuthSucceeded(mParams.getStoreId(), serverBaseUrl);
    }
    @Override
    public void onlineAuthFailed(AuthManException ex) {
        Log.i(TAG, "Auth Failed:" + mParams.getStoreId());
    }
    @Override
    public void onlineAuthFinished () {
        Log.i(TAG, "Auth Finished:" + mParams.getStoreId());
        // Releases the dialog and the soft-token helper once the authentication run ends.
        mDialogWrapper.dispose();
        mSoftTokenHelper.dispose();
    }


}
