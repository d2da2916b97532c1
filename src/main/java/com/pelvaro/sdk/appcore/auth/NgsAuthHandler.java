/*
 * Reuses the whole base logon and changes only the Authorization value.
 */
package com.pelvaro.sdk.appcore.auth;

import com.pelvaro.sdk.appcore.gateway.GatewayAuthenticator;
import com.pelvaro.sdk.appcore.vpn.GatewayCredentials;

/** The gateway service (NGS) logon: the token answers its CitrixAuth challenge. */
public class NgsAuthHandler extends AuthHttpHandler {
    private static final String SCHEME = "CitrixAuth ";

    public NgsAuthHandler(GatewayCredentials credentials) {
        super(credentials);
    }

    @Override
    protected String authorization(GatewayAuthenticator authenticator, String token) {
        // Adds the prefix once: "abc" becomes "CitrixAuth abc", and a token that already starts
        // with it is sent unchanged.
        return token.startsWith(SCHEME) ? token : SCHEME + token;
    }
}
