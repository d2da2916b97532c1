package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.common.uihdx.util.PlatformUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Two notions are distinguished:
// "creds are required to be sent to the host", i.e. Basic
// "no creds need to be sent to the host", i.e. NTLM.
// Only the Basic and NTLM schemes are supported.

public abstract class AuthScheme2 {
    /**
     * Cache of scheme instances per pool, then per scheme name; also stores null for unknown
     * names. Not synchronized.
     */
    private static HashMap schemeCache = new HashMap();

    private static AuthScheme2 cachedScheme(String schemeName,
                                            String pool) {
        AuthScheme2 scheme;

        HashMap schemes = (HashMap) schemeCache.get(pool);
        if (schemes != null) {
            scheme = (AuthScheme2) schemes.get(schemeName);
            if (scheme != null)
                return scheme;
        }

        // Only "Basic" and "NTLM" build an instance; any other name, including null, caches and
        // returns null.
        if (schemeName != null && schemeName.equals("Basic"))
            scheme = new BasicScheme();
        else if (schemeName != null && schemeName.equals("NTLM"))
            scheme = new NtlmScheme();
        else
            scheme = null;
        if (schemes == null) {
            schemes = new HashMap();
            schemeCache.put(pool, schemes);
        }
        schemes.put(schemeName, scheme);
        if (scheme != null)
            scheme.name = schemeName;

        return scheme;
    }

    private String name;

    AuthScheme2() {
        super();
    }

    public abstract boolean isCredentialRequired();

    public abstract boolean isConnectionOriented();

    public abstract void setCredentials(String pool, Credentials credentials);

    public abstract void parseChallenge(Map challenges);

    public abstract String getCredentials();

    public final String getName() {
        return name;
    }

    /**
     * NTLM takes priority when offered, supported and enabled; otherwise Basic; otherwise null.
     */
    public static AuthScheme2 select(Set schemes, String pool, boolean enableNTLM) {
        // currently the client supports multiple auth schemes: Basic and NTLM
        if (schemes.contains("NTLM") &&
                NtlmScheme.isSupported() &&
                PlatformUtils.isFeatureAvailable(enableNTLM)) {
            return cachedScheme("NTLM", pool);
        } else if (schemes.contains("Basic")) {
            return cachedScheme("Basic", pool);
        } else {
            return null;
        }
    }
}
