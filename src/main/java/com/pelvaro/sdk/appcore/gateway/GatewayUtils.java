/*
 * Static entry points that build a GatewayAuthenticator, run one authentication and turn the
 * AuthResult2 into MamSdkResults. On success the results carry the NSC_AAAC header, the auth token
 * and the tunnel configuration. On failure they carry only a MamSdkException with the mapped
 * message. The challenge flow asks AuthSDK for a token when the gateway demands authorization,
 * then retries once.
 */
package com.pelvaro.sdk.appcore.gateway;

import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.vpn.AuthResult2;
import com.pelvaro.sdk.appcore.vpn.GatewayCredentials;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.logging.api.Logger;

import java.net.URL;

public class GatewayUtils {
    private static final Logger log = Logger.getLogger("GatewayUtils");
    static MamSdkResults authenticate(GatewayAuthenticator authenticator, GatewayCredentials credentials) {
        return toMamSdkResults(authenticator, authenticator.authenticate(credentials));
    }

    static MamSdkResults authenticateWithChallenge(GatewayAuthenticator authenticator, GatewayCredentials credentials, final String storeUrl) {
        AuthResult2 result = authenticator.authenticate(credentials);
        // The gateway URL and the auth token from the first attempt (passed as the challenge
        // header) go to fetchAuthToken. A non-null token replaces the credential for one retry on
        // the same authenticator, which keeps its earlier cookies. A null token leaves the
        // original error.
        if (result == AuthResult2.ERROR_AUTHORIZATION_REQUIRED) {
            final String token = fetchAuthToken(authenticator.getGatewayUrl(), storeUrl, authenticator.getAuthToken());
            if (token != null) {
                credentials = new GatewayCredentials(credentials.getGateway(), credentials.getAuthDomain(), token);
                result = authenticator.authenticate(credentials);
            }
        }
        return toMamSdkResults(authenticator, result);
    }

    private static MamSdkResults toMamSdkResults(GatewayAuthenticator authenticator, AuthResult2 result) {
        // A null result counts as a generic error, so callers always get either the success fields
        // or an exception.
        if (result == null) {
            result = AuthResult2.ERROR_GENERIC;
        }
        MamSdkResults mamSdkResults = new MamSdkResults();
        if (result == AuthResult2.SUCCESS) {
            mamSdkResults.aaacCookie = authenticator.getAaacCookieHeader();
            mamSdkResults.gatewayAuthToken = authenticator.getAuthToken();
            mamSdkResults.mvpnConfiguration = authenticator.getTunnelConfiguration();
        } else {
            mamSdkResults.mamSdkException = new MamSdkException(AuthResult2.toErrorMessage(result));
        }
        return mamSdkResults;
    }

    public static MamSdkResults authenticateOauth(final String gateway, final String token) {
        GatewayAuthenticator authenticator = new GatewayAuthenticator();
        // Passwordless mode makes executeStrategy skip markAuthenticated and mark OAuth as
        // required. The token goes in as the credential, with a null auth domain.
        authenticator.setPasswordless(true);
        return authenticate(authenticator, new GatewayCredentials(gateway, null, token));
    }

    public static MamSdkResults authenticateWithAuthHeader(final String gateway, final String authDomain, final String storeUrl, final String authToken) {
        return authenticateWithChallenge(new GatewayAuthenticator(), new GatewayCredentials(gateway, authDomain, authToken), storeUrl);
    }

    /**
     * Blocks on AuthSDK.getTokenSync with a GET request and an empty user ID. It returns null,
     * after logging, when there is no result, no token or an AuthenticationException.
     */
    public static String fetchAuthToken(URL gatewayUrl, String storeUrl, String authChallengeHeader) {
        AuthRequest authRequest = AuthRequest.builder()
                .storeURLString(storeUrl)
                .endpointURL(gatewayUrl)
                .requestType(AuthRequest.RequestType.GET)
                .authChallengeHeaderString(authChallengeHeader)
                .userID("")
                .build();
        try {
            AuthResult authObject = AuthSDK.getTokenSync(authRequest);
            if (authObject != null && authObject.getToken() != null) {
                return authObject.getToken().toString();
            } else {
                log.warning("Failed to get response from auth attempt");
            }
        } catch (AuthenticationException authException) {
            log.warning("AuthException thrown", authException);
        }
        return null;
    }

    /**
     * Cookie-only flow: the credentials carry just the gateway, and the cookie becomes NSC_AAAC
     * before the session check and config load.
     */
    public static MamSdkResults authenticateFromFqdn(final String gateway, final String cookie) {
        GatewayAuthenticator authenticator = new GatewayAuthenticator();
        return toMamSdkResults(authenticator, authenticator.authenticateWithCookie(new GatewayCredentials(gateway), cookie));
    }
}
