package sso;

import selvevio.SelveVioConfig;

/**
 * The state of one Azure AD single sign-on (SelveVio) login from the store's web page: the login
 * view it used and the proof key the session's token is bound to.
 */
public final class AadSsoState {
    public static final AadSsoState instance = new AadSsoState();

    private String loginMode = "";

    private AadSsoState() {
    }

    /**
     * Whether the store's page may run the AAD login (performAuthorizationV2 and the access token
     * request): the tree holds one SSO switch, SelveVioConfig's, for all stores.
     */
    public static boolean isAadV1(String storeIdOrUrl) {
        return SelveVioConfig.instance.isSsoEnabled();
    }

    /** No second AAD flow is configured apart from isAadV1's. */
    public static boolean isAadV2(String storeUrl) {
        return false;
    }

    /** Ends the login: the recorded login view is forgotten; the proof key stays for the session. */
    public static void clearState() {
        instance.recordEvent("");
    }

    public synchronized void recordEvent(String loginEvent) {
        loginMode = loginEvent == null ? "" : loginEvent;
    }

    public synchronized String currentLoginMode() {
        return loginMode;
    }

    /** Keeps the JWK that SelveVio's token factory reads back for the token's cnf. */
    public void storeKeyJson(String jwk) {
        SelveVioConfig.instance.setResourceValue(jwk);
    }
}
