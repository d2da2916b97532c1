/*
 * Builds one SSL connection's settings from an ICA profile. Nearly every value is read first under
 * its bare key, then under the "user"/"WFClient" scoped key, and then falls back to a built-in
 * default. The proxy host may carry its own ":port" suffix, which takes precedence over the port
 * keys. The protocol version comes from the receiver configuration unless that reports 0, and only
 * then from the profile. The final host/port is held in a static field, so it is shared by every
 * instance rather than stored per connection.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.icaprofile.ICAProfile;
import com.pelvaro.client.icaprofile.ReadableICAProfile;

import java.io.File;

public class SSLConfig {

    /**
     * Codes stored in cipherSuite: "Com" maps to 1 and "Gov" to 2, matched case-insensitively;
     * anything else, including an empty string, maps to 0.
     */
    public static final int ALL_CIPHER_SUITES = 0;
    public static final int COM_CIPHER_SUITES = 1;
    public static final int GOV_CIPHER_SUITES = 2;

    /**
     * When neither the receiver configuration nor the profile gives a value, protocolVersion
     * defaults to PROTOCOL_TLS (2).
     */
    public static final int PROTOCOL_DETECT = 3;
    public static final int PROTOCOL_SSL = 1;
    public static final int PROTOCOL_TLS = 2;

    /**
     * These names are matched case-insensitively in the constructor and become crlPolicy codes 0
     * to 3 in declaration order.
     */
    public static final String REVOCATION_POLICY_NO_CHECK = "NoCheck";
    public static final String REVOCATION_POLICY_NO_NETWORK_ACCESS = "CheckWithNoNetworkAccess";
    public static final String REVOCATION_POLICY_FULL_CHECK = "FullAccessCheck";
    public static final String REVOCATION_POLICY_MUST_CHECK = "FullAccessCheckAndCRLRequired";

    private boolean enabled = false;
    private String proxyHost;
    private int proxyPort;
    private String commonName;
    private final int cipherSuite;
    private final int crlPolicy;
    private final int protocolVersion;
    private final boolean strictCertificateValidation;

    /**
     * Because this field is static, setFinalHostPort on any instance changes what getFinalHostPort
     * returns on all of them.
     */
    private static HostPort hostPort = null;

    private static final String windowsDefaultDirectory = "Citrix";
    private static final String unixDefaultDirectory = ".citrix";
    private static final String crlCacheDirectory = "crl";

    SSLConfig(ReadableICAProfile profile) {
        // This sentinel shows that SSLProxyPortNumber is missing under the bare key, so the scoped
        // key is tried next.
        final int DEFAULT_RETURN_VALUE = -1;

        // A null tristate means the key is unset, which moves the lookup on to the scoped key and
        // finally to false.
        Boolean isEnabled = ReadableICAProfile.Property.getTristate(profile, "SSLEnable");
        if (isEnabled == null)
            isEnabled = ReadableICAProfile.Property.getTristate(profile,
                    ReadableICAProfile.Property.key("user", "WFClient", "SSLEnable"));
        enabled = (isEnabled == null) ? false : isEnabled.booleanValue();

        proxyHost = profile.getProperty("SSLProxyHost");
        if (proxyHost == null)
            proxyHost = ReadableICAProfile.Property.getString(profile, ReadableICAProfile.Property.key("user",
                    "WFClient", "SSLProxyHost"), "*");
        // An empty host is normalised to "*", the marker that defaultProxyHost tests for.
        if ("".equals(proxyHost))
            proxyHost = "*";
        // The string is split at the last colon, so "gw:8443" gives host "gw" and port 8443. A
        // non-numeric suffix makes parseInt throw NumberFormatException out of the constructor.
        int colonPos = proxyHost.lastIndexOf(':');
        if (colonPos != -1) {
            proxyPort = Integer.parseInt(proxyHost.substring(colonPos + 1));
            proxyHost = proxyHost.substring(0, colonPos);
        } else {
            // The port is read in radix 10 from the bare key, then from the scoped key, and is 443
            // if neither is set.
            proxyPort = ReadableICAProfile.Property.getInt(profile, "SSLProxyPortNumber", 10, DEFAULT_RETURN_VALUE);
            if (proxyPort == DEFAULT_RETURN_VALUE)
                proxyPort = ReadableICAProfile.Property.getInt(profile, ReadableICAProfile.Property.key("user",
                        "WFClient", "SSLProxyPortNumber"), 10, 443);
        }

        String suite = profile.getProperty("SSLCiphers");
        if (suite == null)
            suite = ReadableICAProfile.Property.getString(profile, ReadableICAProfile.Property.key("user", "WFClient",
                    "SSLCiphers"), "");

        String crlPolicyToUse = profile.getProperty("SSLCertificateRevocationCheckPolicy");
        if (crlPolicyToUse == null) {
            crlPolicyToUse = ReadableICAProfile.Property.getString(profile, ReadableICAProfile.Property.key("user",
                    "WFClient", "SSLCertificateRevocationCheckPolicy"), REVOCATION_POLICY_NO_NETWORK_ACCESS);
        }

        // For example, "nocheck" gives 0 and "FullAccessCheck" gives 2. An unrecognised name gives
        // 1, the same as the default policy.
        if (crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_NO_CHECK))
            crlPolicy = 0;
        else if (crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_NO_NETWORK_ACCESS))
            crlPolicy = 1;
        else if (crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_FULL_CHECK))
            crlPolicy = 2;
        else if (crlPolicyToUse.equalsIgnoreCase(REVOCATION_POLICY_MUST_CHECK))
            crlPolicy = 3;
        else {
            // fall-back to default if CRL policy is invalid
            crlPolicy = 1;
        }

        if ("Com".equalsIgnoreCase(suite))
            cipherSuite = COM_CIPHER_SUITES;
        else if ("Gov".equalsIgnoreCase(suite))
            cipherSuite = GOV_CIPHER_SUITES;
        else
            cipherSuite = ALL_CIPHER_SUITES;

        // A nonzero value from the receiver configuration overrides the profile entirely.
        int configFileProtocolVersion = ReceiverConfigManager.getConfig().getSslSdkProtocolNumber();
        if (configFileProtocolVersion == 0) {
            configFileProtocolVersion = ReadableICAProfile.Property.getInt(profile, ICAProfile.Sslsdktlsv, 10, PROTOCOL_TLS);
        }
        protocolVersion = configFileProtocolVersion;
        strictCertificateValidation = ReadableICAProfile.Property.getBoolean(profile,
                ICAProfile.StrictCertificateValidation, false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the "crl" subdirectory under a platform-specific folder in the user's home, creating
     * either level if it is missing. Returns null if the home directory does not exist or a mkdir
     * fails, for example because a plain file already has that name.
     */
    private File getCRLCacheDirectory() {
        String homedir = System.getProperty("user.home");
        String dirname;

        // A '/' separator selects the dot-prefixed, hidden folder name used on Unix-like systems.
        if ('/' == File.separatorChar) {
            // use simple dot notation on Unix-like systems
            dirname = unixDefaultDirectory;
        } else {
            dirname = windowsDefaultDirectory;
        }

        if (new File(homedir).exists()) {
            File directory = new File(homedir, dirname);
            // Because && binds tighter than ||, an existing directory is used as is, and mkdir is
            // tried only when it is absent.
            if (directory.exists() && directory.isDirectory() || directory.mkdir()) {
                File file = new File(directory, crlCacheDirectory);
                if (file.exists() && file.isDirectory() || file.mkdir())
                    return file;
            }
        }
        return null;
    }

    public boolean defaultProxyHost() {
        return "*".equals(proxyHost);
    }

    public HostPort getFinalHostPort() {
        return hostPort;
    }

    public void setFinalHostPort(HostPort hPort) {
        hostPort = hPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * A null address resets the host to the "*" default marker.
     */
    public void setProxyHost(String address) {
        if (address != null)
            proxyHost = address;
        else
            proxyHost = "*";
    }

    public void setProxyPort(int port) {
        proxyPort = port;
    }

    /**
     * The supplied name is recorded only when no explicit proxy host is set; otherwise the proxy
     * host itself becomes the common name.
     */
    public void conditionalSetCommonName(String name) {
        commonName = defaultProxyHost() ? name : proxyHost;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        // With host "gw", common name "srv" and port 443 this gives "SSLConfig gw(srv)/443".
        // Without a common name it gives "SSLConfig gw/443".
        return "SSLConfig " + (enabled ? (commonName == null ? proxyHost : proxyHost + "(" + commonName + ")") + "/" + proxyPort : "disabled");
    }

    public boolean getServerCertificateValidation() {
        return strictCertificateValidation;
    }

}
