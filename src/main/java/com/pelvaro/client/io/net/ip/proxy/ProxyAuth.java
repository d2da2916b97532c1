/*
 * Adds credential handling to a proxy: a subclass-supplied table caches credentials under the
 * proxy's host:port string, and a prompt counter limits how often the user is asked.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HostPort;

import java.util.Hashtable;

public abstract class ProxyAuth extends Proxy {

    /**
     * @return Cache of credentials, keyed by proxy host and port.
     */
    protected abstract Hashtable getCredentialsHash();

    // Proxy Details
    protected final Authenticator auth;
    protected final String username;
    protected final String password;
    /**
     * Counts credential prompts shown by this instance; HTTPProxy uses it to choose between
     * confirming first and giving up.
     */
    private int displayCount = 0;

    protected void incrementDisplayCount() {
        displayCount++;
    }

    protected void setDisplayCount(int count) {
        displayCount = count;
    }
    
    protected int getDisplayCount() {
    	return displayCount;
    }

    /**
     * Number of allowed attempts to connect
     */
    private final static int MAX_COUNT = 3;


    /**
     * Returns true once three prompts have been shown.
     */
    protected boolean hasCountExceeded() {
    	return getDisplayCount() >= MAX_COUNT;
    }

    /**
     * @return User credentials for the proxy.
     */
    protected Credentials getCredentials() {
        Hashtable proxyDetails = getCredentialsHash();

        // The key is the proxy's host:port string, the same key used by replaceCredentials and
        // clearCredentials.
        String key = proxyHostPort.toString();

        Credentials cred = (Credentials) proxyDetails.get(key);

        return cred;
    }

    /**
     * Update cached credentials.
     */
    protected void replaceCredentials(Credentials cred) {
        getCredentialsHash().put(proxyHostPort.toString(), cred);
    }

    protected void clearCredentials() {
        getCredentialsHash().remove(proxyHostPort.toString());
    }

    protected ProxyAuth(HostPort hostPort, Authenticator auth, String username, String password) {
        super(hostPort);
        this.auth = auth;
        // Null username or password becomes an empty string, so callers never receive null.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }
}
