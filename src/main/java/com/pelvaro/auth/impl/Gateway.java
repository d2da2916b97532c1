package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import citrix.auth.api.AuthManCallback;
import citrix.auth.api.RequestParams;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * The gateway class. It holds the gateway info and performs logon and logoff against the gateway.
 * The constructor is private; instances are obtained through create().
 */
public class Gateway implements Serializable {
    /**
     * Fixed serialization id; changing it breaks deserialization of Gateway objects stored
     * earlier.
     */
    private static final long serialVersionUID = 2857141057885241901L;
    private final GatewayInfo m_gatewayInfo;

    private Gateway(GatewayInfo gatewayInfo) {
        this.m_gatewayInfo = gatewayInfo;
    }

    /**
     * A null GatewayInfo yields null rather than an exception, so callers must check the result.
     */
    public static Gateway create(GatewayInfo gatewayInfo) {
        if (gatewayInfo == null) {
            return null;
        }

        return new Gateway(gatewayInfo);
    }

    /**
     * perform a basic http/https password based login
     *
     * @param requestParams The request params
     * @param callBack The authentication callback
     * @throws AuthManException
     */
    private GatewaySessionInfo legacyLogin(InternalRequestParams requestParams, AuthManCallback callBack)
            throws AuthManException {
        ResourceProvider resourceProviderInterface = requestParams.getCacheManager()
                .getResourceProvider();
        LegacyGatewayAuth legacyGatewayLogin = new LegacyGatewayAuth(resourceProviderInterface);

        return legacyGatewayLogin.authenticate(callBack, m_gatewayInfo, requestParams);
    }

    /**
     * Create the headers for on-gateway HTTP(s) request
     *
     * @param url The destination URL
     * @return The headers to passed in
     */
    public static ArrayList getGatewayHeaders(AMUrl url) {
        ArrayList headers = new ArrayList();
        headers.add(createGatewayHeader(url));
        headers.add(HttpUtils.createLanguageHeader());
        return headers;
    }

    /**
     * @return an Apache Http Header with the X-Citrix-Gateway name set to the host of the given URL.
     */
    public static Header createGatewayHeader(AMUrl url) {
        // The header value is only the host, without scheme or port.
        return new BasicHeader("X-Citrix-Gateway", url.getHost());
    }

    /**
     * Check whether a given HTTP(s) response has got the session expired header
     *
     * @param response The response reference
     * @return indicates if the session has expired or not.
     */
    public static boolean isSessionExpired(HttpResponse response) {
        // Only a header value of "true", in any letter case, counts; a missing header means not
        // expired.
        return "true".equalsIgnoreCase(HttpUtils.getFirstHeaderValue(response, "X-Citrix-Session-Expired"));
    }

    /**
     * Create a gateway with the same authentication and gateway type but a different URL
     *
     * @param url The new URL
     * @return The new Gateway object with a different URL in this case
     * @throws BadArgumentException if an invalid url is specified
     */
    public Gateway withUrl(AMUrl url) throws BadArgumentException {
        // Only the URL changes; authentication and gateway type are copied from this gateway.
        return create(new GatewayInfo(url, m_gatewayInfo.getAuthenticationType(), m_gatewayInfo.getGatewayType()));
    }

    /**
     * @return the GatewayInfo this gateway was created from
     */
    public GatewayInfo getGatewayInfo() {
        return m_gatewayInfo;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (getClass() != object.getClass()) {
            return false;
        }

        Gateway other = (Gateway)object;

        // Two gateways are equal when their logon point URLs match, whatever the rest of their
        // GatewayInfo holds.
        return getUrl().isSameUrl(other.getUrl());
    }

    public AMUrl getUrl() {
        return getGatewayInfo().getLogonPointUrl();
    }

    public Header getGatewayHeader() {
        return createGatewayHeader(getUrl());
    }

    @Override
    public int hashCode() {
        // Always throws, so Gateway cannot be used as a key in a hash-based set or map.
        throw new RuntimeException("Don't use Gateway like this");
    }

    /**
     * determine from an HTTP response if auth is required
     *
     * @param response The response reference
     * @return if this indicates authentication is required
     */
    public boolean isAuthRequired(HttpResponse response) {
        // A 403 needs auth only with the session-expired header; a 302 only when Location is
        // exactly "/vpn/index.html". Every other status returns false.
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_FORBIDDEN:
                return isSessionExpired(response);
            case HttpStatus.SC_MOVED_TEMPORARILY:
                    Header locationHeader = response.getFirstHeader("Location");
                    return (locationHeader != null) && "/vpn/index.html".equals(locationHeader.getValue());
        }
        return false;
    }

    /**
     * Log out of the gateway
     *
     * @param handler The handler used to execute the logoff request
     * @param headers The headers to be passed in the logoff request
     * @param mode The gateway mode identifier passed in
     * @param protocolType The gateway protocol
     * @param logonUrl The actual URL for this logoff call
     * @param resourceProvider The resource provider
     * @param tokenCache The token cache
     */
    @SneakyThrows
    public void logOff(HttpRequestHandler2 handler, Header[] headers, GatewayProxyMode mode,
            AGAuthProtocolType protocolType, AMUrl logonUrl, ResourceProvider resourceProvider,
            final FancyCookieStore tokenCache) {
        AuthUtils.logInfo( "Gateway.logOff");
        // Forms sessions go through AgFormsAuth with the given logonUrl; legacy sessions use this
        // gateway's own logon point URL and the proxy mode.
        switch (protocolType) {
            case Forms:
                AgFormsAuth.destroySession(new HttpTransaction(handler), logonUrl, headers, tokenCache);
                return;
            case Legacy:
                HttpTransaction txn = new HttpTransaction(handler);
                AgeeLogon ageeSession = new AgeeLogon(txn, headers, m_gatewayInfo.getLogonPointUrl(),
                        resourceProvider);

                ageeSession.destroySession(mode, tokenCache);
                return;
                // Any other protocol type is logged and raised as a system error.
                default:
                    String errorMessage = "Unhandled AGAuthProtocolType enum: " + protocolType.name();
                    AuthUtils.logInfoFormatted("ERROR: %s", errorMessage);
                    throw AuthManException.systemError(errorMessage);
        }
    }

    /**
     * Log on to the gateway specified by the requestParameters. NGS gateways with a server URL use
     * the NGS login; otherwise forms (N-Factor) login is tried if requested, then legacy login.
     *
     * @param requestParams The request parameters
     * @return the result of the logon
     * @throws AuthManException
     */
    public GatewaySessionInfo logOn(InternalRequestParams requestParams, HttpRequestBase request, boolean attemptNFactorAuth)
            throws AuthManException {
        AuthManCallback authParams = requestParams.createAuthParams();

        // drop the logon host's old gateway session cookie
        AMUrl logonUrl = m_gatewayInfo.getLogonPointUrl();
        // Removes the logon host's old NSC_AAAC cookie before any logon path runs.
        requestParams.getTokenCache().removeNamedCookie("NSC_AAAC", logonUrl.getHost());

        authParams.onComplete();

        try {
            RequestParams params = requestParams.getParams();
            // With null request params the store URL is null, so the NGS branch is skipped.
            String storeUrl = params != null ? params.getServerUrl() : null;
            // NGS with a server URL skips the forms probe
            if (m_gatewayInfo.getGatewayType() == GatewayInfo.GatewayType.NGS && !TextUtils.isEmpty(storeUrl)) {
                return new NgsLoginHandler(m_gatewayInfo, requestParams, request).authenticate();
            } else {
                AuthUtils.logTrace("attemptNFactorAuth ? " + attemptNFactorAuth);

                // Probe for N-Factor (forms) support before falling back to legacy login
                if (attemptNFactorAuth) {
                    FormsProbeResult probeResult = AgFormsAuth.probeFormsSupport(requestParams, logonUrl);
                    // Forms login is chosen only when the probe both succeeded and reported forms
                    // support; otherwise legacy login follows.
                    if (probeResult.probeWasSuccessful && probeResult.supportsForms) {
                        return AgFormsAuth.authenticate(m_gatewayInfo, requestParams, authParams,
                                probeResult.optionalFormsStartPath);
                    }
                    AuthUtils.logTrace("NFactor probing failed...");
                }
                AuthUtils.logTrace("Attempting legacy login...");

                return legacyLogin(requestParams, authParams);
            }
        } catch (AuthManException ex) {
            // The error is reported to the callback and then rethrown to the caller.
            authParams.onError(ex);
            throw ex;
        } finally {
            // onCancel runs on every exit path, whether the logon succeeded or failed.
            authParams.onCancel();
        }
    }

    @Override
    public String toString() {
        return AuthUtils.formatMessage("Gateway(url=%s)", m_gatewayInfo.getLogonPointUrl());
    }
}
