package com.pelvaro.client.UriParsers;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the app's URI parsers (create profile, launch app, import token): keeps the URI and
 * splits its query into name-value pairs, which the subclasses read key by key.
 */
public abstract class CtxsUriParser
{
	protected final String m_uriString;
	protected final URI m_uri;
	protected final Map<String, String> m_queryStringMap = new LinkedHashMap<String, String>();

	protected CtxsUriParser(String uriString) throws URISyntaxException
	{
		m_uriString = uriString;
		m_uri = new URI(uriString);
		String query = m_uri.getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				if (eq < 0)
					m_queryStringMap.put(pair, "");
				else
					m_queryStringMap.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
	}

	/** The entry's value with its %-escapes decoded as UTF-8. */
	protected String getUTF8EncodedValue(Map.Entry<String, String> entry) throws URISyntaxException
	{
		try
		{
			return URLDecoder.decode(entry.getValue(), "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			throw new URISyntaxException(entry.getValue(), "invalid escape in the value of " + entry.getKey());
		}
	}
}
