/*
 * Opens a CONNECT tunnel through an HTTP proxy with HTTPTransport. On an authentication challenge
 * it picks a handler for the offered schemes and obtains credentials: first from a static cache
 * keyed by proxy host:port and shared by all instances, then from the configured username and
 * password, then by prompting the user. The handler's response is sent on the next attempt.
 * Handlers that do not keep the connection alive throw RetryException so the caller reconnects and
 * calls connect again. Keep-alive handlers retry on the same socket up to three times.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.Platform;
import com.pelvaro.client.io.net.ip.AuthHandler;
import com.pelvaro.client.io.net.ip.AuthHeaderParser;
import com.pelvaro.client.io.net.ip.AuthRequiredException;
import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.ConnectionStartupListener;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HTTPTransport;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.NTLMAuthHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class HTTPProxy extends ProxyAuth {
    private final boolean enableNTLMonWindows98;
    private final boolean proxyUseFQDN;
    /**
     * Kept on the instance, so a response computed before a RetryException is sent by the next
     * connect call on this object. It is null on the first attempt.
     */
    private String response = null;

    /**
     * Static, so cached credentials are shared by every HTTPProxy instance.
     */
    private static final Hashtable proxyDetails = new Hashtable();

    @Override
    protected Hashtable getCredentialsHash() {
        return proxyDetails;
    }


    public HTTPProxy(HostPort hostPort, Authenticator auth, String username, String password,
            boolean enableNTLM, boolean useFQDN) {
        super(hostPort, auth, username, password);
        enableNTLMonWindows98 = enableNTLM;
        proxyUseFQDN = useFQDN;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.io.net.ip.proxy.Proxy#connect(java.net.Socket, com.pelvaro.client.io.net.ip.HostPort, com.pelvaro.client.io.net.ip.ConnectionStartupListener)
     */
    @Override
    public Socket connect(Socket baseSocket, HostPort hostPort, ConnectionStartupListener csl)
            throws ProxyException, RetryException {
        int keptAliveCount = 0;
        // Each pass of this loop is one keep-alive authentication round. After three rounds the
        // fatal error at the end is thrown.
        while (keptAliveCount < 3) {
            try {
                return HTTPTransport.tunnelConnection(baseSocket, hostPort.host, hostPort.port,
                        hostPort.host, hostPort.port, response, proxyUseFQDN);
            } catch (AuthRequiredException e) {
                AuthHeaderParser parser = e.parser;
                Set schemes = parser.getSchemes();
                AuthHandler authHandler = AuthHandler.getInstance(schemes, hostPort.toString(),
                        enableNTLMonWindows98);
                if (authHandler == null) {
                    // This case separates a platform that supports NTLM without a usable handler
                    // from a scheme that is simply unsupported. It reports the JVM version.
                    if (Platform.hasSupportForNTLM(enableNTLMonWindows98) && schemes.contains("NTLM") && !NTLMAuthHandler.supportsNTLM()) {
                        throw new ProxyException(
                                "PRXY_UNSUPPORTED_NTLMAUTH", e, "PRXY_TUNNEL_ERROR", new Object[] { Platform.getJVMVersion() });
                    }

                    throw new ProxyException(
                            "PRXY_UNSUPPORTED_HTTPAUTH", e, "PRXY_TUNNEL_ERROR", new Object[] { parser.getRawHeader() });
                } else {
                    String scheme = authHandler.getScheme();

                    Map schemeParams = parser.getSchemeParams(scheme);

                    if (authHandler.wantsCredentials()) {
                        Credentials creds = getCredentials();
                        // On the first challenge, the configured username and password (empty
                        // strings if none were given) are cached and tried without prompting.
                        if (creds == null) {
                            creds = new Credentials(username, password);
                            replaceCredentials(creds);
                        } else {
                            // Cached credentials mean an earlier attempt was rejected. After three
                            // prompts the cache is cleared and the failure is fatal.
                            if (hasCountExceeded()) {
                                clearCredentials();
                                throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR",
                                                               "PRXY_TUNNEL_ERROR");
                            }

                            // need to ask user for credentials
                            if (getDisplayCount() != 0 && !auth.showQuestionDialog()) {
                                // From the second prompt on, the user is first asked to confirm;
                                // declining ends the attempt here.
                                clearCredentials();
                                throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR",
                                                               "PRXY_TUNNEL_ERROR");
                            }
                            // The prompt uses the challenge's realm, or the target host:port when
                            // none is given, and also shows the proxy's host:port.
                            String realm = (String)schemeParams.get("realm");
                            if (realm == null)
                                realm = hostPort.toString();
                            creds = auth.getUserCredentials(realm, proxyHostPort.toString());
                            if (creds == null) {
                                clearCredentials();
                                throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR",
                                                               "PRXY_TUNNEL_ERROR");
                            } else {
                                incrementDisplayCount();
                                replaceCredentials(creds);
                            }
                        }

                        authHandler.setCredentials(hostPort.toString(), creds);
                    }

                    // The handler is initialised with the challenge parameters before its response
                    // is requested.
                    authHandler.init(schemeParams);

                    // For a handler that closes the connection, the response is stored and
                    // RetryException asks the caller to reconnect and call connect again.
                    if (!authHandler.keepAlive()) {
                        response = authHandler.getResponse();
                        throw new RetryException();
                    } else {
                        keptAliveCount++;
                        response = authHandler.getResponse();

                        // A keep-alive handler with no response cannot continue the exchange, so
                        // the failure is treated as fatal.
                        if (response == null)
                            throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR",
                                                           "PRXY_TUNNEL_ERROR");
                    }
                }
            } catch (IOException e) {
                // Any other I/O failure during the tunnel exchange becomes a general connection
                // error.
                throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", e, "PRXY_TUNNEL_ERROR");
            }
        }

        throw new FatalProxyException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
    }
}
