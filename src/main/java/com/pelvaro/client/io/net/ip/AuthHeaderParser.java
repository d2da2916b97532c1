/*
 * Splits an authentication challenge header into scheme names, each with a map of its parameters,
 * in one pass when the object is built. A character loop moves between scheme, key and value
 * states. Quoted text is copied verbatim, a space or comma ends the current token, and a comma
 * returns to scheme state. Whatever is left in the buffers at the end is flushed into the maps.
 */
package com.pelvaro.client.io.net.ip;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AuthHeaderParser {
	/**
	 * Scheme name to parameter map; a parameter written without '=' maps to null.
	 */
	Map schemes;
	String authHeader;

	AuthHeaderParser(String authHeader) {
		this.authHeader = authHeader;
		parse();
	}

	void parse() {
		String scheme;
		String key;
		Map schemeParams;

		schemes = new HashMap();

		char[] cs = authHeader.toCharArray();
		StringBuffer schemeBuffer = new StringBuffer();
		scheme = "";
		StringBuffer keyBuffer = new StringBuffer();
		key = "";
		StringBuffer valueBuffer = new StringBuffer();
		StringBuffer quotedValue = new StringBuffer();
		boolean inScheme = true;
		boolean inKey = false;
		boolean inValue = false;
		boolean inQuote = false;
		char c;
		// Trace for Basic realm="a,b", NTLM: the space closes scheme Basic, '=' closes key realm,
		// and the quoted a,b keeps its comma. The comma then stores realm=a,b and returns to
		// scheme state, and NTLM is flushed after the loop with no parameters.
		for (int i = 0, length = cs.length; i < length; i++) {
			c = cs[i];
			if (c == '"') {
				if (inQuote) {
					inQuote = false;
					valueBuffer.append(quotedValue.toString());
					quotedValue.setLength(0);
				} else {
					inQuote = true;
				}
			} else if (inQuote) {
				quotedValue.append(c);
			} else if (c == '=') {
				if (inKey) {
					inKey = false;
					key = keyBuffer.toString();
					keyBuffer.setLength(0);
					inValue = true;
				} else if (inScheme) {
					inScheme = false;
					key = schemeBuffer.toString();
					schemeBuffer.setLength(0);
					inValue = true;
				} else if (inValue) {
					valueBuffer.append(c);
				}
			} else if (c == ',' || c == ' ') {
				if (inScheme) {
					if (schemeBuffer.length() > 0) {
						inScheme = false;
						scheme = schemeBuffer.toString();
						schemeBuffer.setLength(0);

						schemeParams = new HashMap();
						schemes.put(scheme, schemeParams);
						inKey = true;
					}
				} else if (inKey) {
					if (keyBuffer.length() > 0) {
						inKey = false;
						key = keyBuffer.toString();
						keyBuffer.setLength(0);
						schemeParams = (Map) schemes.get(scheme);
						schemeParams.put(key, null);
						inValue = true;
					}
				} else if (inValue) {
					String value = valueBuffer.toString();
					valueBuffer.setLength(0);

					schemeParams = (Map) schemes.get(scheme);
					schemeParams.put(key, value);
					inKey = true;
				}
				if (c == ',') {
					inScheme = true;
					inKey = false;
					inValue = false;
				}
			} else {
				if (inScheme)
					schemeBuffer.append(c);
				else if (inKey)
					keyBuffer.append(c);
				else if (inValue)
					valueBuffer.append(c);
			}
		}

		if (schemeBuffer.length() > 0) {
			scheme = schemeBuffer.toString();
			schemeBuffer.setLength(0);
			schemeParams = new HashMap();
			schemes.put(scheme, schemeParams);
		}

		if (keyBuffer.length() > 0) {
			key = keyBuffer.toString();
			schemeParams = (Map) schemes.get(scheme);
			schemeParams.put(key, null);
		}

		if (valueBuffer.length() > 0) {
			String value = valueBuffer.toString();
			schemeParams = (Map) schemes.get(scheme);
			schemeParams.put(key, value);
		}
	}

	public Set getSchemes() {
		return Collections.unmodifiableSet(schemes.keySet());
	}

	public Map getSchemeParams(String scheme) {
		// An unknown scheme makes Collections.unmodifiableMap throw NullPointerException, so pass
		// a name taken from getSchemes.
		return (Map) Collections.unmodifiableMap((Map) schemes.get(scheme));
	}

	public String getRawHeader() {
		return authHeader;
	}
}
