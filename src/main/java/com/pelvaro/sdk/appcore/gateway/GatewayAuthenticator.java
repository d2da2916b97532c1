/*
 * Authenticates to a gateway and keeps the state of one attempt for the auth handlers and for
 * callers to read back. authenticate picks a handler from the gateway type and runs
 * executeStrategy. That calls markAuthenticated, login, checkSessionCookie and loadGatewayConfig
 * in order, stopping at the first result that is not SUCCESS. authenticateWithCookie seeds the
 * NSC_AAAC cookie and runs only the last two steps. Handlers are passed this object, so the public
 * setters and storeCookies are where they can record cookies, the token, the gateway URL and the
 * tunnel configuration. Apart from cookieLogin, nothing is reset between calls.
 */
package com.pelvaro.sdk.appcore.gateway;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.auth.AuthHandler;
import com.pelvaro.sdk.appcore.auth.AuthHttpHandler;
import com.pelvaro.sdk.appcore.auth.GatewayType2;
import com.pelvaro.sdk.appcore.auth.NgsAuthHandler;
import com.pelvaro.sdk.appcore.vpn.AuthResult2;
import com.pelvaro.sdk.appcore.vpn.GatewayCredentials;
import com.pelvaro.sdk.appcore.vpn.MvpnConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gateway authentication helper class
 * <p>
 * Authenticates to the gateway with the given credentials and keeps the cookies,
 * password count and tunnel configuration obtained on the way.
 */
public class GatewayAuthenticator {

    /**
     * True when the session cookie was supplied up front, which makes executeStrategy skip the
     * handler's login step; authenticate clears it and authenticateWithCookie sets it.
     */
    private boolean cookieLogin;
    /**
     * Cookie values keyed by name. A later cookie with the same name overwrites the earlier value.
     */
    private Map<String, String> cookies = new HashMap<>();

    private boolean oauthRequired;

    private static final Logger log = Logger.getLogger("Gateway-Authenticator");

    private MvpnConfiguration tunnelConfiguration;

    /**
     * -2 means the count is unknown or invalid. parsePasswordCount may replace it with -1, 0 or 2,
     * and the passwordless path sets -1.
     */
    private int passwordCount = -2;
    private boolean passwordless = false;
    private String authToken;
    private URL gatewayUrl;

    /**
     * In passwordless mode markAuthenticated is skipped and the result stays SUCCESS, so the flow
     * goes straight to login. OAuth is then marked required and the password count is -1.
     */
    AuthResult2 executeStrategy(AuthHandler authHandler) {
        AuthResult2 result = AuthResult2.SUCCESS;
        try {
            if (passwordless) {
                oauthRequired = true;
                passwordCount = -1;
            } else {
                result = authHandler.markAuthenticated(this);
            }
            if (result == AuthResult2.SUCCESS) {
                // A cookie login already holds the session cookie
                if (!cookieLogin) {
                    result = authHandler.login(this);
                }
                if (result == AuthResult2.SUCCESS) {
                    // Assigning inside the condition keeps the failing session-check result, so
                    // the caller sees which step failed rather than a later one.
                    if ((result = authHandler.checkSessionCookie(this)) == AuthResult2.SUCCESS) {
                        result = authHandler.loadGatewayConfig(this);
                    }
                }
            }
        } catch (IOException ex) {
            // IOException becomes ERROR_GATEWAY_UNREACHABLE and every other Exception becomes
            // ERROR_GENERIC, so no Exception leaves this method.
            result = AuthResult2.ERROR_GATEWAY_UNREACHABLE;
        } catch (Exception ex) {
            log.critical("failed to authenticate to gateway: ", ex);
            result = AuthResult2.ERROR_GENERIC;
        }
        return result;
    }

    public String getAuthToken() {
        return authToken;
    }

    public URL getGatewayUrl() {
        return gatewayUrl;
    }

    /**
     * Runs only the session check and config load, for a session that already exists (the cookie
     * login). The exceptions map the same way as in executeStrategy.
     */
    AuthResult2 loadVpnConfig(AuthHttpHandler authHttpHandler) {
        AuthResult2 result;
        try {
            if ((result = authHttpHandler.checkSessionCookie(this)) == AuthResult2.SUCCESS) {
                result = authHttpHandler.loadGatewayConfig(this);
            }
        } catch (IOException ex) {
            log.critical("IOException when getting vpn config.", ex);
            result = AuthResult2.ERROR_GATEWAY_UNREACHABLE;
        } catch (Exception ex) {
            log.critical("failed to authenticate to gateway: ", ex);
            result = AuthResult2.ERROR_GENERIC;
        }
        return result;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setOauthRequired(String flag) {
        log.debug1("oauth token required: " + flag);
        // Only "true" in any letter case, ignoring surrounding whitespace, sets the flag. For
        // example " TRUE " gives true, while null, "" and "yes" give false.
        this.oauthRequired = !TextUtils.isEmpty(flag) && (flag.trim()).equalsIgnoreCase("true");
    }

    /**
     * Checks run in order: null credentials, then an empty gateway, then the gateway type. Each
     * failure returns its own error without touching the network.
     */
    public AuthResult2 authenticate(GatewayCredentials credentials) {
        cookieLogin = false;
        AuthResult2 result;
        if (credentials == null) {
            result = AuthResult2.ERROR_NULL_ARGS;
        } else {
            String gateway = credentials.getGateway();
            if (TextUtils.isEmpty(gateway)) {
                result = AuthResult2.ERROR_MISSING_GATEWAY_FQDN;
            } else {
                try {
                    // Resolving the type may throw IOException, which maps to
                    // ERROR_GATEWAY_UNREACHABLE. A type not handled below falls to ERROR_GENERIC.
                    GatewayType2.Type gwType = GatewayType2.fromHost(gateway);
                    switch (gwType) {
                        case NSG: {
                            log.info("Gateway is NSG");
                            result = executeStrategy(new AuthHttpHandler(credentials));
                            break;
                        }
                        case NGS: {
                            log.info("Gateway is NGS");
                            result = executeStrategy(new NgsAuthHandler(credentials));
                            break;
                        }
                        case NOT_CONFIGURED: {
                            log.error("Gateway is not configured");
                            result = AuthResult2.ERROR_GATEWAY_NOT_CONFIGURED;
                            break;
                        }
                        default:
                            result = AuthResult2.ERROR_GENERIC;
                    }
                } catch (IOException ex) {
                    log.critical("failed to connect to gateway: " + gateway, ex);
                    result = AuthResult2.ERROR_GATEWAY_UNREACHABLE;
                }
            }
        }
        return result;
    }

    public void setCookieLogin(boolean cookieLogin) {
        this.cookieLogin = cookieLogin;
    }

    /**
     * Always uses the AuthHttpHandler, whatever the gateway type. An empty or null cookie is still
     * stored and the config load is still attempted.
     */
    public AuthResult2 authenticateWithCookie(GatewayCredentials credentials, String cookie) {
        AuthResult2 result;
        if (credentials == null) {
            result = AuthResult2.ERROR_NULL_ARGS;
        } else if (TextUtils.isEmpty(credentials.getGateway())) {
            result = AuthResult2.ERROR_MISSING_GATEWAY_FQDN;
        } else {
            // Stored under the same key that getAaacCookieHeader reads.
            cookies.put("NSC_AAAC", cookie);
            cookieLogin = true;
            result = loadVpnConfig(new AuthHttpHandler(credentials));
        }
        return result;
    }

    public String getAaacCookieHeader() {
        String s = cookies.get("NSC_AAAC");
        // For example, the value "abc" gives "NSC_AAAC=abc"; a missing or empty value gives "".
        return TextUtils.isEmpty(s) ? "" : "NSC_AAAC=" + s;
    }

    public String getCookie(String name) {
        return cookies.get(name);
    }

    public void setTunnelConfiguration(MvpnConfiguration mvpnConfiguration) {
        this.tunnelConfiguration = mvpnConfiguration;
    }

    public void setGatewayUrl(URL url) {
        this.gatewayUrl = url;
    }

    /**
     * Each string is parsed as a Set-Cookie header value and may hold several cookies.
     * HttpCookie.parse throws IllegalArgumentException on a malformed string, and it is not caught
     * here.
     */
    public void storeCookies(List<String> cookies) {
        if (cookies != null) {
            for (String str : cookies) {
                List<HttpCookie> cookieList = HttpCookie.parse(str);
                if (cookieList != null) {
                    for (HttpCookie cookie : cookieList) {
                        // An expired cookie is skipped and does not remove an entry already stored
                        // under that name.
                        if (!cookie.hasExpired()) {
                            this.cookies.put(cookie.getName(), cookie.getValue());
                        }
                    }
                }
            }
        }
    }

    public void setPasswordless(boolean passwordless) {
        this.passwordless = passwordless;
    }

    public MvpnConfiguration getTunnelConfiguration() {
        return tunnelConfiguration;
    }

    public int getPasswordCount() {
        return passwordCount;
    }


    public boolean isPasswordless() {
        return passwordless;
    }

    public boolean isOauthRequired() {
        return oauthRequired;
    }

    /**
     * Parses the "pwcount" cookie to get the password count
     * Note: valid values for password count are -1, 0 and 2
     */
    public void parsePasswordCount() {
        String str = cookies.get("pwcount");
        // Reset first, so a missing or bad cookie leaves -2 rather than an earlier count. For
        // example " 2 " gives 2, "1" is logged and leaves -2, and "x" raises NumberFormatException
        // and leaves -2.
        passwordCount = -2;
        if (str != null) {
            str = str.trim();
            try {
                int pwcount = Integer.parseInt(str);
                if (pwcount == -1 || pwcount == 0 || pwcount == 2) {
                    passwordCount = pwcount;
                } else {
                    log.error("invalid password count value: " + str);
                }
            } catch (NumberFormatException ex) {
                log.error("invalid password format: " + str);
            }
        }
    }
}
