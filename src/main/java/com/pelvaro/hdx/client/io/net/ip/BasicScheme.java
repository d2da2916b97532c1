/*
 * Supplies the Basic scheme: it keeps a username and password, returns them joined as one
 * "username:password" string, reports that credentials must be sent to the host, and holds no
 * per-connection state.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.client.io.net.ip.Credentials;

import java.util.Map;

class BasicScheme extends AuthScheme2 {
    private String username;
    private String password;
    private String realm;

    @Override
    public boolean isCredentialRequired() {
        return true;
    }

    @Override
    public boolean isConnectionOriented() {
        return false;
    }

    @Override
    public void setCredentials(String pool, Credentials creds) {
        applyCredentials(creds);
    }

    private void applyCredentials(Credentials creds) {
        username = creds.username;
        password = creds.password;
    }

    @Override
    public String getCredentials() {
        // Before setCredentials has run, both fields are null and this returns "null:null".
        return username + ":" + password;
    }

    @Override
    public void parseChallenge(Map challenge) {
        realm = (String) challenge.get("realm");
    }
}
