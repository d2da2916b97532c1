package com.pelvaro.client.io.net.ip;

/**
 * A user name and password for a proxy's authentication, as the handlers and the proxy's credential
 * cache hold them.
 */
public class Credentials {
    public final String username;
    public final String password;
    private boolean verified;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Set once the proxy accepted these credentials.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * True when both the user name and the password are non-empty.
     */
    public boolean isComplete() {
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }
}
