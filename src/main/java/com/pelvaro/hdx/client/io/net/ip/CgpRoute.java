package com.pelvaro.hdx.client.io.net.ip;

import app.receiver.ReceiverConfigHolder;

import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues;
import com.pelvaro.hdx.client.icaprofile.ProfileLoader;

/**
 * The SSL relay hop of a connection, read from the profile's SSLEnable, SSLProxyHost and
 * SSLProxyPortNumber settings. A host of "*" stands for the connection's own target host.
 */
public final class CgpRoute {

	private final boolean enabled;
	private final boolean hostOverridden;
	private String host;
	private final int port;
	private final int protocol;
	private final boolean serverChainBuilding;
	private String commonName;
	private HostPort proxyAddress;
	private HostPort target;

	/**
	 * Each setting is read from its plain key first, then from the user/WFClient key. The TLS
	 * protocol comes from the receiver config file, else from the profile (default 2).
	 */
	public CgpRoute(Profile settings) {
		Boolean isEnabled = ProfileValues.getBooleanOrNull(settings, "SSLEnable");
		if (isEnabled == null)
			isEnabled = ProfileValues.getBooleanOrNull(settings, ProfileValues.key("user", "WFClient", "SSLEnable"));
		enabled = isEnabled != null && isEnabled;

		String proxyHost = ProfileLoader.getSslProxyHost(settings);
		if ("".equals(proxyHost))
			proxyHost = "*";
		int colonPos = proxyHost.lastIndexOf(':');
		if (colonPos != -1) {
			port = Integer.parseInt(proxyHost.substring(colonPos + 1));
			proxyHost = proxyHost.substring(0, colonPos);
		} else {
			int proxyPort = ProfileValues.getInt(settings, "SSLProxyPortNumber", 10, -1);
			port = proxyPort != -1 ? proxyPort : ProfileValues.getInt(settings, ProfileValues.key("user", "WFClient", "SSLProxyPortNumber"), 10, 443);
		}
		host = proxyHost;
		hostOverridden = "*".equals(proxyHost);

		int configured = ReceiverConfigHolder.getSettings().getSslSdkProtocolNumberValue();
		protocol = configured != 0 ? configured : ProfileValues.getInt(settings, ICAProfile.sslSdkTlsVersionKey, 10, 2);
		serverChainBuilding = ProfileValues.getBoolean2(settings, ICAProfile.strictCertificateValidationKey, false);
	}

	public boolean isRouted() {
		return enabled;
	}

	public boolean isSslEnabled() {
		return enabled;
	}

	public boolean isTls() {
		return enabled;
	}

	/**
	 * True when the profile named no relay host ("*"), so the connection's target host stands in.
	 */
	public boolean isHostOverridden() {
		return hostOverridden;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String address) {
		host = address != null ? address : "*";
	}

	public int getPort() {
		return port;
	}

	/**
	 * The name the relay's certificate is checked against: the target host when the relay host
	 * came from it, else the relay host.
	 */
	public void setTargetHost(String name) {
		commonName = hostOverridden ? name : host;
	}

	public void setTarget(HostPort target) {
		this.target = target;
	}

	public HostPort getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(HostPort proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getProtocol() {
		return protocol;
	}

	public boolean isServerChainBuilding() {
		return serverChainBuilding;
	}

	@Override
	public String toString() {
		return "CgpRoute " + (enabled ? (commonName == null ? host : host + "(" + commonName + ")") + "/" + port + (target == null ? "" : " -> " + target) : "disabled");
	}
}
