/*
 * Opens a tunnel through an HTTP proxy with HTTPTransport.tunnelConnection and answers
 * authentication challenges in a loop. On a challenge a scheme is chosen from the offered ones.
 * Credentials come from the configured username and password on first use, or from the
 * Authenticator afterwards, and the resulting Authorization value is kept in authHeader for the
 * next request. Schemes that are not connection-oriented end the call with RetryException, while
 * connection-oriented ones try again on the same socket up to three times.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.client.io.net.ip.AuthHeaderParser;
import com.pelvaro.client.io.net.ip.AuthRequiredException;
import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.HTTPTransport;
import com.pelvaro.hdx.client.io.net.ip.AuthScheme2;
import com.pelvaro.hdx.client.io.net.ip.ConnectionListener;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.NtlmScheme;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class HttpConnectProxy extends AbstractAuthProxy
{
	/**
	 * Static and keyed by the proxy target's string, so credentials cached by one HttpConnectProxy
	 * are seen by later instances for the same proxy, but not by Socks5Proxy, which has its own
	 * table.
	 */
	private static final Hashtable cache = new Hashtable();

	/**
	 * Authorization value passed to the next connect attempt.
	 */
	private String authHeader = null;

	private final boolean ntlmAllowed;

	private final boolean reuseConnection;

	public HttpConnectProxy(HostPort target, Authenticator settings, String username, String password, final boolean ntlmAllowed, final boolean reuseConnection)
	{
		super(target, settings, username, password);
		this.ntlmAllowed = ntlmAllowed;
		this.reuseConnection = reuseConnection;
	}

	@Override
	public Socket connect(Socket socket, HostPort server, ConnectionListener listener) throws IOException
	{
		// Counts challenge rounds within this call only and is separate from the base class's
		// prompt counter; after three rounds without a tunnel the loop ends in
		// FatalProxyException.
		int attempts = 0;
		while (attempts < 3)
		{
			try
			{
				// The server host and port are passed twice, and authHeader is null on the first
				// round, so the first request goes out without credentials.
				return HTTPTransport.tunnelConnection(socket, server.host, server.port, server.host, server.port, this.authHeader, this.reuseConnection);
			}
			catch (AuthRequiredException are)
			{
				final AuthHeaderParser challenge = are.parser;
				final Set authSchemes = challenge.getSchemes();
				// A null result is handled just below as an unsupported challenge.
				final AuthScheme2 scheme = AuthScheme2.select(authSchemes, server.toString(), this.ntlmAllowed);
				if (scheme == null)
				{
					// The NTLM message, carrying the Java version, is chosen only when NTLM was
					// offered but NtlmScheme reports no support; every other case reports the raw
					// challenge header.
					if ((PlatformUtils.isFeatureAvailable(ntlmAllowed)) && authSchemes.contains("NTLM") && !NtlmScheme.isSupported())
					{
						// Failed due to lack of NTLM support.
						final String version = PlatformUtils.getJavaVersion();
						throw new ProxyException("PRXY_UNSUPPORTED_NTLMAUTH", are, "PRXY_TUNNEL_ERROR", new Object[] { version });
					}
					else
					{
						throw new ProxyException("PRXY_UNSUPPORTED_HTTPAUTH", are, "PRXY_TUNNEL_ERROR", new Object[] { challenge.getRawHeader() });
					}
				}

				final Map params = challenge.getSchemeParams(scheme.getName());
				if (scheme.isCredentialRequired())
				{
					Credentials credentials;

					// A cached entry means credentials were already tried for this proxy target,
					// so the user is prompted; with no entry the configured username and password
					// are tried first and cached.
					if (getCachedState() != null)
					{
						// Give up and drop the cache entry after three prompts on this instance,
						// or when a prompt has already been made and showQuestionDialog returns
						// false.
						if (isExhausted())
						{
							clearCachedState();
							throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
						}
						else if ((getAttempts() != 0) && !this.settings.showQuestionDialog())
						{
							clearCachedState();
							throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
						}

						// The realm parameter, or the server string when it is absent, is passed
						// to getUserCredentials as its first argument.
						String host = (String) params.get("realm");
						if (host == null)
						{
							host = server.toString();
						}
						credentials = this.settings.getUserCredentials(host, this.target.toString());

						// A null answer from the prompt ends authentication.
						if (credentials == null)
						{
							clearCachedState();
							throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
						}
						incrementAttempts();
						cacheState(credentials);
					}
					else
					{
						credentials = new Credentials(this.username, this.password);
						cacheState(credentials);
					}
					scheme.setCredentials(server.toString(), credentials);
				}

				scheme.parseChallenge(params);

				// For schemes that are not connection-oriented the header is kept in authHeader
				// and RetryException ends this call. Exceptions thrown inside this catch block
				// bypass the IOException handler below, so it and each FatalProxyException leave
				// connect unchanged.
				if (!scheme.isConnectionOriented())
				{
					this.authHeader = scheme.getCredentials();
					throw new RetryException();
				}

				// Connection-oriented schemes loop again on the same socket with the new header; a
				// null header means the scheme produced nothing to send.
				attempts++;
				this.authHeader = scheme.getCredentials();
				if (this.authHeader == null)
				{
					throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
				}
			}
			catch (IOException e)
			{
				// Any other I/O failure of the tunnel request is wrapped with the general
				// connection error key.
				throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", e, "PRXY_TUNNEL_ERROR");
			}
		}
		// All authentication attempts used up.
		throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
	}

	@Override
	protected Hashtable getCache()
	{
		return cache;
	}
}
