package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CredentialMap;
import citrix.auth.api.GenericFormsInfo;

import static android.text.TextUtils.isEmpty;
import static com.pelvaro.auth.GatewayInfo.AuthenticationType.CERT;
import static com.pelvaro.auth.GatewayInfo.AuthenticationType.DOMAIN;
import static com.pelvaro.auth.GatewayInfo.AuthenticationType.DOMAIN_AND_RSA;
import static com.pelvaro.auth.GatewayInfo.AuthenticationType.NONE;
import static com.pelvaro.auth.GatewayInfo.AuthenticationType.RSA;
import static com.pelvaro.auth.GatewayInfo.AuthenticationType.SMS;
import static com.pelvaro.auth.ResourceProvider.Id.IDS_CHALLENGE_HEADING;
import static com.pelvaro.auth.ResourceProvider.Id.IDS_INVALID_USERNAME_OR_PASSCODE_WARNING;
import static com.pelvaro.auth.ResourceProvider.Id.IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING;
import static com.pelvaro.auth.ResourceProvider.Id.IDS_INVALID_USERNAME_OR_PASSWORD_WARNING;
import static com.pelvaro.auth.ResourceProvider.Id.IDS_LOGON_BUTTON_LABEL;
import static com.pelvaro.auth.ResourceProvider.Id.IDS_OK_BUTTON_LABEL;
import static com.pelvaro.auth.ResourceProvider.Id.IDS_PASSCODE_LABEL;
import static com.pelvaro.auth.exceptions.AuthManException.protocolError;
import static com.pelvaro.auth.exceptions.AuthManException.systemError;
import static com.pelvaro.auth.impl.AuthResponseBuilder.buttonRequirement;
import static com.pelvaro.auth.impl.AuthResponseBuilder.headingRequirement;
import static com.pelvaro.auth.impl.AuthResponseBuilder.passcodeRequirement;
import static com.pelvaro.auth.impl.AuthResponseBuilder.passwordRequirement;
import static com.pelvaro.auth.impl.AuthResponseBuilder.textCredentialRequirement;
import static com.pelvaro.auth.impl.AuthResponseBuilder.textLabelRequirement;
import static com.pelvaro.auth.impl.AuthResponseBuilder.usernameRequirement;
import static com.pelvaro.auth.impl.AuthUtils.escapeXml;
import static com.pelvaro.auth.impl.AuthUtils.extractTextContent;
import static com.pelvaro.auth.impl.AuthUtils.formatMessage;
import static com.pelvaro.auth.impl.AuthUtils.logDebugFormatted;
import static com.pelvaro.auth.impl.AuthUtils.logError;
import static com.pelvaro.auth.impl.AuthUtils.logErrorFormatted;
import static com.pelvaro.auth.impl.AuthUtils.logInfo;
import static com.pelvaro.auth.impl.AuthUtils.logInfoFormatted;
import static com.pelvaro.auth.impl.AuthUtils.logTrace;
import static com.pelvaro.auth.impl.AuthUtils.logWarnFormatted;
import static com.pelvaro.auth.impl.AuthUtils.substringBetween;
import static com.pelvaro.auth.impl.Gateway.getGatewayHeaders;
import static com.pelvaro.auth.impl.HttpUtils.constructUrlFromHostRelativePath;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.GatewayInfo.AuthenticationType;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.ResourceProvider.Id;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * This class implements Auth for Legacy gateways.
 * <p>
 * It uses {@link AgeeLogon} to perform the gateway operations and {@link ChimeraFormHandler}
 * to collect the credentials for the generated forms.
 */
public class LegacyGatewayAuth implements AgeeLogon.SessionConfigurator {
    ////////////////////////////
  /* Infrastructure Elements */
    ////////////////////////////
    /**
     * Dependency - MUST NOT be null.
     */
    private ResourceProvider resourceProvider;
    /**
     * Credential fulfiller for this logon; replaced on each call to authenticate and passed to the
     * post-logon step.
     */
    private AuthManCallback requirements;
    /**
     * Work Field - is null until the logon sequence starts.
     */
    private HttpTransaction httpSession;
    /**
     * Supplies cancellation, the token cache, the token map headers and the store info; replaced
     * on each call to authenticate.
     */
    private InternalRequestParams gatewaySession;

    ///////////////////////
  /* Other Work Fields */
    ///////////////////////

    /**
     * Initialized from {@link GatewayInfo} in {@link #authenticate(AuthManCallback, GatewayInfo, InternalRequestParams)}.
     * <p>
     * Can be changed by the self declared auth type.
     */
    protected AuthenticationType authType = AuthenticationType.NONE;
    /**
     * This is simply {@link #authType} with the cert removed.
     * <p>
     * Can be changed by the self declared auth type.
     */
    protected AuthenticationType authTypeWithoutCert = AuthenticationType.NONE;

    /**
     * <code>true</code> if the gateway reported invalid credentials for the last post, <code>false</code> otherwise.
     */
    protected boolean invalidCredentials;
    /**
     * The url passed in via {@link GatewayInfo} into {@link #authenticate(AuthManCallback, GatewayInfo, InternalRequestParams)}
     */
    private AMUrl startUrl;
    /**
     * Root of the gateway host, built from startUrl with the path "/". All login, challenge and
     * logon helper URLs are resolved against it.
     */
    private AMUrl gatewayUrl;

    /**
     * Result under construction. serverName stays null until the gateway issues a session token,
     * and the credential loop in doLogon depends on that.
     */
    private GatewaySessionInfo authData;

    /**
     * Set by a temporary failure so that authenticate runs the whole sequence again, from the
     * cookies onwards.
     */
    private boolean restartSequence;
    /**
     * Holds the results of the pre-logon step.
     */
    protected AgeeLogon.PreLogonResult authSettings;
    /**
     * The current challenge, empty when there is none.
     * <p>
     * Populated via {@link #extractChallenge()}.
     */
    protected String currentChallenge = "";

    /**
     * The form most recently parsed from the generated XML; postCredentials fills it with the
     * collected credentials.
     */
    private ChimeraForm chimeraForm;
    /**
     * Default mode, which the post-logon step may overwrite through setProxyMode.
     */
    private GatewayProxyMode proxyMode = GatewayProxyMode.ENTCVPN;
    private ChimeraFormHandler formDisplay;

    // Used when authSettings.nscName is empty
    private String gatewayUserName = "";

    /**
     * Counts consecutive "Access denied" challenges. Any other challenge resets it to zero, and
     * the fourth in a row aborts the logon.
     */
    private int accessDeniedCount = 0;

    /**
     * Read once per authenticate call. When false, only the automatic "Access denied" answer can
     * be posted without prompting.
     */
    private boolean interactionAllowed;

    /**
     * Simple constructor - just stores the specified provider
     *
     * @param resourceProvider MUST NOT be null.
     */
    public LegacyGatewayAuth(ResourceProvider resourceProvider) {
        if (resourceProvider == null) {
            throw new NullPointerException("resourceProvider is null");
        }
        this.resourceProvider = resourceProvider;
    }

    /**
     * Authenticates to the legacy gateway, restarting the whole logon sequence after a temporary failure.
     *
     * @param requirements    fulfills the credential requirements.
     * @param gatewayInfo     provides the startUrl and auth type.
     * @param gatewaySession  provides the cancellation, cookies and other request parameters.
     * @return A new {@link GatewaySessionInfo} instance or throws {@link AuthManException}
     * @throws AuthManException
     */
    public GatewaySessionInfo authenticate(AuthManCallback requirements, GatewayInfo gatewayInfo,
        InternalRequestParams gatewaySession) throws AuthManException {
        // All per-call state is reset here, so one instance can run authenticate again. It is not
        // meant to run two calls at the same time.
        this.requirements = requirements;
        this.gatewaySession = gatewaySession;
        this.formDisplay = new ChimeraFormHandler(requirements);

        startUrl = gatewayInfo.getLogonPointUrl();
        authType = gatewayInfo.getAuthenticationType();
        authTypeWithoutCert = authType.withoutCert();
        logWarnFormatted("AGLegacyAuthImpl.authenticate startUrl=%s authType=%s", startUrl, authType);

        interactionAllowed = gatewaySession.getParams().isShowUi();

        authData = new GatewaySessionInfo();
        authData.protocolType = AGAuthProtocolType.Legacy;
        authData.formsLogoffUrl = null;

        gatewayUrl = constructUrlFromHostRelativePath(startUrl, "/");

        // A TemporaryFailureException tears down the gateway session and repeats the whole
        // sequence, with no limit on how many times. Any other AuthManException also tears the
        // session down, then rethrows with the gateway and current URL attached.
        do {
            restartSequence = false;
            logInfo("SAGLegacyAuthImpl.authenticate starting logon Sequence");
            try {
                runLogon();
            } catch (TemporaryFailureException e) {
                logTrace("Restarting the whole gateway logon sequence");
                // Close the existing gateway session and restart the entire sequence
                createGatewayLogon().destroySession(proxyMode, gatewaySession.getTokenCache());
                restartSequence = true;
            } catch (AuthManException e) {
                // The context is captured before destroySession, because that call may move
                // httpSession to a different URL.
                String context = describeContext();
                // Close the existing gateway session
                createGatewayLogon().destroySession(proxyMode, gatewaySession.getTokenCache());

                e.addInfo(context);
                throw e;
            }
        } while (restartSequence);
        return authData;
    }

    private String describeContext() {
        return formatMessage("During AGLegacyAuthImpl.authenticate to Gateway='%s'; current URL='%s'",
            startUrl, httpSession != null ? httpSession.getUrl() : "<none>");
    }

    ////////////////////////
  /* Privates */
    ////////////////////////

    // Steps

    private void initCookies() {
        FancyCookieStore tokenCache = getCookieStore();
        tokenCache.removeCookiesNotForDomain(startUrl.getHost());
    }

    private void runLogon() throws AuthManException {
        // The cookie store must be initialised before HttpTransaction is built, because the
        // transaction takes its state from gatewaySession when it is constructed.
        gatewaySession.throwIfCancelled();

        initCookies();
        // HttpTransaction is constructed after the cookies are initialized.
        httpSession = new HttpTransaction(gatewaySession);

        // Cert-only and anonymous logons skip pre-logon and the credential loop. Every other type
        // needs the pre-logon settings before any form can be generated.
        if (authType == CERT) {
            doCertOnlyLogon();
        } else if (authType == NONE) {
            doAnonymousLogon();
        } else {
            doPreLogon();
            gatewaySession.throwIfCancelled();
            doLogon();
        }

        // Post-logon runs for every auth type and needs authData.serverName to be set already.
        doPostLogon();

        authData.gateway = gatewayUrl;
        authData.proxyMode = proxyMode;

        logErrorFormatted("m_authData=%s", authData);

        // Credentials are submitted only after the whole sequence has succeeded.
        formDisplay.submitCredentials();
    }

    private void doPreLogon() throws AuthManException {
        logInfo("AGLegacyAuthImpl.doPreLogon");
        AgeeLogon logon = createGatewayLogon();

        // authSettings must be set before any form is built, since getPasswordLabel and the
        // username field read it.
        authSettings = logon.doLegacyPreLogon();

        // If we have a self declared auth type, update the authType
        validateSelfDeclaredAuthType();

        // This check runs after the auth type may have been replaced, so the gateway's password
        // count is compared with the effective type.
        validatePasswordCount();
    }

    private void doCertOnlyLogon() throws AuthManException {
        logInfo("AGLegacyAuthImpl.doCertOnlyLogon");
        AgeeLogon logon = createGatewayLogon();

        AgeeLogon.AuthResult2 authResult = logon.doCertOnlyLogon(gatewaySession);

        if (isEmpty(authResult.sessionToken)) {
            throw AuthManException.protocolError("Cert-only gateway logon failed");
        }
        authData.serverName = authResult.sessionToken;
    }

    private void doAnonymousLogon() throws AuthManException  {
        logInfo("AGLegacyAuthImpl.doAnonymousLogon");
        AgeeLogon logon = createGatewayLogon();

        AgeeLogon.AuthResult2 authResult = logon.doAnonymousLogon(gatewaySession);

        if (isEmpty(authResult.sessionToken)) {
            throw AuthManException.protocolError("Anonymous gateway logon failed");
        }

        authData.anonLogon = true;
        authData.serverName = authResult.sessionToken;
    }

    private void doLogon() throws AuthManException {
        logInfo("AGLegacyAuthImpl.doLogon");

        // Each pass builds a form and posts it. A 200 response sets a challenge for the next pass,
        // and a 302 without a token repeats the initial form with a warning.
        do {
            CredentialMap credsMap = getCredentials();

            // Cleared before posting, so that an exception leaves no stale warning behind.
            invalidCredentials = false;
            postCredentials(credsMap);
            processPostCredentialsResponse();

            // Loop until the gateway returns a session token
        } while (authData.serverName == null);
    }

    /**
     * Sets the credentials into the {@link #chimeraForm} and posts them to the login URL,
     * or to the challenge URL when a challenge is pending.
     *
     * @param credentialsMap the credentials to post.
     */
    private void postCredentials(CredentialMap credentialsMap) throws AuthManException {
        logInfo("AGLegacyAuthImpl.postCredentials");
        formDisplay.collectCredentials(chimeraForm, credentialsMap);

        FancyCookieStore tokenCache = gatewaySession.getTokenCache();
        // The NSC_NAME cookie of the gateway host is removed before every post.
        tokenCache.removeNamedCookie("NSC_NAME", gatewayUrl.getHost());

        // m_currentChallenge is the previously encountered challenge (set in response)
        String loginPath = isEmpty(currentChallenge) ? "/cgi/login" : "/cgi/dlge";
        AMUrl loginUrl = constructUrlFromHostRelativePath(gatewayUrl, loginPath);

        // The shared transaction is reset first so that no request state from the previous post
        // carries over.
        httpSession.reset();
        httpSession.setRequest(new HttpPost(loginUrl.getUri()));
        httpSession.addHeaders(buildHeaders());
        httpSession.setContentType("application/x-www-form-urlencoded");
        httpSession.setEntity2(credentialsMap.toHttpEntity());
        logErrorFormatted("Posting credentials to %s", httpSession.getUrl());
        httpSession.execute();
    }

    /**
     * Processes the response to the posted credentials.
     * <ol>
     * <li> 200 carries a challenge </li>
     * <li> 302 carries the logon result </li>
     * <li> Any other status is a protocol error </li>
     * </ol>
     *
     * @throws AuthManException
     */
    private void processPostCredentialsResponse() throws AuthManException {
        logInfo("AGLegacyAuthImpl.processPostCredentialsResponse");
        int httpResponseCode = httpSession.getStatusCode2();
        // Both flags are cleared before the switch, so each response defines them fresh. A 302
        // leaves currentChallenge empty, and a 200 leaves invalidCredentials false.
        invalidCredentials = false;
        currentChallenge = "";
        switch (httpResponseCode) {
            case HttpStatus.SC_OK:
                extractChallenge();
                break;

            case HttpStatus.SC_MOVED_TEMPORARILY:
                AgeeLogon.AuthResult2 authResult = AgeeLogon.extractAuthenticationResult(httpSession);
                // An empty or null token here keeps doLogon looping; a non-empty token ends the
                // loop.
                String sessionToken = authData.serverName = authResult.sessionToken;
                invalidCredentials = authResult.vpnErrorCookie;
                if (isEmpty(sessionToken)) {
                    // When the logon fails without a token, the redirect page's cookies are
                    // fetched through a fresh logon helper before the form is shown again.
                    clearFailedLogonCookies();
                }
                break;

            default:
                // Any status other than 200 or 302 ends the logon with a protocol error.
                throwUnexpectedStatus(httpResponseCode);
        }

        logErrorFormatted("m_currentChallenge=%s", currentChallenge);
        logErrorFormatted("m_invalidCredentialsSupplied=%s", invalidCredentials);
    }

    /**
     * Throws a protocol error with the standard message.
     *
     * @param httpResponseCode
     * @throws AuthManException
     */
    private void throwUnexpectedStatus(int httpResponseCode) throws AuthManException {
        throw protocolError("Received an unexpected HTTP status %s from the gateway", httpResponseCode);
    }

    private void clearFailedLogonCookies() throws AuthManException {
        logInfo("AGLegacyAuthImpl.getRedirectPageCookiesForFailedLogon");
        createGatewayLogon().getRedirectPageCookiesForFailedLogon();
    }

    private void doPostLogon() throws AuthManException {
        logInfo("AGLegacyAuthImpl.doPostLogon");
        AgeeLogon logon = createGatewayLogon();
        // The username passed here is the one the form handler collected from the last form.
        logon.doLegacyPostLogon(requirements, this, authData.serverName, formDisplay.getUsername(), gatewaySession.getStoreInfo());
        authData.loginUrl = logon.getResponseBody();
    }

    ////////////////////////
  /* Helpers/Utilities */
    ////////////////////////

    // Callbacks

    @Override
    public void setProxyMode(GatewayProxyMode proxyMode) {
        this.proxyMode = proxyMode;
    }

    /**
     * @param isVpnCapable <code>true</code> if VPN is configured, <code>false</code> otherwise.
     */
    @Override
    public void setFlag(boolean isVpnCapable) {
        authData.vpnCapable = isVpnCapable;
    }

    /**
     * @param sessionValue the location of the vpn configuration.
     */
    @Override
    public void setSessionValue(String sessionValue) {
        authData.vpnConfigFileLocation = sessionValue;
    }

    /**
     * Answers an "Access denied" challenge with a dummy response.
     *
     * @return the dummy response, or null if the current challenge is not "Access denied".
     * @throws AuthManException if the challenge was returned more than 3 times in a row.
     */
    private CredentialMap handleAccessDeniedChallenge() throws AuthManException {
        logInfo("AGLegacyAuthImpl.handleAccessDeniedChallenge");
        CredentialMap response = null;

        // The gateway is answered automatically and the user is not prompted. This check runs
        // before the interaction check, so the reply is posted even when interaction is
        // disallowed.
        if ("Access denied".equalsIgnoreCase(currentChallenge)) {
            logError("Found - using dummy response");
            accessDeniedCount++;
            // Up to 3 consecutive dummy replies are allowed; the fourth "Access denied" in a row
            // throws.
            if (accessDeniedCount <= 3) {
                // The value doesn't have to be good, it only has to be posted back.
                response = new CredentialMap();
                response.putValue("response", "12345678");
            } else {
                // Avoid endless loops
                throw AuthManException.protocolError("The gateway returned an 'access denied' challenge %s times consecutively", accessDeniedCount);
            }
        } else {
            logError("Not found - no action");
            accessDeniedCount = 0;
        }
        return response;
    }

    /**
     * Collects up the credentials for the current form.
     *
     * @return the credentials map to post.
     * @throws AuthManException
     */
    private CredentialMap getCredentials() throws AuthManException {
        logTrace("AGLegacyAuthImpl.getCredentials");

        // The form is regenerated from the current challenge and auth type on every pass, so it
        // picks up the warning and challenge state left by the last response.
        chimeraForm = ChimeraForm.parseForm(getFormXml());
        formDisplay.processForm(chimeraForm);

        CredentialMap response = handleAccessDeniedChallenge();
        if (response != null) {
            logTrace("AGLegacyAuthImpl.getCredentials complete (accessDeniedCredentials case)");
            return response;
        }

        // Every other form needs the user, so a non-interactive session fails here.
        if (!interactionAllowed) {
            logError("Cannot display form - interaction not allowed");
            throw AuthManException.interactionNotAllowed();
        }

        // Once set, this flag is never cleared for the rest of the call.
        if (hasPasswordRequirement(chimeraForm.getRequirements())) {
            authData.passwordLogon = true;
        }

        // A pending challenge marks the form as requiring a response.
        boolean isResponseRequired = !isEmpty(currentChallenge);

        GenericFormsInfo formsInfo = new GenericFormsInfo(chimeraForm.getRequirements(),
            chimeraForm.getFormData().getPostBack(), isResponseRequired);

        response = requirements.submitForms(formsInfo);

        // Remember the username for the next form
        if (response.hasKey("login")) {
            // This value pre-fills the username field of later forms, but only when the gateway
            // supplied no nscName.
            gatewayUserName = response.getSingleValue("login");
        }

        // The submit button is not posted
        response.removeKey("submit");

        logTrace("AGLegacyAuthImpl.getCredentials complete");
        return response;
    }

    private static boolean hasPasswordRequirement(GenericFormsRequirement[] requirements) {
        boolean isPasswordRequired = false;
        for (GenericFormsRequirement next : requirements) {
            if ("password".equals(next.credential.type)) {
                isPasswordRequired = true;
                break;
            }
        }
        return isPasswordRequired;
    }

    protected String getFormXml() throws SystemException {
        logInfo("AGLegacyAuthImpl.getFormXml");
        logErrorFormatted("m_AuthType=%s", authType);
        logErrorFormatted("m_currentChallenge=%s", currentChallenge);
        StringBuilder body = new StringBuilder();

        String response = "";
        if (isEmpty(currentChallenge)) {
            response = "more-info";

            // Cert is stripped from the type, so CERT_AND_DOMAIN produces the DOMAIN form and
            // CERT_AND_RSA the RSA form. Any other type has no form and throws.
            switch (authTypeWithoutCert) {
                case DOMAIN:
                    logError("Generating a username/password form");
                    // buildHeading returns empty on this branch, because no challenge is pending
                    // here.
                    body.append(buildHeading());
                    body.append(getUsernameField());
                    body.append(getPasswordLabel());
                    body.append(buildWarning());
                    body.append(getSubmitButton());
                    break;

                case RSA:
                    logError("Generating a username/passcode form");
                    body.append(buildHeading());
                    body.append(getUsernameField());
                    body.append(getPasscodeField());
                    body.append(buildWarning());
                    body.append(getSubmitButton());
                    break;

                case SMS:
                    logError("Generating an SMS (username/password) form");
                    body.append(buildHeading());
                    body.append(getUsernameField());
                    body.append(getPasswordLabel());
                    body.append(buildWarning());
                    body.append(getSubmitButton());
                    break;

                case DOMAIN_AND_RSA:
                    logError("Generating a username/password/passcode form");
                    body.append(buildHeading());
                    body.append(getUsernameField());
                    // With DOMAIN_AND_RSA the password is posted as "passwd1" and the passcode as
                    // "passwd".
                    body.append(getPasswordLabel());
                    body.append(getPasscodeField());
                    body.append(buildWarning());
                    body.append(getSubmitButton());
                    break;

                default:
                    throw systemError("There is no canned XML for the given auth type");
            }
        } else {
            logError("Generating a challenge form");
            response = "update-credentials";
            body.append(buildHeading());
            body.append(getResponseField());
            body.append(getSubmitButton());
        }

        return AuthResponseBuilder.buildResponse(
            response,
            resourceProvider.getString(ResourceProvider.Id.IDS_CANCEL_BUTTON_LABEL),
            body.toString()
        );
    }

    /**
     * Builds the password field.
     *
     * @return XML for the password requirement.
     */
    private String getPasswordLabel() {

        // This field id must not clash with the passcode field, which always uses "passwd".
        String fieldId = (authTypeWithoutCert == AuthenticationType.DOMAIN_AND_RSA ? "passwd1" : "passwd");
        // Only DOMAIN with a password count of 2 uses the first-password label. authSettings must
        // already be set by pre-logon.
        boolean isMultipassword = (authTypeWithoutCert == AuthenticationType.DOMAIN) && authSettings.passwordCountState == 2;

        ResourceProvider.Id resourceId = (isMultipassword ? ResourceProvider.Id.IDS_PASSWORD1_LABEL : ResourceProvider.Id.IDS_PASSWORD_LABEL);
        return passwordRequirement(fieldId, resourceProvider.getString(resourceId));
    }

    /**
     * Extracts the challenge from the "dialogueStr" DIV of the response and stores it into {@link #currentChallenge}.
     *
     * @throws AuthManException if the response does not contain a challenge.
     */
    private void extractChallenge() throws AuthManException {
        logInfo("AGLegacyAuthImpl.extractChallenge");
        String challengeText;

        try {
            String responseBody = httpSession.getBodyAsString();
            // The challenge is the trimmed text of the dialogueStr div. A parse failure is logged
            // and treated like an empty challenge, and both end with a protocol error.
            String xmlBody = substringBetween(responseBody, "<div id=\"dialogueStr\">", "</div>");
            String xmlContent = extractTextContent(xmlBody);

            challengeText = xmlContent.trim();
        } catch (AuthManException e) {
            challengeText = null;
            logErrorFormatted("Absorbing exception: %s", e.getMessage());
        }

        if (isEmpty(challengeText)) {
            throw protocolError("The document returned by the server did not contain a challenge");
        }
        currentChallenge = challengeText;
        logErrorFormatted("m_currentChallenge=%s", challengeText);
    }
    ////////////////////////////////////////////////// XML Creation ////////////////////////////

    /**
     * Builds the username field.
     *
     * @return XML for the username requirement.
     */
    private String getUsernameField() {
        return usernameRequirement("login", resourceProvider.getString(Id.IDS_USERNAME_LABEL), getUsernameValue(), false);
    }

    private String getConfiguredUsername() {
        return authSettings.nscName;
    }

    private String getUsernameValue() {
        String value;
        // A username configured by the gateway takes precedence over the one the user last typed.
        if (hasUsername()) {
            value = getConfiguredUsername();
        } else {
            value = gatewayUserName;
        }
        return value;
    }

    private boolean hasUsername() {
        return !isEmpty(getConfiguredUsername());
    }

    /**
     * Builds the passcode field.
     *
     * @return XML for the passcode requirement.
     */
    private String getPasscodeField() {
        return passcodeRequirement("passwd", resourceProvider.getString(IDS_PASSCODE_LABEL));
    }

    /**
     * Builds the invalid credentials warning, or an empty string if the credentials were not rejected.
     */
    private String buildWarning() {
        String error = "";
        if (invalidCredentials) {
            Id labelId;
            switch (authTypeWithoutCert) {
                case RSA:
                    labelId = IDS_INVALID_USERNAME_OR_PASSCODE_WARNING;
                    break;
                case SMS:
                    labelId = IDS_INVALID_USERNAME_OR_PASSWORD_WARNING;
                    break;
                case DOMAIN_AND_RSA:
                    labelId = IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING;
                    break;
                default:
                    labelId = IDS_INVALID_USERNAME_OR_PASSWORD_WARNING;
                    break;
            }
            error = textLabelRequirement("error", resourceProvider.getString(labelId));
        }

        return error;
    }

    private String buildHeading() {
        String header = "";
        if (!isEmpty(currentChallenge)) {
            header = headingRequirement(resourceProvider.getString(IDS_CHALLENGE_HEADING));
        }
        return header;
    }

    /**
     * Builds the response field labelled with the escaped current challenge.
     */
    private String getResponseField() {
        // The challenge text comes from the server, so it is escaped before being placed into the
        // form XML.
        return textCredentialRequirement("response", escapeXml(currentChallenge));
    }

    private String getSubmitButton() {
        Id id = (isEmpty(currentChallenge) ? IDS_LOGON_BUTTON_LABEL : IDS_OK_BUTTON_LABEL);
        return buttonRequirement("submit", resourceProvider.getString(id));
    }

    private Header[] buildHeaders() {
        ArrayList<Header> headers = getGatewayHeaders(gatewayUrl);
        addCustomHeaders(headers);
        // The gateway headers come first, then the token map entries, in the map's iteration
        // order.
        return headers.toArray(new Header[headers.size()]);
    }

    /**
     * Adds the request's token map as headers.
     *
     * @param headers
     */
    private void addCustomHeaders(ArrayList<Header> headers) {
        Map<String, String> tokenMap = gatewaySession.getTokenMap();
        // A null token map adds no headers.
        if (tokenMap != null) {
            for (Map.Entry<String, String> entry : tokenMap.entrySet()) {
                headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
            }
        }
    }

    private AgeeLogon createGatewayLogon() {
        // Built fresh on each call with the current transaction and headers, so it always uses the
        // latest httpSession and token map.
        return new AgeeLogon(httpSession, buildHeaders(), gatewayUrl, resourceProvider);
    }

    private FancyCookieStore getCookieStore() {
        return gatewaySession.getTokenCache();
    }

    /**
     * Validates the self declared auth type, updates the {@link #authType} and {@link #authTypeWithoutCert} if necessary.
     * <p>
     * If this method changes the {@link #authType}, a debug message is logged.
     * <p>
     * An unknown or unsupported self declared auth type leaves the {@link #authType} unchanged.
     */
    private void validateSelfDeclaredAuthType() {
        logInfo("AGLegacyAuthImpl.validateUpdateSelfDeclaredAuthType");
        String selfDeclaredAuthType = authSettings.selfDeclaredAuthType;
        // A null value leaves the original type. Any parse failure also leaves it, so a type that
        // cannot be used is never adopted.
        if (selfDeclaredAuthType != null) {
            AuthenticationType oldType = authType;
            try {
                authType = parseAuthType(selfDeclaredAuthType);
                authTypeWithoutCert = authType.withoutCert();
                if (oldType != authType) {
                    logDebugFormatted("The self declared auth type (%s) does not match the one originally given (%s). " +
                            "This is normal in the FTU flow.", authType, oldType);
                }
                logErrorFormatted("m_AuthType=%s", authType);
                logErrorFormatted("m_authTypeWithoutCert=%s", authTypeWithoutCert);
            } catch (FormatException e) {
                logInfoFormatted("Unknown or unsupported self declared gateway auth type: '%s' Not altering the current auth type.", selfDeclaredAuthType);
            }
        }
    }

    public static AuthenticationType parseAuthType(String authTypeString) throws FormatException {
        AuthenticationType authType;
        // NONE, CERT alone and any other parsed value are rejected, because the credential loop
        // has no form for them.
        switch (authType = AuthenticationType.fromString(authTypeString)) {
            case DOMAIN:
            case SMS:
            case RSA:
            case DOMAIN_AND_RSA:
            case CERT_AND_DOMAIN:
            case CERT_AND_RSA:
                break;

            default:
                throw AuthManException.formatError("Unsupported self declared authentication type: %s", authType);
        }
        return authType;
    }

    private void validatePasswordCount() throws AuthManException {
        int passwordCount = authSettings.passwordCountState;

        boolean compatible;
        // A count of 0 is compatible with every type. Counts above 2 or below 0 always fail.
        switch (passwordCount) {
            case 0:
                compatible = true;
                break;

            case 1: // Single password
                compatible = (authTypeWithoutCert == DOMAIN ||
                        authTypeWithoutCert == SMS ||
                        authTypeWithoutCert == RSA);
                break;

            case 2: // Multiple password
                compatible = (authTypeWithoutCert == DOMAIN ||
                        authTypeWithoutCert == DOMAIN_AND_RSA ||
                        authTypeWithoutCert == SMS);
                break;

            default:
                compatible = false;
                break;
        }

        if (!compatible) {
            throw AuthManException.protocolError("The password count reported by the gateway (%s) and the specified auth type (%s) are incompatible.",
                    passwordCount, authType);
        }
    }
}
