package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.exceptions.SSLFailureException;
import com.pelvaro.auth.exceptions.SystemException;

import java.net.HttpCookie;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AgeeLogon
{
    /**
     * A class used to pass information retrieved from AGEE
     * for pre-auth before an actual authentication call is made.
     */
    public static class PreLogonResult
    {
        /**
         * The decoded NSC_NAME cookie value, if present.
         */
        public String nscName = "";

        /**
         * The state derived from the pwcount cookie.
         */
        public int passwordCountState = 0;

        /**
         * The authentication type from a self-declared gateway type header, if present, otherwise null.
         */
        public String selfDeclaredAuthType = null;
    }

    /**
     * Result object for passing cert auth or anonymous logon results.
     */
    public static class AuthResult2
    {
        /**
         * The session cookie that identifies the established AGEE session.
         */
        public String sessionToken;

        /**
         * Set when the gateway returned an NSC_VPNERR cookie indicating invalid credentials.
         */
        public boolean vpnErrorCookie = false;
    }

    /**
     * Helper for passing around information about NSG's transferred session.
     */
    private static class SessionInfo2
    {
        public String sessionId;
        public String ipAddress;
    }

    /**
     * Receives the session configuration determined during logon.
     */
    public interface SessionConfigurator
    {
        /**
         * Configure proxy
         *
         * @param selectedProxyMode proxy mode -- either ENTCVPN or SG
         */
        public void setProxyMode(GatewayProxyMode selectedProxyMode);

        /**
         * Sets the location of the VPN configuration file.
         *
         * @param sessionToken the configuration file location, or null
         */
        public void setSessionValue(String sessionToken);

        /**
         * Sets whether the session is VPN capable.
         *
         * @param selectedProxyMode true if VPN capable
         */
        public void setFlag(boolean selectedProxyMode);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The response body captured after the setclient request.
     */
    private String responseBody;

    /**
     * Handles to low level HTTP stack objects.
     */
    private HttpTransaction httpSession;

    /**
     * The headers to add to any request.
     * (note: this may contain information required for client identity).
     */
    private Header[] headers;

    /**
     * The AGEE URL we are talking to.
     */
    private AMUrl gatewayUrl;

    /**
     * The interface that provides string localization contexts and string lookups.
     */
    private ResourceProvider resourceProvider;
    private boolean androidClient;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for an AgeeLogon object instance.
     *
     * @param httpSession     the http session object
     * @param headers         headers required for connection
     * @param gatewayUrl      the url of the gateway
     * @param resourceProvider a class for getting resources localized to the user-facing application
     */
    public AgeeLogon(HttpTransaction httpSession,
                     Header[] headers,
                     AMUrl gatewayUrl,
                     ResourceProvider resourceProvider)
    {
        // cache the object references
        this.httpSession = httpSession;
        this.headers = headers;
        this.gatewayUrl = gatewayUrl;
        this.resourceProvider = resourceProvider;
    }

    /**
     * Validates a response status code to determine if it indicates
     * a successful request (OK or Redirect).
     */
    private void checkOkOrRedirectStatus() throws AuthManException
    {
        int status = httpSession.getStatusCode2();
        if (HttpStatus.SC_MOVED_TEMPORARILY != status &&    // 302 (success redirects)
                HttpStatus.SC_OK != status)                 // 200 (also success)
        {
            throwUnexpectedStatus(status);
        }
    }

    /**
     * Validates the session information captured during NSG's configuration transfer.
     *
     * @param sessionInfos the list to validate
     * @return indicates if the list is valid
     */
    private boolean checkSessionInfo(java.util.List sessionInfos)
    {
        AuthUtils.logInfo("AgeeLogon.checkSessionInfo");

        // Only one session info
        if (1 == sessionInfos.size())
        {
            // Quick check to ensure a session id at least exists
            if (android.text.TextUtils.isEmpty(((SessionInfo2) sessionInfos.get(0)).sessionId))
            {
                AuthUtils.logError("Found empty session id");
                return false;
            }
        }
        else
        {
            // check for any duplicates
            java.util.HashSet<String> set = new java.util.HashSet<String>();   // used to detect duplicates
            for (SessionInfo2 sessionInfo : (java.util.List<SessionInfo2>) sessionInfos)
            {
                if (android.text.TextUtils.isEmpty(sessionInfo.sessionId) ||
                        android.text.TextUtils.isEmpty(sessionInfo.ipAddress))
                {
                    AuthUtils.logError("Found empty session id or IP address");
                    return false;
                }

                // Is the sessionId insertion successful?
                if (!set.add(sessionInfo.sessionId))
                {
                    AuthUtils.logError("Found duplicate session id");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Submits an HTTP GET to the passed in URL.
     *
     * @param url            the AMUrl to fetch
     * @return the response status code
     */
    private int fetchStatus(AMUrl url) throws AuthManException
    {
        return fetch(url, false);
    }

    /**
     * Submits an HTTP GET to the passed in URL.
     *
     * @param url            the AMUrl to fetch
     * @param discardContent indicates if the content should be discarded
     * @return the response status code
     */
    private int fetch(AMUrl url, boolean discardContent) throws AuthManException
    {
        // make the connection
        httpSession.reset();
        httpSession.setRequest(new HttpGet(url.getUri()));
        httpSession.addHeaders(headers);
        httpSession.execute(discardContent);
        return httpSession.getStatusCode2();
    }

    /**
     * Fetches data from the gateway at a given URL path.
     *
     * @param hostRelativePath the host relative path of the request
     * @return the response status code
     */
    private int fetchPath(String hostRelativePath) throws AuthManException
    {
        AMUrl url = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, hostRelativePath);
        return fetchStatus(url);
    }

    /**
     * Helper used to parse AGEE's response for an anonymous logon or a client certificate logon.
     *
     * @param httpSession an HTTP session object which has just received and processed AGEE's response to a client certificate logon
     * @return an AuthResult object containing the token cookie
     * @throws AuthManException if the response does not contain the expected token cookie or a recognized VPN error cookie
     */
    public static AuthResult2 extractAuthenticationResult(HttpTransaction httpSession) throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.extractAuthenticationResult");
        // The outbound result object which will be filled in and returned
        AuthResult2 authResult = new AuthResult2();
        HttpCookie aaacCookie = HttpUtils.getCookieFromHeaders("NSC_AAAC", httpSession.getHeaders());
        if ((aaacCookie != null) &&
                !TextUtils.isEmpty(aaacCookie.getValue()) &&
                HttpUtils.isCookieValid(aaacCookie))
        {
            authResult.sessionToken = HttpUtils.cookieToString(aaacCookie);
        }
        else
        {
            // Authentication was not successful
            HttpCookie vpnErrorCookie = HttpUtils.getCookieFromHeaders("NSC_VPNERR", httpSession.getHeaders());
            // Validate the error cookie
            if (vpnErrorCookie != null && HttpUtils.isCookieValid(vpnErrorCookie))
            {
                PrimaryAuthException.VpnErrorCookieCode errorCode = PrimaryAuthException.VpnErrorCookieCode.fromCookieString(vpnErrorCookie.getValue());
                AuthUtils.logDebugFormatted("NSC_VPNERR cookie received '%s' (%s)", vpnErrorCookie, errorCode);
                // A cookie was found ...
                if (errorCode == PrimaryAuthException.VpnErrorCookieCode.InvalidCredentials)
                {
                    // A special case to be passed back in the result object so that a logon object can throw errors if desired
                    authResult.vpnErrorCookie = true;
                }
                else
                {
                    // Any other error code is fatal
                    throw AuthManException.gatewayErrorFromVpnCookie(vpnErrorCookie.getValue());
                }
            }
            else
            {
                // Neither cookie is present
                throw AuthManException.protocolError("The gateway response did not contain an expected cookie (%s or %s)", "NSC_AAAC", "NSC_VPNERR");
            }
        }
        return authResult;
    }

    /**
     * Completes the session setup after the setclient redirect.
     *
     * @param token        the callback token
     * @param clientType   the client type from the setclient redirect
     * @param configurator receives the session configuration
     * @param username     the user name
     * @param password     the password
     * @param authHandler  fetches the VPN configuration for Android clients
     * @throws AuthManException
     */
    private void finalizeSession(AuthManCallback token,
                                 String clientType,
                                 SessionConfigurator configurator,
                                 String username,
                                 String password,
                                 AuthHandler authHandler) throws AuthManException
    {
        AuthUtils.logWarnFormatted("AgeeLogon.finalizeSession gatewayUrl='%s' clientType=%s", gatewayUrl, clientType);
        configurator.setProxyMode(GatewayProxyMode.ENTCVPN);
        // figure out which type of session we got
        GatewayProxyMode selectedProxyMode = determineSessionType(clientType);
        // Fetch the cgi/setclient page
        fetchPath("/cgi/setclient?" + clientType);
        // cache the response body
        captureResponseBody();
        // apply the chosen proxy mode
        configurator.setProxyMode(selectedProxyMode);
        // check for known error conditions
        checkLicenseAvailable();
        // handle transfer of NSG sessions in the response body
        performSessionTransfer(token, clientType);
        // ensure nothing went violently wrong
        checkOkOrRedirectStatus();
        // Android clients also fetch the VPN configuration
        if (androidClient)
        {
            AuthHandler.AuthResult2 authResult = authHandler.authenticate(gatewayUrl,username,password);
            configurator.setFlag(authResult.success);
            configurator.setSessionValue(authResult.message);
        }
    }

    /**
     * Downloads the post-auth EPA scan requirements and skips the scan.
     *
     * @return redirectLocation
     */
    private String performLegacyPostAuthEpaScan() throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.performLegacyPostAuthEpaScan");
        // Download the scanner
        httpSession.reset();
        httpSession.setRequest(new HttpGet(HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/vpns/postepa.html").getUri()));
        httpSession.addHeaders(headers);
        httpSession.execute();
        // check the status
        int status = httpSession.getStatusCode2();
        if (HttpStatus.SC_OK != status)
        {
            throw AuthManException.protocolError("Received unexpected HTTP status %s while downloading the post-auth EPA scan requirements", status);
        }
        /////////
        // Skip the scanner
        //////
        AuthUtils.logError("Skipping EPA");
        httpSession.reset();
        httpSession.setRequest(new HttpPost(HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/epaskip").getUri()));
        httpSession.addHeaders(headers);
        httpSession.execute();
        // Verify the HTTP response
        status = httpSession.getStatusCode2();
        if (HttpStatus.SC_MOVED_TEMPORARILY != status)
        {
            throw AuthManException.protocolError("Received unexpected HTTP status %s after skipping the post-auth EPA scan", status);
        }
        // result
        String redirectLocation = httpSession.getHeader("Location");
        AuthUtils.logErrorFormatted("redirectLocation=%s", redirectLocation);
        return redirectLocation;
    }

    /**
     * Helper used in the connection flow to detect and process configuration transfer information if present.
     *
     * @param token    the callback token
     * @param clientType the client type, e.g. 'cvpn', 'andr' or 'wica'
     */
    private void performSessionTransfer(AuthManCallback token, String clientType) throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.performSessionTransfer");
        int httpStatus = httpSession.getStatusCode2();
        if (HttpStatus.SC_OK != httpStatus)
        {
            AuthUtils.logError("Not needed (not a 200 response)");
            return;
        }
        // Not needed for wica (SG mode) sessions
        if ("wica".equalsIgnoreCase(clientType))
        {
            AuthUtils.logError("Not needed (wica/sg mode session)");
            return;
        }
        // Determine if there is any session information in the response
        SessionInfo2 sessionInfos[] = tryExtractSessionInfo(httpSession.getBodyAsString());
        if (0 == sessionInfos.length)
        {
            return;
        }
        // Grab the session ID
        String sessionId = sessionInfos[0].sessionId;
        if (android.text.TextUtils.isEmpty(sessionId))
        {
            throw AuthManException.cancelledByUser("The user cancelled NSG session transfer");
        }
        // Construct the data to be posted to the gateway
        java.util.List<NameValuePair> formParams = new java.util.ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("adr", sessionId));
        formParams.add(new BasicNameValuePair("cm", "Transfer"));
        // Send it to the gateway
        httpSession.reset();
        httpSession.setRequest(new HttpPost(HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, "/cgi/tlogin").getUri()));
        httpSession.addHeaders(headers);
        httpSession.setContentType("application/x-www-form-urlencoded");
        UrlEncodedFormEntity entity;
        try
        {
            entity = new UrlEncodedFormEntity(formParams, "UTF-8");
            httpSession.setEntity2(entity);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw AuthManException.systemError("Failed to URL encode a session transfer post data");
        }
        // Make the request
        httpSession.execute();
        // Ensure it worked
        if (httpSession.getStatusCode2() != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            AuthUtils.logErrorFormatted("Transfer logon response HTTP status was not a 302! (status=%s)", httpSession.getStatusCode2());
        }
        AuthUtils.logError("Done");
    }

    /**
     *  Caches the response body of the last request.
     */
    private void captureResponseBody() throws AuthManException
    {
        try
        {
            responseBody = httpSession.getBodyAsString();
        }
        catch (AuthManException e)
        {
            // ignore
            responseBody = null;
        }
    }

    /**
     * Helper used to check that the gateway is not in a special configuration.
     *
     * @exception AuthManException                   If the gateway is configured for client choices which the library cannot satisfy
     */
    private void checkChoicesRedirect() throws AuthManException
    {
        // Expect the gateway's response to be 302 w/ a redirect to a specific page in the AGEE server
        int httpStatus = httpSession.getStatusCode2();
        if (HttpStatus.SC_MOVED_TEMPORARILY == httpStatus)
        {
            String redirectLocation = httpSession.getHeader("Location");
            if ("/vpns/choices.html".equals(redirectLocation))
            {
                // Found a redirect to the VPNS choices.html page
                // We interpret this to mean the gateway is configured for client
                // choices, which the library cannot proceed past
                throw AuthManException.protocolError("The gateway is configured for client choices; this is not supported");
            }
        }
    }

    /**
     * Helper method used to check the HTTP response for a 480 status
     * indicating that no licenses exist when creating a new session.
     *
     * @throws AuthManException if there is no available license for the user
     */
    private void checkLicenseAvailable() throws AuthManException
    {
        int status = httpSession.getStatusCode2();
        if (480 == status)
        {
            throw AuthManException.outOfLicenses();
        }
    }

    /**
     * Throw a standard error for a response that did not contain an expected HTTP cookie.
     *
     * @param cookieName The cookie name to include in the error.
     * @exception AuthManException Always - By definition.
     */
    private void throwMissingCookie(String cookieName) throws AuthManException
    {
        throw AuthManException.protocolError("The gateway response did not contain the expected cookie (%s)", cookieName);
    }

    /**
     * Throw a standard error for a response that contained an unexpected redirect location.
     *
     * @param redirectLocation The redirect location to include in the error
     * @throws AuthManException Always - By definition.
     */
    private void throwUnexpectedRedirect(String redirectLocation) throws AuthManException
    {
        throw AuthManException.protocolError("Received an unexpected redirect location from the gateway: location=%s", redirectLocation);
    }

    /**
     * Throw a standard error for a response that contained an unexpected HTTP status.
     *
     * @param status The unexpected HTTP status.
     * @throws AuthManException Always - By definition.
     */
    private void throwUnexpectedStatus(int status) throws AuthManException
    {
        throw AuthManException.protocolError("Received an unexpected HTTP status %s from the gateway", status);
    }

    /**
     * Attempts to destroy the current session by executing a gateway-specific logout URL.
     *
     * @param proxyMode          the proxy mode of the session
     * @param sharedCookieStore  A cookie store related to the session to destroy.
     *                           The cookies for the gateway host are removed from it.
     * @throws SystemException If the proxy mode is unexpected
     */
    public void destroySession(GatewayProxyMode proxyMode, FancyCookieStore sharedCookieStore) throws AuthManException
    {
        AuthUtils.logWarnFormatted("AgeeLogon.destroySession gatewayUrl='%s' proxyMode=%s", gatewayUrl, proxyMode);
        // the path of the next request
        String nextUrl;
        try
        {
            // follow the gateway's logout workflow
            switch (proxyMode)
            {
                case ENTCVPN:
                {
                    nextUrl = "/cgi/logout";
                    fetchPath(nextUrl);
                }
                break;
                case SG:
                {
                    nextUrl = "/logout.aspx";
                    fetchPath(nextUrl);
                    // then fetch the login page
                    nextUrl = "/vpn/index.html";
                    fetchPath(nextUrl);
                }
                break;
                default:
                    throw AuthManException.systemError("AgeeLogon.destroySession called with an unexpected proxy mode: %d", proxyMode);
            }
            AuthUtils.logError("Done");
        }
        catch (AuthManException e)
        {
            // annotate and log the error, then rethrow it
            e.addInfo("During AgeeLogon.destroySession gateway='%s'", gatewayUrl);
            AuthUtils.logAuthException(e);
            throw e;
        }
        finally
        {
            // remove cookies associated with this gateway host from the shared store
            sharedCookieStore.removeCookiesNotForDomain(gatewayUrl.getHost());
        }
    }

    /**
     * Determines the client selected by the gateway (e.g. group).
     *
     * @param clientType the client type determined from the form post data in a preauth call
     * @return an enum indicating the proxy mode that is expected to be used for this client type ENTCVPN or SG
     * @throws AuthManException if for any reason how to handle the client is unknown
     */
    public GatewayProxyMode determineSessionType(String clientType) throws AuthManException
    {
        AuthUtils.logWarnFormatted("AgeeLogon.determineSessionType clientType=%s", clientType);
        // enforce an ignore case check on the clientType passed in
        String ctLower = clientType.toLowerCase(java.util.Locale.US);
        // default to non-android (set it to true only for android, for other client -> make it false)
        androidClient = false;
        GatewayProxyMode outProxyMode;
        if ("wica".equals(ctLower))
        {
            // wica -> SG mode
            outProxyMode = GatewayProxyMode.SG;
        }
        else if ("cvpn".equals(ctLower))
        {
            // cvpn -> ENTCVPN mode
            outProxyMode = GatewayProxyMode.ENTCVPN;
        }
        else if ("andr".equals(ctLower))
        {
            // andr -> ENTCVPN mode, androidClient flag will be set
            outProxyMode = GatewayProxyMode.ENTCVPN;
            androidClient = true;
        }
        else
        {
            throw AuthManException.protocolError("Received an unexpected clientType from the gateway: '%s'. This may indicate the gateway is not configured correctly.", clientType);
        }
        // log the proxy mode
        AuthUtils.logErrorFormatted("outProxyMode=%s", outProxyMode);
        return outProxyMode;
    }

    // ========================================================
    // Logon methods
    // ========================================================

    /**
     * Gets the gateway root page and follows any redirects needed to
     * initialize a new AGEE session.
     *
     * @param myParams the request parameters
     * @return an AuthResult object containing the session cookie for AGEE
     * @throws AuthManException if an unexpected protocol response is received from AGEE)
     */
    public AuthResult2 doAnonymousLogon(InternalRequestParams myParams) throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.doAnonymousLogon");

        // Get the landing page
        int landingPageStatus = fetchStatus(gatewayUrl);
        if (landingPageStatus == 403)
        {
            AuthUtils.logError("AgeeLogon.doAnonymousLogon Got a 403/Forbidden response. Trying again.");
            landingPageStatus = fetchStatus(gatewayUrl);
        }
        if (landingPageStatus != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(landingPageStatus);
        }

        // redir location 1
        String redirLocation1 = httpSession.getHeader("Location");
        AMUrl redirect1AMUrl = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, redirLocation1);
        AuthUtils.logErrorFormatted("redirectLocation 1 =%s", redirLocation1);

        int redirect1Status = fetchStatus(redirect1AMUrl);
        if (redirect1Status != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(redirect1Status);
        }
        AuthUtils.logErrorFormatted("redirectLocation 2 =%s", httpSession.getHeader("Location"));

        // Parse the AGEE response and return the session cookie or throw an error
        return extractAuthenticationResult(httpSession);
    }

    /**
     * Authenticates against the gateway using only a client certificate.
     * This method gets the landing page and expects a redirect that establishes the AGEE session.
     *
     * @param myParams the request parameters, used to create the key manager
     * @return a AuthResult object containing the session cookie for AGEE
     * @throws AuthManException if an unexpected protocol response is received from AGEE)
     */
    public AuthResult2 doCertOnlyLogon(InternalRequestParams myParams) throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.doCertOnlyLogon");
        // A client certificate is required
        if (null == myParams.createKeyManager(gatewayUrl, true))
        {
            throw AuthManException.noKeyManagerForCertificateAuth();
        }

        // Get the landing page
        int landingPageStatus = fetchStatus(gatewayUrl);
        if (landingPageStatus == 403)
        {
            AuthUtils.logError("AgeeLogon.doCertOnlyLogon Got a 403/Forbidden response. Trying again.");
            landingPageStatus = fetchStatus(gatewayUrl);
        }
        if (landingPageStatus != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(landingPageStatus);
        }

        // Parse the AGEE response and return the session cookie or throw an error
        return extractAuthenticationResult(httpSession);
    }

    /**
     * Completes a legacy logon after the credentials were posted to the gateway.
     *
     * @param token       the callback token
     * @param sessionTransferManager receives the session configuration
     * @param username    the user name
     * @param password    the password
     * @param vpnManager  fetches the VPN configuration for Android clients
     * @throws AuthManException   if an unexpected protocol response is received from AGEE)
     */
    public void doLegacyPostLogon(AuthManCallback token,
                                  SessionConfigurator sessionTransferManager,
                                  String username,
                                  String password,
                                  AuthHandler vpnManager) throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.doLegacyPostLogon");
        // Update the VPN proxy mode, because we know NOW it has to be a CVPN connection...
        sessionTransferManager.setProxyMode(GatewayProxyMode.ENTCVPN);
        // The gateway will sometimes give us a redirect if configured for client choices
        checkChoicesRedirect();
        // Verify the status to ensure this is a redirect
        if (httpSession.getStatusCode2() != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throw AuthManException.protocolError("AgeeLogon.doLegacyPostLogon - HTTP status was %s (expected 302)", httpSession.getStatusCode2());
        }
        // Check the location of the redirect
        String redirectLocation = httpSession.getHeader("Location");
        AuthUtils.logErrorFormatted("redirectLocation=%s", redirectLocation);
        // If the redirect location is the EPA scan page, process it
        // (= skip epa scan)
        if ("/vpns/postepa.html".equals(redirectLocation))
        {
            redirectLocation = performLegacyPostAuthEpaScan();
        }
        // If the redirect location is the final 'setClient' page
        if (redirectLocation.startsWith("/cgi/setclient"))
        {
            // Now pass this location to the setup method to validate it and complete the session initialization
            AMUrl redirectUrl = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, redirectLocation);
            finalizeSession(token,
                    redirectUrl.getRawQuery(), // the client type taken from the redirect URL
                    sessionTransferManager, username, password, vpnManager);
        }
        else
        {
            throwUnexpectedRedirect(redirectLocation);
        }
    }

    /**
     * Fetches the gateway landing page to set up to proceed with a subsequent doLegacyPostLogon.
     * This includes the following details:
     *   nscName - the NSC_NAME cookie value (if present)
     *   passwordCountState - 0 = no cookies were set, 1 = pwcount cookie is 0, 2 = pwcount cookie is 2
     *   selfDeclaredAuthType - any auth type self declared by the gateway in the X-Citrix-AM-GatewayAuthType header
     * @return the pre-logon results
     * @throws AuthManException if an unexpected protocol response is received from AGEE
     */
    public PreLogonResult doLegacyPreLogon() throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.doLegacyPreLogon");
        // These are local var's we can use for readable code down below
        String nextUrl;
        HttpCookie cookie;
        int status;
        // (1) Fetch the initial redirect from AGEE
        int landingPageStatus = fetchStatus(gatewayUrl);
        if (landingPageStatus == 403)
        {
            AuthUtils.logError("AgeeLogon.doLegacyPreLogon Got a 403/Forbidden response. Trying again.");
            landingPageStatus = fetchStatus(gatewayUrl);
        }
        if (landingPageStatus != HttpStatus.SC_MOVED_TEMPORARILY)
        {
            throwUnexpectedStatus(landingPageStatus);
        }
        // Verify the location
        // Right now we only support a direct redirect to /vpn/index.html (= the actual pre-logon page).
        nextUrl = httpSession.getHeader("Location");
        if (!"/vpn/index.html".equals(nextUrl))
        {
            if (nextUrl.startsWith("/epa/"))
            {
                throw AuthManException.accessDenied("The gateway requires a pre-authentication EPA scan; this is not supported");
            }
            throwUnexpectedRedirect(nextUrl);
        }
        // Check for and retrieve an optional NSC_NAME cookie
        PreLogonResult nonKeepAliveInfo = new PreLogonResult();
        cookie = HttpUtils.getCookieFromHeaders("NSC_NAME", httpSession.getHeaders());
        if ((cookie != null) && !cookie.hasExpired())
        {
            // capture its unencoded value
            try
            {
                nonKeepAliveInfo.nscName = java.net.URLDecoder.decode(cookie.getValue(), "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                throw AuthManException.protocolError("Could not decode the NSC_NAME cookie value");
            }
        }
        // Fetch the /vpn/index.html page to prepare for Auth Method detection
        try
        {
            /*
             * On an SSL failure the request is repeated with the body discarded,
             * in case the gateway terminated the SSL session early.
             */
            status = fetch(HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, nextUrl), false);
        }
        catch (SSLFailureException e)
        {
            AuthUtils.logDebug("Received an SSL failure while asking for the redirected landing page. Repeating request and discarding body in case of SSL early termination bug.)");
            status = fetch(HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, nextUrl), true);
        }
        if (status != HttpStatus.SC_OK)
        {
            throwUnexpectedStatus(status);
        }

        String headerSubString = "X-Citrix-AM-GatewayAuthType";
        String selfDeclaredAuthType = com.pelvaro.auth.impl.HttpUtils.getHeaderOrMetaHeader(httpSession,	headerSubString);
        if ((selfDeclaredAuthType != null) && (selfDeclaredAuthType.length() > 0))
        {
            AuthUtils.logDebugFormatted("The gateway gave a self declared auth type: '%s'", selfDeclaredAuthType);
            nonKeepAliveInfo.selfDeclaredAuthType = selfDeclaredAuthType;
        }

        if (HttpUtils.hasSetCookieHeaders(httpSession.getHeaders()))
        {
            cookie = HttpUtils.getCookieFromHeaders("pwcount", httpSession.getHeaders());
            if (cookie == null)
            {
                throwMissingCookie("pwcount");
            }
            // save the value
            if ("0".equals(cookie.getValue()))
            {
                nonKeepAliveInfo.passwordCountState = 1;
            }
            else if ("2".equals(cookie.getValue()))
            {
                nonKeepAliveInfo.passwordCountState = 2;
            }
            else
            {
                // unexpected response
                throw AuthManException.protocolError("Unexpected cookie value received (pwcountCookieValue=%s)", cookie.getValue());
            }
        }
        else
        {
            // 0 - no cookies were set
            nonKeepAliveInfo.passwordCountState = 0;
        }
        return nonKeepAliveInfo;
    }

    /**
     * Makes an HTTP GET request using the response location received when AGEE returned a 302 response
     * following a failed authentication.
     */
    public void getRedirectPageCookiesForFailedLogon() throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.getRedirectPageCookiesForFailedLogon");
        // grab the raw location, which will be relative to the HOST root....
        String relativeLocation = httpSession.getHeader("Location");
        // Ensure the location is present
        if (android.text.TextUtils.isEmpty(relativeLocation))
        {
            throw AuthManException.protocolError("The 302 relative URL location returned from AGEE was empty / missing.");
        }
        // resolve the relative location to an actual URL
        AuthUtils.logErrorFormatted("relativeLocation=%s", relativeLocation);
        AMUrl redirectUrl = HttpUtils.constructUrlFromHostRelativePath(gatewayUrl, relativeLocation);
        AuthUtils.logErrorFormatted("redirectUrl=%s", redirectUrl);
        httpSession.reset();
        httpSession.setRequest(new HttpGet(redirectUrl.getUri()));
        httpSession.execute();
        // log HTTP status
        AuthUtils.logErrorFormatted("The request returned status code %s", httpSession.getStatusCode2());
    }

    /**
     * Returns the response body cached after the setclient request.
     *
     * @return the response body
     */
    public String getResponseBody()
    {
        return responseBody;
    }

    /**
     * Attempts to parse the Gateway's session information page response looking for the session IDs.
     *
     * @param responseBody a full page of text (html) containing the response body we are looking for
     * @return an array of session information objects
     */
    SessionInfo2[] tryExtractSessionInfo(String responseBody) throws AuthManException
    {
        AuthUtils.logInfo("AgeeLogon.tryExtractSessionInfo");
        // Parse the response looking for this pattern: name=\"adr\"value=\"([^\"]+)\"
        java.util.List<SessionInfo2> sessionInfos = new java.util.ArrayList<SessionInfo2>();
        try
        {
            int lastOffset = 0;
            for (; ; )
            {
                // 1) find <tag name="adr" value="
                int contentStartIndex = responseBody.indexOf("name=\"adr\"value=\"", lastOffset);
                if (-1 == contentStartIndex)
                {
                    break;
                }
                contentStartIndex += "name=\"adr\"value=\"".length();
                int contentEndIndex = responseBody.indexOf('"', contentStartIndex);
                if (-1 == contentEndIndex)
                {
                    break;
                }
                // 2) capture the session id
                String content = responseBody.substring(contentStartIndex, contentEndIndex);
                // 3) then the session id for the current item
                SessionInfo2 sessionInfo = new SessionInfo2();
                sessionInfo.sessionId = AuthUtils.extractTextContent(content).trim();
                AuthUtils.logErrorFormatted("sessionId=%s", sessionInfo.sessionId);
                // The next offset is wherever we found the enclosing "
                lastOffset = contentEndIndex + 1;
                // 4) Index out the IP address after the value attribute
                contentStartIndex = responseBody.indexOf("<td>", lastOffset);
                if (-1 != contentStartIndex)
                {
                    contentStartIndex += "<td>".length();   // row 1 col 2 starts after the tag name
                    contentEndIndex = responseBody.indexOf("</td>", contentStartIndex);
                    if (-1 != contentEndIndex)
                    {
                        content = responseBody.substring(contentStartIndex, contentEndIndex);
                        sessionInfo.ipAddress = AuthUtils.extractTextContent(content).trim();
                        lastOffset = contentEndIndex + "</td>".length();
                    }
                }
                AuthUtils.logErrorFormatted("ip=%s", sessionInfo.ipAddress);
                // 5) Accept this entry if it made it here
                sessionInfos.add(sessionInfo);
            }
        }
        catch (FormatException e)
        {
            // the content of the page is not what we were expecting, so clear the list
            AuthUtils.logInfoFormatted("Caught exception: %s", e.getMessage());
            sessionInfos.clear();
        }
        // Even if we didn't get an exception, also validate the session information list after extraction
        if (!checkSessionInfo(sessionInfos))
        {
            // in which case clear the list if a single item is not well-formed
            sessionInfos.clear();
        }
        // return whatever we have in the list as an object array
        return sessionInfos.toArray(new SessionInfo2[sessionInfos.size()]);
    }
}
