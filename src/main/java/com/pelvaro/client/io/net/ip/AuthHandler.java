/*
 * Picks and caches one authentication handler per host:port and scheme, preferring NTLM over Basic
 * when the server offers both and NTLM is usable on this platform. Handlers live in a two-level
 * static map from host:port to scheme name to handler. Repeated challenges from the same endpoint
 * therefore reuse the same handler object and its state, which callers then drive through the
 * abstract methods.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AuthHandler {
	protected final static String BASIC = "Basic";
	protected final static String NTLM = "NTLM";
	protected final static String NEGOTIATE = "Negotiate";
	protected final static String DIGEST = "Digest";

	/**
	 * Maps host:port to a map of scheme name to handler; an inner map is created on first lookup
	 * for that endpoint and nothing here ever removes entries.
	 */
	private static HashMap instances = new HashMap();

	private String scheme;

	protected AuthHandler() {
		/*
		 * protected so we don't create instances directly
		 */
	}

	public static AuthHandler getInstance(Set schemes, String hostPort, boolean enableNTLMonWindows98) {
		if (schemes.contains(NTLM) && NTLMAuthHandler.supportsNTLM() && Platform.hasSupportForNTLM(enableNTLMonWindows98)) {
			return getInstance(NTLM, hostPort);
		} else if (schemes.contains(BASIC)) {
			return getInstance(BASIC, hostPort);
		}
		// Null when neither NTLM nor Basic can be used, for example when the challenge offers only
		// Digest.
		return null;
	}

	private static AuthHandler getInstance(String authenticateType, String hostPort) {
		HashMap hostPortInstances = (HashMap) instances.get(hostPort);
		AuthHandler authHandler;
		if (hostPortInstances != null) {
			if ((authHandler = (AuthHandler) hostPortInstances.get(authenticateType)) != null) {
				return authHandler;
			}
		}
		// Compared by reference, which matches because the public overload passes the BASIC and
		// NTLM constants themselves.
		if (authenticateType == BASIC) {
			authHandler = new BasicAuthHandler();
		} else if (authenticateType == NTLM) {
			authHandler = new NTLMAuthHandler();
		} else
			authHandler = null;
		if (hostPortInstances == null) {
			hostPortInstances = new HashMap();
			instances.put(hostPort, hostPortInstances);
		}
		hostPortInstances.put(authenticateType, authHandler);
		if (authHandler != null)
			authHandler.scheme = authenticateType;
		return authHandler;
	}

	public final String getScheme() {
		return scheme;
	}

	public abstract boolean wantsCredentials();

	public abstract void setCredentials(String hostPort, Credentials credentials);

	public abstract void init(Map params);

	public abstract String getResponse();

	public abstract boolean keepAlive();
}
