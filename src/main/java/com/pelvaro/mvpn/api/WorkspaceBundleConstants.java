/*
 * Holds the string keys for the entries of a workspace configuration bundle, plus an enum that
 * maps split tunnel modes to integer codes so a stored number can be turned back into a mode.
 */
package com.pelvaro.mvpn.api;

public class WorkspaceBundleConstants {
	public static final String SPLIT_TUNNEL_MODE = "splitTunnelMode";
	public static final String PROXY_EXCLUSION_LIST = "proxyExclusionList";
	public static final String INTRANET_APPS_LIST = "intranetAppsList";
	public static final String USER_AGENT = "userAgent";
	public static final String AAAC_COOKIE = "aaacCookie";
	public static final String AG_ADDRESS = "agAddress";
	public static final String VPN_SDK_CLIENT_MODE = "vpnSdkClientMode";

	public enum SplitTunnelMode {
		OFF(0), ON(1), REVERSE(2);

		int value;

		SplitTunnelMode(int value) {
			this.value = value;
		}

		/**
		 * Scans the modes in declaration order and returns the first one whose code matches.
		 */
		public static SplitTunnelMode fromValue(int value) {
			for (SplitTunnelMode splitTunnelMode : SplitTunnelMode.values()) {
				if (splitTunnelMode.value == value) {
					return splitTunnelMode;
				}
			}
			// Any unmatched code, for example 5 or -1, falls back to OFF instead of throwing.
			return SplitTunnelMode.OFF;
		}
	}
}
