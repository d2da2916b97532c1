package com.pelvaro.hdx.client.io.net.ip;

/**
 * A user name and password for a proxy, cached per target by the authenticating proxies.
 */
public class Credentials {
    public final String username;
    public final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * True when both the user name and the password are non-empty.
     */
    public boolean isComplete() {
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }
}
