/*
 * Static helpers that turn an intercepted HttpMessage into an outbound connection, either tunneled
 * to the gateway under its secure-browse path or made directly to the origin. Both
 * HttpsURLConnection paths first strip the secure-browse user-agent prefix and
 * Proxy-Authorization. They then build the target URI, copy the remaining request headers, set the
 * method and, for DELETE, PATCH, POST and PUT, stream the body before connecting. openDirectSocket
 * gives a plain TCP socket to the same host and port. The prefix comes from ProxyServer, so
 * stripping only acts after ProxyServer.start recorded a non-empty one.
 */
package com.pelvaro.mvpn.interception;

import http.HttpMessage;

import app.tunnel2.ClientCertSocketFactory;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class RequestHandler {
    private static final MitmLogger logger = MitmLogger.getInstance();
    /**
     * Matched against the upper-cased method, so matching is case-insensitive.
     */
    private static final List postMethods = new ArrayList(Arrays.asList("DELETE", "PATCH", "POST", "PUT"));

    /**
     * Example: if MdxWorx returns ("App", "Custom/1.0") and userAgent contains "App", the result
     * is "Custom/1.0". A null first element replaces any agent, and an empty or missing second
     * element leaves userAgent unchanged. userAgent must be non-null whenever the first element is
     * non-null.
     */
    public static String overrideUserAgent(String userAgent) {
        Pair<String, String> mdxWorxUserAgent = MdxWorx.getUserAgent();
        if (mdxWorxUserAgent != null && !TextUtils.isEmpty(mdxWorxUserAgent.second)) {
            if (mdxWorxUserAgent.first == null || userAgent.contains(mdxWorxUserAgent.first)) {
                return mdxWorxUserAgent.second;
            }
        }
        return userAgent;
    }

    public static URI buildDirectUri(HttpMessage message) throws URISyntaxException {
        String protocol;
        String host;
        int defaultPort;

        // isFinished() alone selects the scheme: true gives https with default port 443, false
        // gives http with 80.
        if (message.isFinished()) {
            protocol = "https";
            defaultPort = 443;
        } else {
            protocol = "http";
            defaultPort = 80;
        }

        // Set host and port if needed
        if (message.getRequestLine().getHost() != null && !message.getRequestLine().getHost().isEmpty()) {
            host = message.getRequestLine().getHost();
        } else {
            host = message.getRequestHeaders().getHost(false);
        }
        int port;
        // Port precedence is request line, then Host header, then the scheme default; -1 means
        // absent at each level.
        if (message.getRequestLine().getPort() != -1) {
            port = message.getRequestLine().getPort();
        } else if (message.getRequestHeaders().getPort() != -1) {
            port = message.getRequestHeaders().getPort();
        } else {
            // Default port
            port = defaultPort;
        }

        // The multi-argument URI constructor quotes characters that are illegal in each component
        // and throws URISyntaxException for an invalid combination.
        return new URI(protocol, message.getRequestLine().getUserInfo(), host, port,
                message.getRequestLine().getPath(), message.getRequestLine().getQuery(),
                message.getRequestLine().getFragment());
    }

    public static URI buildSecureBrowseUri(String gateway, int port, HttpMessage postRequest) throws URISyntaxException {
        StringBuilder path = new StringBuilder();
        path.append("/SecureBrowse");
        path.append("/");

        path.append(postRequest.isFinished() ? "https" : "http");
        path.append("/");

        // Unlike buildDirectUri, an empty host on the request line is used as is; only null falls
        // back to the Host header.
        if (postRequest.getRequestLine().getHost() != null) {
            path.append(postRequest.getRequestLine().getHost());
        } else {
            path.append(postRequest.getRequestHeaders().getHost(false));
        }

        path.append(portSuffix(postRequest));
        path.append(postRequest.getRequestLine().getPath());

        return new URI("https", null, gateway, port, path.toString(), postRequest.getRequestLine().getQuery(), postRequest.getRequestLine().getFragment());
    }

    /**
     * A TunnelException is logged and not rethrown. The method then returns the connection as it
     * stood, which is null if the failure came before openConnection. A URISyntaxException is
     * wrapped in IOException.
     */
    public static HttpsURLConnection openTunneledConnection(Context cxt, TunnelConfiguration config, int port, HttpMessage postRequest) throws IOException {
        HttpsURLConnection connection = null;

        try {
            MitmLogger logger = RequestHandler.logger;
            String tag = "MITMv2-RequestHandler";

            // Strip proxy-specific headers before connecting
            stripUserAgentPrefix(postRequest);
            stripProxyAuthorization(postRequest);

            URI tunneledUri = buildSecureBrowseUri(config.getAgHost(), port, postRequest);

            logger.debug(tag, "[Tunneled] Preparing connection to: ", tunneledUri.toString());

            connection = (HttpsURLConnection) tunneledUri.toURL().openConnection();

            // The client-certificate factory authenticates this connection to the gateway; it has
            // to be set before connect.
            connection.setSSLSocketFactory(ClientCertSocketFactory.getInstance(cxt, config));
            // Redirects are not followed, so 3xx responses come back to the caller as they are.
            connection.setInstanceFollowRedirects(false);

            addHeaders(postRequest, connection, config);

            logger.debug(tag, "[Tunneled] Using request method: ", postRequest.getRequestLine().getMethod());
            connection.setRequestMethod(postRequest.getRequestLine().getMethod());

            // Writing the body calls getOutputStream, which connects. logGatewayRequest afterwards
            // may therefore find the request properties unreadable, a case MitmLogger tolerates.
            if (isBodyMethod(postRequest.getRequestLine().getMethod())) {
                writeRequestBody(postRequest, connection);
            }
            logger.logGatewayRequest(connection, postRequest, tunneledUri);
            connection.connect();
        } catch (URISyntaxException e) {
            logger.error("MITMv2-RequestHandler", "[Tunneled] Failed to create URI!!", e.getMessage());
            throw new IOException(e);
        } catch (TunnelException e) {
            logger.error("MITMv2-RequestHandler", "[Tunneled] Failed to secure connection: ", e.getMessage());
        }
        return connection;
    }

    /**
     * Fixed-length mode sets Content-Length to the body size and streams without buffering; it
     * must be set before getOutputStream. A null or empty body writes nothing, so no output stream
     * is opened.
     */
    public static void writeRequestBody(HttpMessage postRequest, HttpsURLConnection connection) throws IOException {
        if ((postRequest.getBody() != null) && (postRequest.getBody().length > 0)) {
            connection.setFixedLengthStreamingMode(postRequest.getBody().length);
            connection.setDoOutput(true);
            StreamUtils.writeSync(connection.getOutputStream(), postRequest.getBody(), "From Application");
        }
    }

    /**
     * addRequestProperty keeps every value of multi-valued headers, so the configuration's cookie
     * is added alongside any client cookie. setRequestProperty then replaces any copied host value
     * with the gateway host.
     */
    private static void addHeaders(HttpMessage postRequest, HttpsURLConnection connection, TunnelConfiguration config) {
        if (postRequest.getRequestHeaders() != null) {
            for (Map.Entry<String, List<String>> headers : postRequest.getRequestHeaders().asMap().entrySet()) {
                for (String header : headers.getValue()) {
                    connection.addRequestProperty(headers.getKey(), header);
                }
            }
        }

        connection.addRequestProperty("cookie", config.getCookie());
        final String hostHeader = config.getAgHost();
        connection.setRequestProperty("host", hostHeader);
        connection.setRequestProperty("x-citrix-gateway", hostHeader);
    }

    /**
     * Example: port 8080 gives ":8080". A finished request on 80 or 443 gives "", an unfinished
     * one on 80 gives ":80", and no port anywhere gives "".
     */
    private static String portSuffix(HttpMessage postRequest) {
        int port;

        if (postRequest.getRequestLine().getPort() != -1) {
            port = postRequest.getRequestLine().getPort();
        } else if (postRequest.getRequestHeaders().getPort() != -1) {
            port = postRequest.getRequestHeaders().getPort();
        } else {
            port = -1;
        }

        if (port > 0) {
            if (postRequest.isFinished() && 80 == port) {
                return "";
            } else if (postRequest.isFinished() && 443 == port) {
                return "";
            } else {
                return ":" + port;
            }
        } else {
            return "";
        }
    }

    public static boolean isBodyMethod(String method) {
        if (method == null) {
            return false;
        }
        return postMethods.contains(method.toUpperCase());
    }

    /**
     * URISyntaxException is wrapped in IOException, and I/O failures while connecting propagate
     * unchanged.
     */
    public static HttpsURLConnection openDirectConnection(HttpMessage postRequest) throws IOException {
        MitmLogger logger = RequestHandler.logger;
        String tag = "MITMv2-RequestHandler";
        try {
            // Strip proxy-specific headers before connecting
            stripUserAgentPrefix(postRequest);
            stripProxyAuthorization(postRequest);

            URI directUri = buildDirectUri(postRequest);

            logger.debug(tag, "[Direct] Preparing connection to: ", directUri.toString());

            HttpsURLConnection connection = (HttpsURLConnection) directUri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);

            // Headers are copied after stripping, so Proxy-Authorization and the user-agent prefix
            // do not reach the origin.
            if (postRequest.getRequestHeaders() != null && postRequest.getRequestHeaders().asMap() != null) {
                for (Map.Entry<String, List<String>> headers : postRequest.getRequestHeaders().asMap().entrySet()) {
                    for (String header : headers.getValue()) {
                        connection.addRequestProperty(headers.getKey(), header);
                    }
                }
            }

            logger.debug(tag, "[Direct] Using request method: ", postRequest.getRequestLine().getMethod());
            connection.setRequestMethod(postRequest.getRequestLine().getMethod());

            if (isBodyMethod(postRequest.getRequestLine().getMethod())) {
                writeRequestBody(postRequest, connection);
            }

            // Allows us to read response headers and such...we stream the data - so no stream is open at this point.
            connection.connect();

            logger.debug(tag, "[Direct] Established connection to: ", connection.getURL().toString());

            return connection;
        } catch (URISyntaxException e) {
            logger.error(tag, "[Direct] Failed to create URI!!", e.getMessage());
            throw new IOException(e);
        }
    }

    public static Socket openDirectSocket(HttpMessage message) throws IOException {
        URI target;

        try {
            // URI building reads only the request line and host headers, so stripping afterwards
            // does not change the target.
            target = buildDirectUri(message);
        } catch (URISyntaxException e) {
            RequestHandler.logger.error("MITMv2-RequestHandler", "Could not create an URI to connect to: ", e.getMessage());
            throw new IOException(e);
        }

        // Before the connection we strip the headers:
        RequestHandler.stripUserAgentPrefix(message);
        RequestHandler.stripProxyAuthorization(message);

        Socket socket = new Socket();

        // Read timeout of 60 seconds
        socket.setSoTimeout(60 * 1000);
        // 80 KiB socket buffers
        socket.setReceiveBufferSize(80 * 1024);
        socket.setSendBufferSize(80 * 1024);
        // Disable Nagle's algorithm
        socket.setTcpNoDelay(true);

        // A blocking connect without a connect timeout; the 60 s value above applies to reads
        // only.
        socket.connect(new InetSocketAddress(target.getHost(), target.getPort()));

        return socket;
    }

    public static void stripProxyAuthorization(HttpMessage message) {
        if (message != null && message.getRequestHeaders() != null) {
            message.getRequestHeaders().removeHeader("Proxy-Authorization", true);
        }
    }

    public static void stripUserAgentPrefix(HttpMessage message) {
        if (message != null && message.getRequestHeaders() != null) {
            String agent = message.getRequestHeaders().getHeader("user-agent");
            if (agent != null) {
                String prefix = ProxyServer.getSecureBrowsePrefix();
                if (prefix != null && !prefix.isEmpty()) {
                    // Example with prefix "SB ": an agent equal to "SB " removes the header, while
                    // "Mozilla SB x" becomes "Mozilla x", since replace drops every occurrence.
                    if (prefix.equals(agent)) {
                        message.getRequestHeaders().removeHeader("user-agent", false);
                    } else if (agent.contains(prefix)) {
                        String resultingValue = agent.replace(prefix, "");
                        overrideUserAgent(resultingValue);
                        message.getRequestHeaders().setHeader("user-agent", resultingValue);
                    }
                }
            }
        }
    }
}
