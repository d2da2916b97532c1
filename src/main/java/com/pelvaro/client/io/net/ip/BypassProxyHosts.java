package com.pelvaro.client.io.net.ip;

import java.util.StringTokenizer;

public class BypassProxyHosts {

	private String exceptionList = null;

	public BypassProxyHosts(String exceptions) {
		exceptionList = exceptions;
	}

	/**
	 * Expects "host:port"; with no colon, substring throws. Returns true when the host should skip
	 * the proxy.
	 */
	public boolean checkBypassList(String url) {
		boolean result = true;

		/** split host from port */
		String host = url.substring(0, url.indexOf(":")).toLowerCase().trim();

		/** get port */
		String port = url.substring(url.indexOf(":") + 1).toLowerCase().trim();

		if ((exceptionList == null) || (exceptionList.length() == 0)) {
			result = false;
		} else if ((exceptionList.indexOf(">") > 0) && (host.indexOf(".") == -1)) {
			result = true;
		} else if ((exceptionList.indexOf(";") > 0) || (exceptionList.indexOf(",") > 0)) {
			StringTokenizer st;
			// Semicolon wins as separator; a list mixing both separators is split only on
			// semicolons.
			if (exceptionList.indexOf(";") > 0) {
				st = new StringTokenizer(exceptionList, ";");
			} else {
				st = new StringTokenizer(exceptionList, ",");
			}
			String[] nameList = new String[st.countTokens()];
			int count = 0;
			while (st.hasMoreTokens()) {
				nameList[count++] = st.nextToken();
			}

			// If it is in a list then get out immediately - else go thru all tests.
			for (int i = 0; i < nameList.length; i++) {
				String token = ((String) nameList[i]).toLowerCase().trim();
				String hostName;
				// Entries with a port are compared against "host:port", others against the host
				// alone.
				if (token.indexOf(":") == -1) {
					hostName = host;
				} else {
					hostName = host + ":" + port;
				}

				if (checkForName(token, hostName)) {
					return true;
				} else if (checkForProtocol(token, hostName)) {
					return true;
				} else if ((token.indexOf("*") >= 0) && checkForWildcard(token, hostName)) {
					return true;
				} else if (checkForWildcard_NS(token, hostName)) {
					return true;
				}
			}
			result = false;
		} else {
			if (exceptionList.indexOf(":") != -1) {
				host = host + ":" + port;
			}
			result = checkForName(exceptionList, host);
			if (result == false) {
				result = checkForProtocol(exceptionList, host);
			}
			if ((result == false) && (exceptionList.indexOf("*") >= 0)) {
				result = checkForWildcard(exceptionList, host);
			}
			if (result == false) {
				result = checkForWildcard_NS(exceptionList, host);
			}
		}
		return result;
	}

	private boolean checkForName(String token, String host) {
		return host.equals(token);
	}

	private boolean checkForProtocol(String token, String host) {
		return host.startsWith(token);
	}

	private boolean checkForWildcard(String token, String host) {
		boolean result = true;
		boolean strip = false;

		// if the only wildcard is at the beginning, remove it and match the
		// rest against the end of the host...
		if ((token.lastIndexOf("*") == 0)) {
			token = token.substring(1);
			if (!host.endsWith(token)) {
				result = false;
			}
		} else {
			// several wildcards with the last one at the end of the token:
			// drop the trailing wildcard...
			if ((token.lastIndexOf("*") != token.indexOf("*"))
					&& (token.lastIndexOf("*") == token.trim().length() - 1)) {
				token = token.substring(0, token.length() - 1);
				strip = true;
			}
			// Example: "a*b*c" requires each part to occur in the host and the host to end with
			// "c".
			if (token.indexOf("*") != token.trim().length() - 1) {
				/**
				 * check for case 1 in each token... (*abc*efg*xyz) or case 2 (a*b*cd*efg)
				 */
				StringTokenizer st = new StringTokenizer(token, "*");
				int count = st.countTokens();
				int currentToken = 0;
				result = true;

				/** loop thru and match all to be sure... */
				while (st.hasMoreTokens()) {
					currentToken++;
					String part = st.nextToken();
					if (host.indexOf(part) == -1) {
						result = false;
						break;
					}

					// unless a trailing wildcard was stripped, the last part
					// must match the end of the host
					if (!strip && count > 1 && currentToken == count) {
						if (!host.endsWith(part)) {
							result = false;
							break;
						}
					}
				}
			} else {
				/** check the last position case.. (abc* only) */
				token = token.substring(0, token.indexOf("*"));
				if (!host.startsWith(token)) {
					result = false;
				}
			}
		}

		return result;
	}

	private boolean checkForWildcard_NS(String token, String host) {
		return host.endsWith(token);
	}
}
