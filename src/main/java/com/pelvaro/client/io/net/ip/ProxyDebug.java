/*
 * Static switch, off by default, that gates HTTPTransport's debug printing.
 */
package com.pelvaro.client.io.net.ip;

public class ProxyDebug {

	private static boolean proxyDebug = false;

	public static void setProxyDebug(boolean proxyDebug) {
		ProxyDebug.proxyDebug = proxyDebug;
	}

	public static boolean doProxyDebug() {
		return proxyDebug;
	}
}
