/*
 * Turns an ICA profile into the connection settings used to open a session: the proxy type and its
 * host, port and credentials, the hosts that skip the proxy, the SSL settings, and the
 * session-reliability (CGP) settings. The constructor does all the reading once, and the object is
 * then only read through its getters. Almost every setting is looked up first under its plain name
 * and then under the same name in the user WFClient section. The proxy type is found first, and
 * that type decides which proxy fields are filled; fields for other proxy types stay null.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.icaprofile.ReadableICAProfile.Property;

public final class ConnectionConfig
{
    /*
     * Proxy types
     */
    public static final int PROXYTYPE_NONE = 0;
    /** Tells the ConnectionConfig to detect the version of SOCKS */
    public static final int PROXYTYPE_SOCKS_DETECT = 1;
    /**
     * Types 1 to 3 are the SOCKS types that the old-style constants turn into once their top bit
     * is cleared in readProxySettings.
     */
    public static final int PROXYTYPE_SOCKS_V4 = 2;
    public static final int PROXYTYPE_SOCKS_V5 = 3;
    public static final int PROXYTYPE_HTTP = 4;
    public static final int PROXYTYPE_SCRIPT = 5;
    public static final int PROXYTYPE_AUTODETECT_SUN = 6;
    private static final int PROXYTYPE_AUTODETECT = 7;
    public static final int PROXYTYPE_AUTODEVICE = 8;

    /*
     * Old-style SOCKS proxy types: the SOCKS proxy type with the
     * old-style SOCKS flag bit set.
     */
    private static final int PROXYTYPE_SOCKS_DETECT__OLD = -0x7FFFFFFF;
    private static final int PROXYTYPE_SOCKS_V4__OLD = -0x7FFFFFFE;
    private static final int PROXYTYPE_SOCKS_V5__OLD = -0x7FFFFFFD;

    private static final int PROXYTYPE_EXTRAFLAG_OLDSTYLESOCKS = 0x80000000;

    /**
     * Returned by Property.getInt when the key is missing, so a missing value can be told apart
     * from a real port or SOCKS version before the user section is tried.
     */
    private static final int DEFAULT_RETURN_PORT = -1;
    private static final int DEFAULT_RETURN_VERSION = -2;

    /**
     * Always holds a type with the old-style bit cleared, so callers only ever see the values 0 to
     * 8.
     */
    private final int proxyType;

    private String proxyUsername;
    private String proxyPassword;
    private HostPort proxyHostPort;
    private String proxyScriptURL;
    private BypassProxyHosts proxyExceptions = null;
    private final SSLConfig sslConfig;

    private HostPort cgpHostPort;
    private int cgpTimeToLive;
    private boolean cgpSecurityTicketEnabled;
    private boolean cgpEnabled;

    private boolean proxyDebug = false;

    private boolean enableNTLMonWindows98 = false;

    private boolean proxyUseFQDN = false;

    public ConnectionConfig(ReadableICAProfile profile)
    {
        // Each flag is true if either the plain key or the user WFClient key is true. The debug
        // flag is read first because getProxyType and the read methods print their values only
        // when it is set.
        proxyDebug = Property.getBoolean(profile, "ProxyDebug", false) ||
                Property.getBoolean(profile, Property.key("user", "WFClient", "ProxyDebug"), false);

        enableNTLMonWindows98 = Property.getBoolean(profile, "EnableNTLMonWindows98", false) ||
                Property.getBoolean(profile, Property.key("user", "WFClient", "EnableNTLMonWindows98"), false);

        proxyUseFQDN = Property.getBoolean(profile, "ProxyUseFQDN", false) ||
                Property.getBoolean(profile, Property.key("user", "WFClient", "ProxyUseFQDN"), false);

        // Passes the flag to ProxyDebug, which FindProxy later checks through
        // ProxyDebug.doProxyDebug().
        ProxyDebug.setProxyDebug(proxyDebug);

        // Must run after proxyDebug is set, and it fills the proxy host, credentials, script URL
        // and bypass list as side effects.
        this.proxyType = this.readProxySettings(profile);


        this.sslConfig = new SSLConfig(profile);
        this.readCGPSettings(profile);
    }

    public int getProxyType()
    {
        return this.proxyType;
    }

    public HostPort getProxyHostPort()
    {
        return this.proxyHostPort;
    }

    public HostPort getCgpHostPort()
    {
        return this.cgpHostPort;
    }

    public void setCgpHostPort(HostPort cgpHostPort)
    {
        this.cgpHostPort = cgpHostPort;
    }

    public boolean isCgpSecurityTicketEnabled()
    {
        return this.cgpSecurityTicketEnabled;
    }

    public int getCgpTTL()
    {
        return this.cgpTimeToLive;
    }

    public boolean isCGPEnabled()
    {
        return this.cgpEnabled;
    }

    public String getProxyUsername()
    {
        return proxyUsername;
    }

    public String getProxyPassword()
    {
        return proxyPassword;
    }

    public String getProxyScriptURL()
    {
        return proxyScriptURL;
    }

    public BypassProxyHosts getExceptions()
    {
        return proxyExceptions;
    }

    public SSLConfig getSSLConfig()
    {
        return sslConfig;
    }

    public boolean isSSLEnabled()
    {
        return this.sslConfig.isEnabled();
    }

    public boolean enableNTLMonWindows98()
    {
        return enableNTLMonWindows98;
    }

    public boolean shouldProxyUseFQDN()
    {
        return proxyUseFQDN;
    }

    /**
     * Read the proxy settings from the supplied profile.
     *
     * @param profile the profile to read from
     * @return the resulting proxy type
     */
    private int readProxySettings(ReadableICAProfile profile)
    {
        // The value may still carry the old-style SOCKS bit here. The switch clears that bit,
        // loads the fields for the type, and maps "Auto" to PROXYTYPE_AUTODEVICE. Types with no
        // case, such as PROXYTYPE_NONE, load nothing.
        int proxyType = getProxyType(profile);

        switch (proxyType)
        {
            case PROXYTYPE_SOCKS_V4__OLD:
            case PROXYTYPE_SOCKS_DETECT__OLD:
            case PROXYTYPE_SOCKS_V5__OLD:
                proxyType &= 0x7FFFFFFF; // clear old-style socks flag
                readOldSOCKSSettings(profile);
                break;
            case PROXYTYPE_SOCKS_DETECT:
            case PROXYTYPE_SOCKS_V4:
            case PROXYTYPE_SOCKS_V5:
                readSOCKSSettings(profile);
                break;
            case PROXYTYPE_HTTP:
                readHTTPSettings(profile);
                break;
            case PROXYTYPE_SCRIPT:
                readScriptSettings(profile);
                break;
            case PROXYTYPE_AUTODETECT:
                proxyType = autoDetectProxySettings();
                break;
        }

        // Runs for every type, PROXYTYPE_NONE included, so a bypass list is built whenever the
        // profile has one.
        readGeneralProxySettings(profile);
        return proxyType;
    }


    private int getProxyType(ReadableICAProfile profile)
    {
        // A ProxyType string wins when it matches a known name, ignoring case. An unknown or
        // missing string falls through to the older ICASOCKSProtocolVersion setting.
        String proxyTypeString = profile.getProperty("ProxyType");

        if (proxyTypeString == null)
        {
            proxyTypeString = profile.getProperty(Property.key("user", "WFClient", "ProxyType"));
        }

        if (proxyDebug)
        {
            System.out.println("ProxyType read from the profile is " + proxyTypeString);
        }
        if (proxyTypeString != null)
        {
            if (proxyTypeString.equalsIgnoreCase("Auto"))
            {
                return PROXYTYPE_AUTODETECT;
            }
            else if (proxyTypeString.equalsIgnoreCase("Socks"))
            {
                return PROXYTYPE_SOCKS_DETECT;
            }
            else if (proxyTypeString.equalsIgnoreCase("SocksV4"))
            {
                return PROXYTYPE_SOCKS_V4;
            }
            else if (proxyTypeString.equalsIgnoreCase("SocksV5"))
            {
                return PROXYTYPE_SOCKS_V5;
            }
            else if (proxyTypeString.equalsIgnoreCase("Secure"))
            {
                return PROXYTYPE_HTTP;
            }
            else if (proxyTypeString.equalsIgnoreCase("Script"))
            {
                return PROXYTYPE_SCRIPT;
            }
        }
        // The version decides the result: 4 and 5 pick the old-style V4 and V5 types, and -1 or a
        // missing key (DEFAULT_RETURN_VERSION) mean no proxy. Any other number, for example 0,
        // gives old-style SOCKS_DETECT, which readProxySettings reduces to 1.
        int socksVer = Property.getInt(profile, "ICASOCKSProtocolVersion", 10, DEFAULT_RETURN_VERSION);

        if (socksVer == DEFAULT_RETURN_VERSION)
        {
            socksVer = Property.getInt(profile,
                    Property.key("user", "WFClient", "ICASOCKSProtocolVersion"), 10, DEFAULT_RETURN_VERSION);
        }

        if (proxyDebug)
        {
            System.out.println("Socks Version = " + socksVer);
        }
        switch (socksVer)
        {
            case 4:
                return PROXYTYPE_SOCKS_V4__OLD;
            case 5:
                return PROXYTYPE_SOCKS_V5__OLD;
            case DEFAULT_RETURN_VERSION:
            case -1:
                return PROXYTYPE_NONE;
            default:
                return PROXYTYPE_SOCKS_DETECT__OLD;
        }
    }

    private void readOldSOCKSSettings(ReadableICAProfile profile)
    {
        // Old-style SOCKS uses its own key names. Credentials fall back to the user section only
        // when the plain key is absent, but the host also falls back when it is empty.
        proxyUsername = profile.getProperty("ICASOCKSrfc1929UserName");

        if (proxyUsername == null)
        {
            proxyUsername = profile.getProperty(Property.key("user", "WFClient", "ICASOCKSrfc1929UserName"));
        }
        proxyPassword = profile.getProperty("ICASOCKSrfc1929Password");

        if (proxyPassword == null)
        {
            proxyPassword = profile.getProperty(Property.key("user", "WFClient", "ICASOCKSrfc1929Password"));
        }
        if (proxyDebug)
        {
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyUsername = " + proxyUsername);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPassword = " + (proxyPassword == null ? null : "******"));
        }

        String proxyHostname = profile.getProperty("ICASOCKSProxyHost");

        if (Util.isEmpty(proxyHostname))
        {
            proxyHostname = profile.getProperty(Property.key("user", "WFClient", "ICASOCKSProxyHost"));
        }

        // The port is read only when a hostname was found. Without a hostname the port stays 1080,
        // and HostPort is built with whatever hostname there is, possibly null or empty.
        int proxyPort = 1080;

        if (!Util.isEmpty(proxyHostname))
        {
            // The plain key uses DEFAULT_RETURN_PORT so its absence can be detected. The user key
            // then defaults to 1080.
            proxyPort = Property.getInt(profile, "ICASOCKSProxyPortNumber", 10, DEFAULT_RETURN_PORT);

            if (proxyPort == DEFAULT_RETURN_PORT)
            {
                proxyPort = Property.getInt(profile, Property.key("user", "WFClient",
                        "ICASOCKSProxyPortNumber"), 10, 1080);
            }
        }
        if (proxyDebug)
        {
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyHostname = " + proxyHostname);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPort = " + proxyPort);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyUsername = " + proxyUsername);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPassword = " + (proxyPassword == null ? null : "******"));
        }

        proxyHostPort = new HostPort(proxyHostname, proxyPort, false);

    }

    private void readSOCKSSettings(ReadableICAProfile profile)
    {
        if (proxyDebug)
        {
            System.out.println("readSOCKSSettings() >>>>>> ");
        }
        // The port comes only from the default passed in, 1080 here and 80 for HTTP, because
        // readProxyHost reads no port key.
        readProxyHost(profile, 1080);

        readProxyUsernamePassword(profile);
    }

    private void readHTTPSettings(ReadableICAProfile profile)
    {
        if (proxyDebug)
        {
            System.out.println("readHTTPSettings() >>>>>> ");
        }
        readProxyHost(profile, 80);

        readProxyUsernamePassword(profile);
    }

    private void readProxyHost(ReadableICAProfile profile, int defaultPort)
    {
        String hostname = profile.getProperty("ProxyHost");

        if (Util.isEmpty(hostname))
        {
            // Falls back to an empty string rather than null when neither key has a hostname.
            hostname = Property.getString(profile, Property.key("user", "WFClient", "ProxyHost"), "");
        }


        if (proxyDebug)
        {
            System.out.println("readProxyHost() >>>>>>  proxyHostname = " + hostname);
            System.out.println("readProxyHost() >>>>>>  proxyPort = " + defaultPort);
        }
        proxyHostPort = new HostPort(hostname, defaultPort);

    }

    private void readProxyUsernamePassword(ReadableICAProfile profile)
    {
        proxyUsername = profile.getProperty("ProxyUsername");

        if (proxyUsername == null)
        {
            proxyUsername = profile.getProperty(Property.key("user", "WFClient", "ProxyUsername"));
        }

        proxyPassword = profile.getProperty("ProxyPassword");

        if (proxyPassword == null)
        {
            proxyPassword = profile.getProperty(Property.key("user", "WFClient", "ProxyPassword"));
        }
    }

    private void readGeneralProxySettings(ReadableICAProfile profile)
    {
        String bypassList = profile.getProperty("ProxyExcludeList");

        if (bypassList == null)
        {
            bypassList = profile.getProperty(Property.key("user", "WFClient", "ProxyExcludeList"));
        }

        // An empty or null list leaves proxyExceptions null, and FindProxy treats null as "bypass
        // nothing".
        if (!Util.isEmpty(bypassList))
            setProxyExceptions(bypassList);

        if (proxyDebug)
        {
            System.out.println("readGeneralProxySettings() >>>>>>  bypassList = " + bypassList);
        }
    }

    private void readScriptSettings(ReadableICAProfile profile)
    {
        // An empty URL also falls back to the user key. The result can still be null.
        proxyScriptURL = profile.getProperty("ProxyAutoConfigURL");
        // check for manual setting
        if (Util.isEmpty(proxyScriptURL))
        {
            proxyScriptURL = profile.getProperty(Property.key("user", "WFClient", "ProxyAutoConfigURL"));
        }

        if (proxyDebug)
        {
            System.out.println("readScriptSettings() >>>>>>  proxyScriptURL = " + proxyScriptURL);
        }
    }

    /**
     * Maps the "Auto" type to PROXYTYPE_AUTODEVICE. FindProxy has no layer for that value, so only
     * the system Wi-Fi proxy, if any, is used.
     */
    private int autoDetectProxySettings()
    {
        return PROXYTYPE_AUTODEVICE;
    }

    private void setProxyExceptions(String excludeList)
    {
        proxyExceptions = new BypassProxyHosts(excludeList);
    }

    private void readCGPSettings(ReadableICAProfile profile)
    {
        // Only a missing plain key falls back. An empty CGPAddress is kept as it is.
        String cgpAddress = profile.getProperty("CGPAddress");

        if (cgpAddress == null)
        {
            cgpAddress = Property.getString(profile, Property.key("user", "WFClient", "CGPAddress"), "");
        }
        // Use default reliable port
        cgpHostPort = new HostPort(cgpAddress, 2598);
        // default TTL of 180
        cgpTimeToLive = Property.getInt(profile, "SessionReliabilityTTL", 10,
                Property.getInt(profile, Property.key("user", "WFClient", "SessionReliabilityTTL"), 10, 180));

        // The ticket flag is on if either key is true. CGP is on only if neither key is false, so
        // each of them defaults to true and either one alone can turn CGP off.
        cgpSecurityTicketEnabled = Property.getBoolean(profile, "CGPSecurityTicket", false) ||
                Property.getBoolean(profile, Property.key("user", "WFClient", "CGPSecurityTicket"), false);

        cgpEnabled = Property.getBoolean(profile, "PermitCGP", true) &&
                Property.getBoolean(profile, Property.key("user", "WFClient", "PermitCGP"), true);
    }

}
