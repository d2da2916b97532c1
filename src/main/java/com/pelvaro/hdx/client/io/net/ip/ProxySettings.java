/*
 * Reads proxy and CGP configuration from a Profile once, in the constructor, and exposes it
 * through getters. Most keys are looked up under their plain name and, as a fallback or an OR,
 * under the user/WFClient section. The constructor order matters. The debug flag is read first
 * because the readers print only when it is set. readProxyConfig then fixes the proxy type and
 * fills the address, credentials or script URL for that type, plus the bypass list. The CgpRoute
 * and the CGP timing, UDP and reliability values are read last.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.client.io.net.ip.BypassProxyHosts;
import com.pelvaro.client.io.net.ip.ProxyDebug;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues;

public final class ProxySettings {

	/**
	 * These are the proxy type codes. readProxyType marks results taken from the legacy
	 * ICASOCKSProtocolVersion by setting the top bit (0x80000000), and readProxyConfig clears that
	 * bit after reading the old SOCKS keys.
	 */
	final static int PROXY_NONE = 0x00;
	final static int PROXY_SOCKS = 0x01;
	final static int PROXY_SOCKS4 = 0x02;
	final static int PROXY_SOCKS5 = 0x03;
	final static int PROXY_HTTP = 0x04;
	final static int PROXY_SCRIPT = 0x05;
	public final static int PROXY_AUTO = 0x07;
	private final static int PROXY_AUTO_HTTP = 0x08;

	private HostPort proxyAddress;
	private String username;
	private String password;
	private String scriptUrl; // not currently used
	private boolean cgpPermitted;
	private HostPort cgpAddress;
	private int sessionReliabilityTtl;
	private boolean cgpSecurityTicket;
	private long cgpParallelConnectDelay;
	private long cgpConnectInterval;
	private String udpMode;

	private BypassProxyHosts bypassList = null;
	private boolean debug = false; // Enables debug output in Network package
	private boolean ntlmOnWindows98 = false;
	private boolean useFqdn = false;
	/**
	 * Set once from readProxyConfig, already without the legacy bit.
	 */
	private final int proxyType;

	private final CgpRoute cgpRoute;
	
	public ProxySettings(Profile settings) {
		// read whether to debug proxy code
		debug =
			ProfileValues.getBoolean2(settings,"ProxyDebug",false) ||
					ProfileValues.getBoolean2(settings, ProfileValues.key("user","WFClient","ProxyDebug"), false);
		
		// Each of these flags is true if either the plain key or the user/WFClient key is true.
		ntlmOnWindows98 = ProfileValues.getBoolean2(settings,
				"EnableNTLMonWindows98", false) || ProfileValues.getBoolean2(settings, ProfileValues.key("user","WFClient","EnableNTLMonWindows98"), false);
		
		useFqdn =
			ProfileValues.getBoolean2(settings,"ProxyUseFQDN",false) ||
					ProfileValues.getBoolean2(settings, ProfileValues.key("user","WFClient","ProxyUseFQDN"), false);
		
		ProxyDebug.setProxyDebug (debug);
		
		proxyType = readProxyConfig(settings);

		cgpRoute = new CgpRoute(settings);

		readCgpSettings(settings);
		
	}

	private int getAutoProxyType() {
		// auto configuration currently resolves to HTTP
		return PROXY_AUTO_HTTP;
	}

	private int readProxyType(Profile p) {
		// read the 'ProxyType' property from it
		String prop = p.getProperty ("ProxyType");
		if (prop == null) {
			prop = p.getProperty (ProfileValues.key("user","WFClient","ProxyType"));
		}
		if (debug)
			System.out.println ("ProxyType read from the profile is " + prop);
		// return the corresponding symbolic value
		if (prop != null) {
			// Matching ignores case; an unrecognized value, such as "None", falls through to the
			// legacy SOCKS version check.
			if (prop.equalsIgnoreCase ("Auto"))
				return PROXY_AUTO;
			else if (prop.equalsIgnoreCase ("Socks"))
				return PROXY_SOCKS;
			else if (prop.equalsIgnoreCase ("SocksV4"))
				return PROXY_SOCKS4;
			else if (prop.equalsIgnoreCase ("SocksV5"))
				return PROXY_SOCKS5;
			else if (prop.equalsIgnoreCase ("Secure"))
				return PROXY_HTTP;
			else if (prop.equalsIgnoreCase ("Script"))
				return PROXY_SCRIPT;
		}
		// if we get here, we didn't understand ProxyType in the profile, so fallback to legacy ICASOCKSProtocolVersion
		int socksVer = ProfileValues.getInt (p, "ICASOCKSProtocolVersion", 10, -2);
		// -2 is the not-found default, so the user/WFClient key is tried only when the plain key
		// is absent.
		if (socksVer == -2)
		    socksVer = ProfileValues.getInt (p, ProfileValues.key("user","WFClient","ICASOCKSProtocolVersion"), 10, -2);
		if (debug)
			System.out.println ("Socks Version = " + socksVer);
		// Example: a version of 4 returns 0x80000002, which readProxyConfig reduces to
		// PROXY_SOCKS4 after reading the ICASOCKS keys; 0 or 6 give generic SOCKS.
		if (socksVer == -1 || socksVer == -2) // SOCKS version not configured
			return PROXY_NONE;
		switch (socksVer) {
		case 4:
			return PROXY_SOCKS4 | 0x80000000;
		case 5:
			return PROXY_SOCKS5 | 0x80000000;
		default:
			// other SOCKS version, treated as generic SOCKS
			return PROXY_SOCKS | 0x80000000;
		}		
	}

	private void readCgpSettings(Profile p) {
		// read CGPProxy settings
		String cgpAddress = p.getProperty ("CGPAddress");
		// These keys are read only under their plain names, with defaults 2000 and 5*60*1000 =
		// 300000.
		this.cgpParallelConnectDelay = ProfileValues.getLong2(p, "CGPParallelConnectTCPDelay", 10, 2000L);
		this.cgpConnectInterval = ProfileValues.getLong2(p, "CGPConnectIntervalBackground", 10, 5*60*1000L);

		// Defaults to "off"; isUdpPreferred is true only for "preferred", in any letter case.
		this.udpMode = ProfileValues.getString3(p, "HDXoverUDP", "off");
		
		if (cgpAddress == null)
		    cgpAddress = ProfileValues.getString3(p, ProfileValues.key("user","WFClient","CGPAddress"), "");
		// The port is always 2598, and the host is empty when neither key is set.
		this.cgpAddress = new HostPort (cgpAddress, 2598);
		// The plain key wins; its default is the user/WFClient value, which in turn defaults to
		// 180.
		this.sessionReliabilityTtl = ProfileValues.getInt (p, "SessionReliabilityTTL", 10, ProfileValues.getInt (p, ProfileValues.key("user","WFClient","SessionReliabilityTTL"), 10, 180));
		this.cgpSecurityTicket = ProfileValues.getBoolean2 (p, "CGPSecurityTicket", false) || ProfileValues.getBoolean2 (p, ProfileValues.key("user","WFClient","CGPSecurityTicket"), false);
		// Unlike the other flags, PermitCGP uses AND: both keys default to true, and setting
		// either one to false forbids CGP.
		this.cgpPermitted = ProfileValues.getBoolean2 (p, "PermitCGP", true) && ProfileValues.getBoolean2 (p, ProfileValues.key("user","WFClient","PermitCGP"), true);
	}
	
	
	private void readBypassList(Profile p) {
		// read bypass list setting
		String excludeHosts = p.getProperty ("ProxyExcludeList");
		if (excludeHosts == null)
		    excludeHosts = p.getProperty (ProfileValues.key("user","WFClient","ProxyExcludeList"));
		// The bypass list stays null when no exclude list is set, and ProxyFinder checks for null.
		if (!ClientUtil.isNullOrEmpty (excludeHosts))
			createBypassList (excludeHosts);
		if (debug)
			System.out.println ("readGeneralProxySettings() >>>>>>  bypassList = "
					+ excludeHosts);
	}
	
	private void readHttpSettings(Profile p) {
		// read HTTP port
		if (debug)
			System.out.println ("readHTTPSettings() >>>>>> ");
		// The port comes from the caller (80 here, 1080 for SOCKS), because readProxyHost2 reads
		// no port key.
		readProxyHost2 (p, 80);
		readCredentials (p);
	}

	/**
	 * Reads the legacy ICASOCKS keys for the user name, password, host and port; each falls back
	 * to its user/WFClient key.
	 */
	private void readOldSocksSettings(Profile p) {
		// read SOCKS credentials
		if ((username = p.getProperty ("ICASOCKSrfc1929UserName")) == null)
		    username = p.getProperty (ProfileValues.key("user","WFClient","ICASOCKSrfc1929UserName"));

		if ((password = p.getProperty ("ICASOCKSrfc1929Password")) == null)
		    password = p.getProperty (ProfileValues.key("user","WFClient","ICASOCKSrfc1929Password"));

		// read the proxy host name
		String proxyHostname = p.getProperty ("ICASOCKSProxyHost");
		if (ClientUtil.isNullOrEmpty (proxyHostname))
		    proxyHostname = p
		    	.getProperty (ProfileValues.key("user","WFClient","ICASOCKSProxyHost"));
		// read the port number if they have specified it, else the default
		// is 1080
		int proxyPort = 1080;
		// The port keys are read only when a host is set; otherwise the port stays 1080. A missing
		// plain key (-1) leads to the user/WFClient key, whose default is 1080.
		if (! ClientUtil.isNullOrEmpty (proxyHostname)) {
			proxyPort = ProfileValues.getInt (p, "ICASOCKSProxyPortNumber", 10, -1);
			if (proxyPort == -1)
			    proxyPort = ProfileValues.getInt (p, ProfileValues.key("user","WFClient","ICASOCKSProxyPortNumber"), 10, 1080);
		}
		
		if (debug) {
			System.out.println ("readOldSOCKSSettings() >>>>>>  proxyHostname = "
					+ proxyHostname);
			System.out
					.println ("readOldSOCKSSettings() >>>>>>  proxyPort = " + proxyPort);
		}
		proxyAddress = new HostPort(proxyHostname, proxyPort, false);
	}

	private void readProxyHost2(Profile p, int proxyPort) {
		String proxyHostname = p.getProperty ("ProxyHost");
		// The host falls back to the user/WFClient key and then to an empty string.
		if (ClientUtil.isNullOrEmpty (proxyHostname))
		    proxyHostname = ProfileValues.getString3 (p, ProfileValues.key("user","WFClient","ProxyHost"), "");

		if (debug) {
			System.out.println ("readProxyHost() >>>>>>  proxyHostname = "
					+ proxyHostname);
			System.out
					.println ("readProxyHost() >>>>>>  proxyPort = " + proxyPort);
		}
		proxyAddress = new HostPort (proxyHostname, proxyPort);
	}
	
	private int readProxyConfig(Profile profile) {
		int proxyType = readProxyType(profile);
		switch (proxyType) {
		// Auto only replaces the type code; no host, credentials or script URL are read for it.
		case PROXY_AUTO: // auto configuration resolves to a concrete type
			proxyType = getAutoProxyType();
			break;
		case PROXY_SOCKS:
		case PROXY_SOCKS4:
		case PROXY_SOCKS5:
			readSocksSettings(profile);
			break;
		case PROXY_HTTP:
			readHttpSettings(profile);
			break;
		case PROXY_SCRIPT:
			readScriptSettings2(profile); // read ProxyAutoConfigURL setting
			break;
		case PROXY_SOCKS | 0x80000000: // legacy socks, unknown version
		case PROXY_SOCKS4 | 0x80000000: // legacy socks v4
		case PROXY_SOCKS5 | 0x80000000: // legacy socks v5
			readOldSocksSettings(profile);
			// Clearing the top bit turns, for example, 0x80000003 into PROXY_SOCKS5 (3), so no
			// getter returns the legacy bit.
			proxyType &= 0x7FFFFFFF;
			break;
		default:
			break;
		}
		
		// Read for every type, including PROXY_NONE.
		readBypassList(profile);
		
		return proxyType;
	}

	/**
	 * Fills username and password, each from the plain key or else the user/WFClient key; either
	 * may stay null.
	 */
	private void readCredentials(Profile p) {
		// read the login credentials
		if ((username = p.getProperty ("ProxyUsername")) == null) 
			username = p
					.getProperty (ProfileValues.key("user","WFClient","ProxyUsername"));
		
		//password should be null if the proxy requires no password
		if ((password = p.getProperty ("ProxyPassword")) == null)
			password = p
					.getProperty (ProfileValues.key("user","WFClient","ProxyPassword"));
	}

	
	private void readSocksSettings(Profile p) {
		// read Socks settings
		if (debug)
			System.out.println ("readSOCKSSettings() >>>>>> ");
		readProxyHost2 (p, 1080);
		readCredentials (p); // read login credentials (if they are available)
	}

	private void readScriptSettings2(Profile p) {
		// read script URL
		if (ClientUtil.isNullOrEmpty (scriptUrl = p.getProperty ("ProxyAutoConfigURL")))
			scriptUrl = p.getProperty (ProfileValues.key("user","WFClient","ProxyAutoConfigURL"));
		if (debug)
			System.out.println ("readScriptSettings() >>>>>>  proxyScriptURL = " + scriptUrl);
	}

	private void createBypassList(String excludeHosts) {
		bypassList = new BypassProxyHosts (excludeHosts);
	}

	public boolean isUseFqdn() {
		return useFqdn;
	}

	public boolean isNtlmOnWindows98() {
		return ntlmOnWindows98;
	}

	/**
	 * Interval for background CGP connection attempts.
	 */
	public long getCgpConnectInterval() {
		return cgpConnectInterval;
	}

	public HostPort getCgpAddress() {
		return cgpAddress;
	}

	/**
	 * Delay before a parallel CGP TCP connection is attempted.
	 */
	public long getCgpParallelConnectDelay() {
		return cgpParallelConnectDelay;
	}

	public BypassProxyHosts getBypassList() {
		return bypassList;
	}

	public HostPort getProxyAddress() {
		return proxyAddress;
	}

	public String getPassword() {
		return password;
	}

	public int getProxyType() {
		return proxyType;
	}

	public String getUsername() {
		return username;
	}

	
	public CgpRoute getCgpRoute() {
		return cgpRoute;
	}

	public boolean isCgpPermitted() {
		return cgpPermitted;
	}

	public boolean isCgpSecurityTicket() {
		return cgpSecurityTicket;
	}

	public boolean isUdpPreferred() {
		// This check also handles a null udpMode.
		return this.udpMode != null && this.udpMode.equalsIgnoreCase ("preferred");
	}
	
	public boolean isCgpRouted() {
		// Routing is decided entirely by the CgpRoute built from the same profile.
		return this.cgpRoute.isRouted();
	}

}
