/*
 * Gets a token by posting a token request through an existing gateway session, so the gateway
 * signs the user on with credentials it already holds. handleRequest stores the caller's URL in
 * directUrl, checks for cancellation and calls authenticateImpl. authenticateImpl rewrites that
 * URL through the session and sends the serialized request with the session's proxy headers and
 * the context's token headers. It then turns the HTTP status into a parsed response or an
 * AuthManException. directUrl, actualUrl and response are overwritten on each call, and response
 * is kept so handleRequest's finally block can consume it whether the call succeeds or fails.
 */
package com.pelvaro.auth.impl;

import authservice.RequestTokenRequest;
import authservice.RequestTokenResponse2;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Requests a token through an existing Access Gateway session using gateway single sign-on.
 */
public class AGSSOAuthenticator implements TokenRequestHandler {

    // The parameters of the request, as received
    private AMUrl directUrl;
    // The parameters of the request, as applied to the gateway context
    private AMUrl actualUrl;
    /**
     * Supplies the token map for request headers, the cancellation check, and the HTTP client and
     * context used by executeRequest.
     */
    private final InternalRequestParams gatewayContext;
    /**
     * Kept as a field rather than a local so the finally block in handleRequest can consume it
     * after authenticateImpl returns or throws; it is null until a first request has been sent.
     */
    private HttpResponse response;
    /**
     * Read only when logging a failure, where NoPassword adds the certificate user-name hint.
     */
    private SsoMode ssoMode;

    enum SsoMode {
        Password,
        NoPassword
    }
    
    public AGSSOAuthenticator(InternalRequestParams gatewayContext, SsoMode ssoMode) {
        this.gatewayContext = gatewayContext;
        this.ssoMode = ssoMode;
    }

    /**
     * url appears only in the error text; the request goes to directUrl translated through the
     * session, so handleRequest must set directUrl before calling this.
     */
    private RequestTokenResponse2 authenticateImpl(AMUrl url, RequestTokenRequest tokenRequest, AgSession session) throws AuthManException {

        AuthUtils.logTrace("AGSSOAuthenticator.authenticateImpl");

        AuthUtils.assertTrue(session != null, "AGSSO logon must be via a gateway");

        // In SG proxy mode only the path and query are kept, on the gateway host; in ENTCVPN mode
        // the target's scheme, host and port are carried after a cvpn prefix (see
        // AgSession.translateUrl).
        actualUrl = session.translateUrl( directUrl );
        AuthUtils.logDebugFormatted("AGSSO Logon URL is '%s'", actualUrl);

        // AG AGSSO Logon
        HttpPost req = new HttpPost();
        req.setURI(actualUrl.getUri());
        HttpUtils.applyHeaderArray(req, session.getProxyAccessHeaders());
        req.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
        req.setHeader(new BasicHeader("Accept", "application/vnd.citrix.requesttokenresponse+xml"));
        // Adds whatever tokens the gateway context currently holds, after the fixed content
        // headers.
        HttpUtils.applyHeaders(gatewayContext.getTokenMap(), req);

        // Set the token request
        req.setEntity(HttpUtils.serializeXmlEntity(tokenRequest));
        
        // Make the request
        String errReason = AuthUtils.formatMessage("IOException during AGSSOAuthenticator.authenticate startUrl='%s'", url);
        // Throws on an I/O failure or a proxy error status, so reaching the next line means the
        // gateway returned a response.
        response = ProxyAwareHttpClient.executeRequest(gatewayContext, req, errReason);

        // Checked before the status switch, so a response the session gateway treats as asking for
        // authentication becomes InvalidGatewaySession rather than a status error.
        if (AgSession.isInvalidSession(session, response)) {
            throw AuthManException.primaryAuthError( PrimaryAuthException.ErrorCode.InvalidGatewaySession);
        }

        // Now parse the result
        int statusCode = response.getStatusLine().getStatusCode();
        AuthUtils.logErrorFormatted("statusCode=%d", statusCode);
        switch (statusCode) {
            case 200:
                break;

            // A 401 here is reported as UnsuitableProtocol, not as bad credentials.
            case 401:
                throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.UnsuitableProtocol);

            case 403:
                // The header chooses between the two 403 outcomes; when it is missing, ssoReason
                // is null, the equals test is false and the generic authService error is thrown.
                String ssoReason = HttpUtils.getFirstHeaderValue(response, "X-Citrix-SSOFailure-Reason");
                boolean badGatewayCredentials = "BadCredentials".equals( ssoReason );
                // The boolean doubles as logFailure's noPassword flag, so the certificate hint is
                // logged only for BadCredentials in NoPassword mode.
                logFailure(ssoReason, badGatewayCredentials);
                if (badGatewayCredentials) {
                    AuthUtils.logError("The server indicated the credentials cached in the AG session were not valid; "
                                   + "returning BadGatewaySessionCredentials so the session will be trashed");
                    throw AuthManException.primaryAuthError(PrimaryAuthException.ErrorCode.BadGatewaySessionCredentials);
                }
                throw AuthManException.authServiceError("AGSSO failed");

            // Any status other than 200, 401 or 403, for example 302, becomes a protocol error
            // carrying the status number.
            default:
                throw AuthManException.protocolError("An unexpected HTTP status was received from the server: %d", statusCode);
        }

        // A 200 with any other content type is rejected before any parsing is attempted.
        if (!HttpUtils.contentTypeMatches(response, "application/vnd.citrix.requesttokenresponse+xml")) {
            throw AuthManException.protocolError("An unexpected content type was received from the server: %s", HttpUtils.getContentType(response));
        }
        
        RequestTokenResponse2 responseToken = RequestTokenResponse2.parse(XmlParser.parseXmlResponse(response));
        AuthUtils.logError("Authentication succeeded");
        return responseToken;
    }

    /**
     * actualUrl is still null here if the failure came before translation.
     */
    private String describeSsoLogon() {
        return AuthUtils.formatMessage("During AGSSO; direct url='%s'; actual url='%s'; SSO mode='%s'", directUrl, actualUrl, ssoMode);
    }
    
    private void logFailure(String reason, boolean noPassword) {
        StringBuilder b = new StringBuilder();
        if (noPassword && (ssoMode == SsoMode.NoPassword)) {
            b.append("This failure typically occurs with certificate based authentication when "); 
            b.append("the StoreFront authentication service rejects the user name which Access Gateway extracted from the ");
            b.append("client certificate. Check that the User Name Field of the Access Gateway authentication server/request profile ");
            b.append("is set to 'SubjectAltName:PrincipalName'.");
        }
        AuthUtils.logDebug(AuthUtils.formatMessage("A logon using gateway single sign-on failed; the reason provided by the server was %s. %s. %s", reason, describeSsoLogon(), b.toString()));        
    }
    
    /**
     * Asserts the session before recording directUrl. Any AuthManException gets the start URL
     * appended and is rethrown. The finally block consumes the response and logs the elapsed time
     * on every exit path.
     */
    @Override
    public RequestTokenResponse2 handleRequest(AMUrl url, RequestTokenRequest requestToken, AgSession agSession) throws AuthManException {
        DurationLogger duration = new DurationLogger("AGSSOAuthenticator::authenticate");
        AuthUtils.logTrace("AGSSOAuthenticator.authenticate");
        AuthUtils.assertTrue(agSession != null, "AGSSO logon must be via a gateway");
        directUrl = url;
        try {
            gatewayContext.throwIfCancelled();
            return authenticateImpl(url, requestToken, agSession);
        } catch (AuthManException ex) {
            ex.addInfo("During AGSSOAuthenticator.authenticate startUrl='%s'", url);
            throw ex;
        } finally {
            HttpUtils.consumeEntity(response);
            duration.logDuration();
        }
    }
}
