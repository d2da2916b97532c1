package com.pelvaro.mvpn.interception;

import android.content.Context;

import com.pelvaro.mvpn.error.TunnelIOException;
import com.pelvaro.mvpn.mitm.ProxyHelper;
import com.pelvaro.mvpn.proxy.WebViewClientProxy;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import http.HttpMessage;
import http.HttpProcessor;
import app.mitm.SslExceptionUtils;
import tunnelresponse.TunnelResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Creates socket connections to either tunnel or directly connect the requests
 */
public class ProxyRequestHandler {

	/**
	 * Tag passed to every log call made by this handler.
	 */
	private static final String MITM_CONNECTION = "MITMv2-Connection";
	private static final String PROXY_RESPONSE_MESSAGE = "Connected to proxy";
	private static final String HTTP_VERSION = "HTTP/1.1";
	private static final String HTTP_DELIM = "\r\n";
	private static final int DEFAULT_HTTPS_PORT = 443;

	private final MitmLogger log = MitmLogger.getInstance();
	private final TunnelConfiguration tunnelConfiguration;
	private final SplitTunnelRules splitTunnelRules;

	/**
	 * Shared by every connection this handler serves, so only the first SSLHandshakeException
	 * across all of them is swallowed quietly; later ones close the socket.
	 */
	boolean firstHandshakeAttempt = true;

	public ProxyRequestHandler(TunnelConfiguration tc, SplitTunnelRules str) {
		tunnelConfiguration = tc;

		splitTunnelRules = str;

	}

	/**
	 * Handles HTTP requests. Opens a tunneled URL connection and spawns the
	 * thread that picks data from it and writes them to the outgoing stream.
	 * 
	 * @param socket
	 *            {@link Socket}
	 * 
	 * @param ctx
	 *            {@link Context}
	 * 
	 * @throws IOException
	 */
	private void tunnelHttp(Socket socket, HttpMessage httpMsg, Context ctx)
			throws IOException {

		// Marks the message as still in progress while the tunneled response is streamed back; the
		// HTTPS path sets true instead.
		httpMsg.setFinished(false);
		// With the WebView proxy on, a request whose user agent does not carry the secure browse
		// prefix is dropped before any tunnel is opened.
		if (WebViewClientProxy.isEnabled()
				&& !ProxyHelper.requestMatchesAgent(httpMsg,
						ProxyServer.getSecureBrowsePrefix())) {
			log.error(MITM_CONNECTION,
					"[HTTP] User-agent check failed closing socket.", null);
			ProxyHelper.closeSocket(socket);
			return;
		}

		// The tunneled connection always uses port 443, whatever port the request line names.
		HttpsURLConnection urlConnection = RequestHandler.openTunneledConnection(
				ctx, tunnelConfiguration, DEFAULT_HTTPS_PORT, httpMsg);

		InputStream inStream = TunnelResponseHandler.openTunnelStream(urlConnection,
				new TunnelResponseHandler(false, ctx, httpMsg.getRequestHeaders()
						.getUserAgent()), ctx, httpMsg, tunnelConfiguration);

		// Returns at once; the pipe task owns the stream, the socket output and the connection,
		// and closes them when the copy ends.
		StreamUtils.pipeAsync(inStream, socket.getOutputStream(),
				"[HTTP] Tunnel -> Application]", httpMsg, urlConnection);

	}

	/**
	 * Connect directly to the http or https. This is for fallback requests that
	 * are not to be processed by VPN headers.
	 * 
	 * @param incomingSocket
	 * @param httpMsg
	 */
	private void connectDirect(Socket incomingSocket, HttpMessage httpMsg,
			boolean isSSL) {

		// Without a request line there is no host or port to connect to, so the client socket is
		// closed and nothing is sent.
		if (incomingSocket == null || httpMsg == null
				|| httpMsg.getRequestLine() == null) {
			ProxyHelper.closeSocket(incomingSocket);
			return;
		}

		try {

			// Creates a direct connection
			Socket directSocket = RequestHandler.openDirectSocket(httpMsg);

			// For CONNECT the client only needs the 200 reply; the TLS bytes that follow are
			// relayed untouched by the two pipes below.
			if (isSSL) {

				String requestMsg = httpMsg.getRequestLine().getHost();

				int destPort = httpMsg.getRequestLine().getPort();

				ResponseHandler2.writeProxyHeaders(incomingSocket.getOutputStream(),
						requestMsg, destPort, PROXY_RESPONSE_MESSAGE,
						HTTP_VERSION + " 200 Connection Established");

			} else {

				// Plain HTTP is rebuilt from the parsed request line and headers, because the
				// original bytes were consumed by the parser.
				String requestMsg = httpMsg.getRequestLine().toString()
						+ HTTP_DELIM;
				requestMsg += httpMsg.getRequestHeaders().serialize(
						true, false);

				// Only methods that carry a body get the body appended; others are sent as headers
				// only.
				if (RequestHandler.isBodyMethod(httpMsg.getRequestLine().getMethod())) {
					// Append the message body to request message
					requestMsg += httpMsg.getBody();
				}

				// Write the request message to outgoing stream
				StreamUtils.writeSync(directSocket.getOutputStream(), requestMsg.getBytes(),
						"[Direct HTTP] from host to proxy");
			}

			// Creates thread that picks data from the direct socket and writes them
			// to the
			// outgoing stream.
			StreamUtils.pipeAsync(directSocket.getInputStream(),
					incomingSocket.getOutputStream(),
					"[Direct] From host to proxy", httpMsg,
					null);

			// Creates thread that picks data from incoming stream and writes them
			// to
			// the output stream.
			StreamUtils.pipeAsync(incomingSocket.getInputStream(),
					directSocket.getOutputStream(),
					"[Direct] From proxy to host", httpMsg,
					null);

		} catch (IOException ioe) {

			// Only the client socket is closed here; a direct socket opened before the failure is
			// left to its pipes.
			log.error(MITM_CONNECTION, "[Direct] Cannot create request from proxy: "
					+ ioe.getMessage(), null);
			ProxyHelper.closeSocket(incomingSocket);

		}

	}

	/**
	 * Analyzes and processes HTTPS request. Answers the CONNECT request,
	 * populates the incoming message into HttpMessage object and spawns the
	 * thread that picks data from tunneled URL connection and writes them to
	 * the outgoing stream.
	 * 
	 * @param socket
	 *            {@link Socket}
	 * 
	 * @param ctx
	 *            {@link Context}
	 * 
	 * @param host
	 *            destination host
	 * 
	 * @param port
	 *            destination port
	 * 
	 * @throws IOException
	 */
	private void tunnelHttps(Socket socket, Context ctx, String host, int port)
			throws IOException {
		// The CONNECT must be answered before the TLS wrap below, because the client starts its
		// handshake only after the 200.
		ResponseHandler2.writeProxyHeaders(socket.getOutputStream(),
				host, port, PROXY_RESPONSE_MESSAGE, HTTP_VERSION
						+ " 200 Connection Established");

		// From here on the client speaks to the returned socket, which carries the decrypted inner
		// request.
		Socket s = TunnelResponseHandler.createTunnelSocket(socket, ctx);

		// Process original request.
		log.debug(MITM_CONNECTION, "[HTTPS] VPN Tunnel created.", null);

		HttpMessage origHttpMsg = new HttpMessage();
		// Set before parsing the inner request; contrast the false set on plain HTTP.
		origHttpMsg.setFinished(true);

		// Parse the original HTTPS request and populate it into HttpMessage
		// object.
		HttpProcessor.getInstance().processRequest(s, origHttpMsg);

		log.debug(MITM_CONNECTION, "[HTTPS] Original request analyzed.", null);

		// The user agent check runs again on the inner request, since the CONNECT line gave no
		// view of the real headers.
		if (WebViewClientProxy.isEnabled()
				&& !ProxyHelper.requestMatchesAgent(origHttpMsg,
						ProxyServer.getSecureBrowsePrefix())) {
			log.error(MITM_CONNECTION,
					"[HTTPS] User-agent check failed closing socket.", null);

			ProxyHelper.closeSocket(socket);
			return;
		}

		// Creates a HttpsUrlConnection with Tunnel configuration.
		HttpsURLConnection urlConnection = RequestHandler.openTunneledConnection(
				ctx, tunnelConfiguration, DEFAULT_HTTPS_PORT, origHttpMsg);

		log.debug(MITM_CONNECTION,
				"[HTTPS] Established VPN connection to HTTPS host: ",
				urlConnection.getURL().toString());

		TunnelResponseHandler responseHandler = new TunnelResponseHandler(false, ctx, origHttpMsg
				.getRequestHeaders().getUserAgent());

		InputStream inStream;

		// An SSLException here is swallowed when the retry policy allows it; the client socket is
		// then left open with nothing piped to it.
		try {
			// Returns an input stream fetched from HttpsUrl connection.
			inStream = TunnelResponseHandler.openTunnelStream(urlConnection,
					responseHandler, ctx, origHttpMsg,
							tunnelConfiguration);

			// Creates thread that picks data from URL connection and writes them
			// to
			// outgoing stream.
			StreamUtils.pipeAsync(inStream,
					s.getOutputStream(), "[HTTPS] Tunnel -> Application]",
					origHttpMsg, urlConnection);

		} catch (SSLException se) {

			log.warning(MITM_CONNECTION, "[HTTPS] Handling SSLException for host: ",
					origHttpMsg.getRequestLine().getHost());

			if (!SslExceptionUtils.handleClientCertException(ctx, true, se)) {

				throw se;
			}

		}

	}

	/**
	 * Parses the incoming request and validates the proxy id. Challenges the
	 * client when it cannot be validated, otherwise tunnels the request or
	 * connects directly to the host according to the split tunnel rules.
	 * 
	 * @param socket
	 *            {@link Socket}
	 * @param ctx
	 *            {@link Context}
	 * @param localProxyId
	 */
	public void handleConnection(Socket socket, Context ctx, String localProxyId) {

		// A null socket is ignored quietly, with nothing logged.
		if (socket == null) { return; }

		String originalHost = null;

		boolean isSSL = false;

		try {

			HttpMessage origHttpMsg = new HttpMessage();

			// Parse request and populate HttpMessage object.
			HttpProcessor.getInstance().processRequest(socket, origHttpMsg);

			// Matches User-agent between the original request and secure browse.
			log.debug(MITM_CONNECTION, "[Proxy] Validating request", null);

			// When the WebView proxy is on, the proxy id check is skipped here and left to the
			// user agent checks in the tunnel paths.
			if (ProxyHelper.requestMatchesAgent(origHttpMsg, localProxyId)
					|| WebViewClientProxy.isEnabled()) { // Expect UA header

				originalHost = origHttpMsg.getRequestLine().getHost();

				int destPort = origHttpMsg.getRequestLine().getPort();

				// CONNECT marks an HTTPS request; every other method is treated as plain HTTP.
				isSSL = origHttpMsg.getRequestLine().getMethod()
						.equalsIgnoreCase("CONNECT");

				// Log the whole original message
				log.logRawRequest(origHttpMsg);

				// With no split tunnel rules every host is connected to directly.
				if (splitTunnelRules != null
						&& splitTunnelRules.shouldTunnel(originalHost)) {

					if (isSSL) {

						log.debug(MITM_CONNECTION,
								"[Proxy] Preparing HTTPS request to be tunneled",
								null);

						// Tunnels the HTTPS request to the destination host.
						tunnelHttps(socket, ctx, originalHost, destPort);

					} else {

						log.debug(MITM_CONNECTION,
								"[Proxy] Preparing HTTP request to be tunneled", null);

						tunnelHttp(socket, origHttpMsg, ctx);
					}
				} else {
					log.debug(MITM_CONNECTION,
							"[Proxy] Connecting directly to host", null);

					connectDirect(socket, origHttpMsg, isSSL);

				}

			} else {

				log
				.warning(MITM_CONNECTION,
						"[Proxy] Proxy ID could not be validated, challenging client...",
						null);
				// The client gets an auth challenge rather than a closed socket, so it can retry
				// with the proxy id.
				ResponseHandler2.sendProxyAuthChallenge(socket);

			}
		} catch (TunnelIOException te) {

			// Caught before IOException so tunnel failures get their own message; the socket is
			// closed either way.
			log.error(MITM_CONNECTION, "[Proxy] VPN Client Exception found: "
					+ te.getMessage(), null);
			ProxyHelper.closeSocket(socket);

		} catch (SSLHandshakeException se) {
			// Quietly return once, the first time it occurs. On the subsequent attempts log an error
			// then close the connection.

			if (firstHandshakeAttempt) {
				firstHandshakeAttempt = false;
				return;
			}

			log.error(MITM_CONNECTION,
					"[Proxy] SSLHandshakeException found, dropping connection: ",
					se.getMessage());
			ProxyHelper.closeSocket(socket);

		} catch (IOException e) {
			log.error(MITM_CONNECTION,
					"[Proxy] IOException found, dropping connection: ", e.getMessage());
			ProxyHelper.closeSocket(socket);
		}

	}
}
