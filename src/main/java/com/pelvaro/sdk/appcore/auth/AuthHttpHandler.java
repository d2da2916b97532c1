/*
 * Each step opens its own HttpURLConnection to a path under the configured gateway, with redirects
 * off and the cookies gathered so far, and disconnects in a finally block. Steps share state only
 * through the GatewayAuthenticator: cookies and the OAuth flag set early are read by later
 * requests. HTTP outcomes become AuthResult2 values rather than exceptions, so only I/O failures
 * propagate.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.gateway.GatewayAuthenticator;
import com.pelvaro.sdk.appcore.vpn.AuthResult2;
import com.pelvaro.sdk.appcore.vpn.GatewayCredentials;
import com.pelvaro.sdk.appcore.vpn.MvpnConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The NetScaler Gateway (NSG) logon over HTTPS: the logon page's cookies (pwcount), /cgi/login
 * with the token, the NSC_AAAC session cookie, then the gateway's micro VPN settings.
 */
public class AuthHttpHandler implements AuthHandler {
    private static final Logger log = Logger.getLogger("Gateway-AuthHttpHandler");
    static final String LOGON_PAGE_PATH = "/vpn/index.html";
    static final String LOGIN_PATH = "/cgi/login";
    /** The gateway's micro VPN settings, in MvpnConfiguration's JSON form. */
    static final String CONFIG_PATH = "/cgi/mvpnconfig";

    protected final GatewayCredentials credentials;

    public AuthHttpHandler(GatewayCredentials credentials) {
        this.credentials = credentials;
    }

    static URL gatewayUrl(String gateway, String path) throws IOException {
        return new URL(new URL(gateway.contains("://") ? gateway : "https://" + gateway), path);
    }

    static HttpURLConnection open(URL url, String cookieHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects stay off so each step sees the gateway's own status and Set-Cookie headers.
        connection.setInstanceFollowRedirects(false);
        if (!TextUtils.isEmpty(cookieHeader)) {
            connection.setRequestProperty("Cookie", cookieHeader);
        }
        return connection;
    }

    /**
     * Sends the plain token by default and a Bearer-prefixed one when OAuth was flagged;
     * subclasses change the scheme.
     */
    protected String authorization(GatewayAuthenticator authenticator, String token) {
        return authenticator.isOauthRequired() ? "Bearer " + token : token;
    }

    @Override
    public AuthResult2 markAuthenticated(GatewayAuthenticator authenticator) throws IOException {
        authenticator.setGatewayUrl(gatewayUrl(credentials.getGateway(), "/"));
        HttpURLConnection connection = open(gatewayUrl(credentials.getGateway(), LOGON_PAGE_PATH), null);
        try {
            int status = connection.getResponseCode();
            // Cookies are stored before parsePasswordCount, which reads the pwcount the logon page
            // set.
            authenticator.storeCookies(connection.getHeaderFields().get("Set-Cookie"));
            authenticator.parsePasswordCount();
            // A logon page behind a 401 challenge wants a token rather than a password.
            authenticator.setOauthRequired(String.valueOf(status == HttpURLConnection.HTTP_UNAUTHORIZED));
            // Only a 404 fails here; a 401 still counts as success, because it merely selects the
            // OAuth form of the token.
            return status == HttpURLConnection.HTTP_NOT_FOUND ? AuthResult2.ERROR_GATEWAY_NOT_CONFIGURED : AuthResult2.SUCCESS;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public AuthResult2 login(GatewayAuthenticator authenticator) throws IOException {
        HttpURLConnection connection = open(gatewayUrl(credentials.getGateway(), LOGIN_PATH), authenticator.getAaacCookieHeader());
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (!TextUtils.isEmpty(credentials.getAuthToken())) {
                connection.setRequestProperty("Authorization", authorization(authenticator, credentials.getAuthToken()));
            }
            // With no domain the body is empty; a domain "my dom" is sent URL-encoded as
            // domain=my+dom.
            String body = TextUtils.isEmpty(credentials.getAuthDomain()) ? "" : "domain=" + URLEncoder.encode(credentials.getAuthDomain(), "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Cookies are kept whatever the status, so even a failed login keeps any cookie the
            // gateway set.
            authenticator.storeCookies(connection.getHeaderFields().get("Set-Cookie"));
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The challenge is kept so that GatewayUtils can fetch a token for it and retry.
                authenticator.setAuthToken(connection.getHeaderField("WWW-Authenticate"));
                return AuthResult2.ERROR_AUTHORIZATION_REQUIRED;
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return AuthResult2.ERROR_GATEWAY_NOT_CONFIGURED;
            }
            log.info("gateway login answered " + status);
            // Since redirects are not followed, a 3xx counts as success; 400 and above give a
            // generic error.
            return status < 400 ? AuthResult2.SUCCESS : AuthResult2.ERROR_GENERIC;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public AuthResult2 checkSessionCookie(GatewayAuthenticator authenticator) {
        // Sends no request; the result depends only on the NSC_AAAC cookie stored by earlier
        // steps.
        return TextUtils.isEmpty(authenticator.getCookie("NSC_AAAC")) ? AuthResult2.ERROR_RESPONSE_MISSING_SESSION_COOKIE : AuthResult2.SUCCESS;
    }

    @Override
    public AuthResult2 loadGatewayConfig(GatewayAuthenticator authenticator) throws IOException {
        HttpURLConnection connection = open(gatewayUrl(credentials.getGateway(), CONFIG_PATH), authenticator.getAaacCookieHeader());
        try {
            int status = connection.getResponseCode();
            // A refused cookie (401 or 403) is reported the same way as a missing one.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                return AuthResult2.ERROR_RESPONSE_MISSING_SESSION_COOKIE;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                log.error("gateway config answered " + status);
                return AuthResult2.ERROR_GENERIC;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 and parsed by MvpnConfiguration, whose JSONException is
            // caught below.
            authenticator.setTunnelConfiguration(new MvpnConfiguration(body.toString("UTF-8")));
            return AuthResult2.SUCCESS;
        } catch (JSONException e) {
            log.error("gateway config is no JSON: " + e.getMessage());
            return AuthResult2.ERROR_GENERIC;
        } finally {
            connection.disconnect();
        }
    }
}
