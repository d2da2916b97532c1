/*
 * Drives the interactive side of an AuthMan logon for one store. It answers web-view requests
 * through an AuthWebViewManager, and it answers form requirements through an AuthDialogManager
 * together with a soft-token helper that can supply a code or request a PIN. Each handler builds
 * its own helpers once from the application context, keeps them across callbacks, and releases the
 * dialog manager and passcode in onCancel. Both input paths turn every result other than success
 * into an AuthManException, either cancelled-by-user or a system error.
 */
package app.auth2;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.ui.AuthDialogManager;
import com.pelvaro.auth.ui.AuthDialogManager.DialogRequest;
import com.pelvaro.auth.ui.AuthDialogManager.DialogResult;
import com.pelvaro.auth.ui.AuthDialogManagerImpl;
import com.pelvaro.auth.ui.AuthWebViewManager;
import com.pelvaro.auth.ui.AuthWebViewManagerImpl;
import com.pelvaro.client.Receiver.params.AMParams.AMCertificateHandler;
import com.pelvaro.client.Receiver.params.AMParams.AMLoginParamsWrapper;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.softtoken.AMSoftTokenHelper;
import com.pelvaro.client.Receiver.repository.storage.AMLSSOTokenService;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.ReceiverUtils;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettings;
import app.analytics.AnalyticsTracker;
import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CredentialMap;
import citrix.auth.api.GenericFormsInfo;
import flags.FeatureFlags;
import lombok.SneakyThrows;
import app.talmeren.ManagedConfigManager;
import app.talmeren.MdmPolicy;
import resources.ResourceIds;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;

import java.security.cert.X509Certificate;

class LoginFlowHandler implements AuthManCallback {

    private final AuthDialogManager dialogManager;
    private final AuthWebViewManager webViewManager;
    private final AMSoftTokenHelper softTokenHelper;
    private final Context context;
    private final AMLoginParamsWrapper params;
    /**
     * Certificate handler consulted by the web-view SSL callback when a server certificate is
     * untrusted.
     */
    private final AMCertificateHandler gateway;


    LoginFlowHandler(AMLoginParamsWrapper params, AMCertificateHandler gateway) {
        this.params = params;

        context = CitrixApplication.getInstance().getContext();

        softTokenHelper = new AMSoftTokenHelper(context);
        dialogManager = new AuthDialogManagerImpl(context);
        webViewManager = new AuthWebViewManagerImpl(context);
        this.gateway = gateway;
    }

    /**
     * Only SSL_UNTRUSTED errors can be accepted: the host of the failing URL and the certificate
     * go to the handler, and the callback returns true only when verifyCertificate returns without
     * throwing. Any other primary error yields false, as does any exception from parsing the URL
     * or from verification.
     */
    private static AuthWebViewManager.SslTrustChecker createSslTrustCallback(final AMCertificateHandler gateway) {
        return new AuthWebViewManager.SslTrustChecker() {
            @Override
            public boolean isTrusted(final WebView view, final SslError error, final X509Certificate x509Certificate) {
                boolean bRet;

                if (android.net.http.SslError.SSL_UNTRUSTED == error.getPrimaryError()) {
                    bRet = false;
                    try {
                        final AMUrl amUrl = new AMUrl(error.getUrl());
                        final String hostName = amUrl.getHost();
                        final SslCertificate sslCert = error.getCertificate();

                        gateway.verifyCertificate(hostName, sslCert);
                        bRet = true;
                    } catch (Exception e) {
                        AppLogger.severe("AMlogin", "WebWiew onReceivedSslError callback did not trust the certificate due to exception: " + e);
                    }
                } else {
                    bRet = false;
                }

                return bRet;
            }
        };
    }

    /**
     * Returns normally only for USER_SUBMIT with a non-null submission. User cancel and timeout
     * become cancelled-by-user exceptions, and every other type, including unknown values, becomes
     * a system error, passing along the dialog's own error where the result carries one.
     */
    private static void checkDialogResult(final DialogResult result)
            throws CancelledByUserException, SystemException {

        // Checked first so that neither the log line nor the switch can dereference a null type.
        if (result == null || result.getResponseType() == null) {
            throw AuthManException.systemError("AuthDialogManager showDialog returned null or a null type");
        }

        AppLogger.traceInfo2("AMlogin", "Login", "showDialog response is : " + result.getResponseType().name());

        switch (result.getResponseType()) {
            case USER_SUBMIT:
                if (result.getSubmission() == null) {
                    // USER_SUBMIT must come with a non-null CredentialMap
                    throw AuthManException.systemError("The AuthDialogManager returned USER_SUBMIT but a null CredentialMap");
                }
                break;
            case USER_CANCEL:
                throw AuthManException.cancelledByUser("The AuthDialogManager gatherer indicated explicit user cancellation");
            case TIMEOUT_OCCURRED:
                throw AuthManException.cancelledByUser("The AuthDialogManager indicated the maximum credential show time was exceeded .");
            case COULD_NOT_CREATE_ACTIVITY:
                throw AuthManException.systemError("The AuthDialogManager indicated the activity could not be launched. Are the AM Activities in AndroidManifest.xml ?");
            case DIALOG_CALLBACK_EXCEPTION:
                throw AuthManException.systemError(result.getError(), "The AuthDialogManager indicated an internal error from the runtime UI logic.");
            case APPLICATION_ERROR_OCCURRED:
                throw AuthManException.systemError(result.getError(), "The AuthDialogManager indicated an internal error.");
            case DIALOG_CREATION_FAILED:
                throw AuthManException.systemError(result.getError(), "The AuthDialogManager could not build the UI from the given requirements.");
            default:
                throw AuthManException.systemError("The AuthDialogManager returned an unknown / unhandled enum: %s", result.getResponseType().name());
        }
    }

    @Override
    public void onStart() {
        AppLogger.traceInfo2("AMlogin", "Login", "Auth Erase Password:" + params.getStoreId());
    }

    /**
     * Runs one web-view authentication. Session cookies are cleared first, and user interaction is
     * set from reset(). The manager then gets a fresh SSL callback, the initial URL, the optional
     * POST data and the callback URL. Only SUCCESS returns a value, which is the manager's result
     * string; every other outcome throws.
     */
    @Override
    public String requestInput(String initialUrl, String postData, String callbackUrl)
            throws CancelledByUserException,
            FormatException,
            SystemException {
        // Logs only whether POST data exists, never its content.
        AppLogger.warn("AMlogin", "fulfillWebViewRequirement for store id "
                + params.getStoreId() + " URL is '" + initialUrl + "' using POST data: " + (postData != null));

        ReceiverUtils.PlatformHelper.clearSessionCookies();

        final AuthWebViewManager.SslTrustChecker sslTrustCallback = createSslTrustCallback(gateway);

        // reset() is false when the web auth browser feature is off or the configured browser is
        // the embedded one.
        webViewManager.setUserInteractionEnabled(reset());
        final AuthWebViewManager.WebViewResult result = webViewManager.authenticate(sslTrustCallback, new AMUrl(initialUrl), postData, callbackUrl);

        if (result == null || result.responseType == null) {
            throw AuthManException.systemError("The AuthWebViewManager returned null or null type");
        }

        AppLogger.traceInfo2("AMlogin", "Login", "AuthWebViewManager.authenticate response is : " + result.responseType.name());

        switch (result.responseType) {
            case SUCCESS:
                return result.result;
            case CANCELLED:
                throw AuthManException.cancelledByUser("The AuthWebViewManager indicated the user canelled the web view.");
            case TIMEOUT_OCCURRED:
                throw AuthManException.cancelledByUser("The AuthWebViewManager indicated the maximum web view display time was exceeded.");
            case SSL_TRUST_FAILURE:
                throw AuthManException.systemError("The AuthWebViewManager indicated the web view failed a request due to an SSL trust problem.");
            case CLIENT_CERTIFICATE_REQUESTED:
                throw AuthManException.systemError("The AuthWebViewManager indicated that a client certificate was " +
                        "required and that is not supported with a web view.");
            case APPLICATION_ERROR_OCCURRED:
                throw AuthManException.systemError(result.error, "The AuthWebViewManager indicated that soem internal error occurred.");
            case HTTP_REQUEST_FAILURE:
                throw AuthManException.systemError("The AuthWebViewManager indicated that an error HTTP status code was received.");
            case JAVA_SCRIPT_CLOSED_WINDOW:
                throw AuthManException.systemError("The AuthWebViewManager indicated that the web view JS asked to close the window.");
            default:
                throw AuthManException.systemError("The AuthWebViewManager returned an unknown / unhandled enum: %s", result.responseType.name());
        }
    }

    @Override
    @SneakyThrows
    public CredentialMap submitForms(GenericFormsInfo requirements) {
        AppLogger.warn("AMlogin", "fulfillAuthRequirements Requirements:" + params.getStoreId() + ":" + params.isAllowUI());

        try {
            softTokenHelper.initialize(requirements);

            CredentialMap codeSession = softTokenHelper.getNextCodeSession();
            if (codeSession != null)
                return codeSession;

            do {

                final GenericFormsRequirement[] reqForm;
                // When the helper is ready for input, its own PIN requirements replace the
                // server's form for this pass.
                if (softTokenHelper.isReadyForInput()) {
                    // Recorded once for every PIN-request dialog shown, so retries count again.
                    AnalyticsTracker.getInstance().trackEvent("RSA_Feature", "RSA_Token_Generation", "RSA_Pin_Request");
                    reqForm = softTokenHelper.getRequirements();
                } else
                    reqForm = requirements.getRequirements();

                // Prefill the username field from managed configuration or the store
                IStoreRepository.StoreRecord storeRecord = ServiceFactory2.createStoreRepository().getStoreRecord(params.getStoreId());
                Store store;
                // Nothing is prefilled when the store has no record or the record holds no store.
                if (storeRecord != null) {
                    store = storeRecord.getStore();
                    if (store != null) {
                        // Applies only to text inputs of username type. A managed user name from
                        // MDM policy is filled in and made read-only, and the scan continues.
                        // Otherwise a non-empty store title becomes an editable initial value, and
                        // the scan stops at that field.
                        for (GenericFormsRequirement requirement : reqForm) {
                            if (requirement.credential.type.equalsIgnoreCase("username")) {

                                if (!(requirement.input instanceof GenericFormsTextInput))
                                    continue;

                                String user = MdmPolicy.getManagedUserName(ManagedConfigManager.getRestrictionsManager(), storeRecord.getUserInput());
                                String displayUserName = store.getTitle();
                                if (user != null) {
                                    ((GenericFormsTextInput) requirement.input).initialValue = user;
                                    ((GenericFormsTextInput) requirement.input).bReadOnly = true;
                                } else if (displayUserName != null && !displayUserName.isEmpty()) {
                                    ((GenericFormsTextInput) requirement.input).initialValue = displayUserName;
                                    // Ends only the requirement scan, not the surrounding retry
                                    // loop.
                                    break;
                                }

                            }
                        }
                    }
                }

                // The dialog always carries the server's URL, even when the form comes from the
                // soft-token helper.
                final DialogRequest dialogRequest = new DialogRequest(reqForm, requirements.getUrl());
                final DialogResult result;

                // Mark the test idling resource busy while the dialog is shown
                boolean idleResource = TestEnvironment.getIdlingResource().isIdleNow();

                // The idle state is read once before the dialog, and that single value decides
                // both the begin call and the matching end call.
                if (!idleResource)
                    TestEnvironment.beginIdling();

                result = dialogManager.showDialog(dialogRequest);

                if (!idleResource)
                    TestEnvironment.endIdling();

                // Throws for every outcome except a valid submission, so the map read next is
                // non-null.
                checkDialogResult(result);
                final CredentialMap map = result.getSubmission();

                // The helper sees every submission. If it reports a failed result, the loop
                // rebuilds the form and shows another dialog; otherwise the map goes back to
                // AuthMan.
                softTokenHelper.onSubmit(map);
                if (!softTokenHelper.hasFailedResult())
                    return map;
            } while (true);
        } catch (final AuthManException e) {
            // Rethrown as is so that cancellations keep their type instead of being wrapped as
            // system errors.
            throw e;
        } catch (final Exception e) {
            throw AuthManException.systemError(e, "fulfillAuthRequirements failed");
        }

    }

    @Override
    public void onError(AuthManException e) {
        // Only logs; no helper state is released on this path.
        AppLogger.traceError2("AMlogin", "Login", "Authentication failed " + params.getStoreId() + " with error: " + e.getLocalizedMessage());
    }

    @Override
    public void onCancel() {
        AppLogger.traceInfo2("AMlogin", "Login", "Login flow complete Auth Finished");

        // Disposes the dialog manager and clears any soft-token passcode held by the helper.
        dialogManager.dispose();
        softTokenHelper.clearPasscode();
    }

    @Override
    public void onStatusUpdate(String msg, String status) {
        AppLogger.traceInfo2("AMlogin", "Login", "Auth Succeeded:");

        // Passes the store id, a null second argument and the message to the session service, then
        // schedules an SSO token sync for the store.
        ServiceLocator.getSessionService().onCredentialsProvided(params.getStoreId(), null, msg);
        AMLSSOTokenService.Companion.scheduleSync(params.getStoreId());

    }

    @Override
    public void onComplete() {
        AppLogger.traceInfo2("AMlogin", "Login", "Auth Starting:" + params.getStoreId());

    }

    // True when the feature is on and the configured auth browser is not the embedded one
    boolean reset() {
        boolean retValue = true;
        if (!FeatureFlags.getInstance().isEnabled(ResourceIds.webAuthBrowserFeature)) {
            return false;
        } else {
            String browserPackageId = MdmPolicy.getAuthBrowserType(ManagedConfigManager.getRestrictionsManager());
            // A non-null MDM browser type takes precedence, and only a null one falls back to the
            // workspace setting. Example: MDM null with workspace "embedded" gives false, while
            // MDM set to any other non-null value gives true even if the workspace setting is
            // "embedded".
            if ("embedded".equals(browserPackageId != null ? browserPackageId : WorkspaceNonUISettings.Companion.getAuthWebBrowserType())) {
                retValue = false;
            }
        }
        return retValue;
    }
}
