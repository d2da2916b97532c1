package com.pelvaro.sdk.appcore.auth;

import com.pelvaro.sdk.appcore.gateway.GatewayAuthenticator;
import com.pelvaro.sdk.appcore.vpn.AuthResult2;

import java.io.IOException;

/**
 * The steps of one gateway logon, run in this order by GatewayAuthenticator; each step keeps what
 * it learns (cookies, password count, tunnel configuration) in the authenticator.
 */
public interface AuthHandler {
    AuthResult2 markAuthenticated(GatewayAuthenticator authenticator) throws IOException;

    AuthResult2 login(GatewayAuthenticator authenticator) throws IOException;

    AuthResult2 checkSessionCookie(GatewayAuthenticator authenticator) throws IOException;

    AuthResult2 loadGatewayConfig(GatewayAuthenticator authenticator) throws IOException;
}
