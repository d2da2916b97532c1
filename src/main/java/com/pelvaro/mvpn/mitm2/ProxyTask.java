/*
 * Serves one client connection to the local proxy. call reads the first chunk the client sends and
 * authorizes it from a User-Agent line containing the trusted agent or, failing that, from a
 * Proxy-Authorization line. It then opens a tunnel for a CONNECT request or hands the bytes
 * already read to MitmServer for plain HTTP. Unauthorized clients have their socket closed, and
 * they first receive a 407 challenge when no User-Agent check is required.
 */
package com.pelvaro.mvpn.mitm2;

import android.net.TrafficStats;
import android.text.TextUtils;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.proxy.WebViewClientProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger2;

public class ProxyTask extends SocketTask {
    /**
     * Receives plain HTTP connections together with the bytes already read.
     */
    private final MitmServer httpHandler;
    /**
     * Opens the tunnel for CONNECT requests.
     */
    private final ConnectionPool tunnelHandler;
    private static Logger2 logger = Logger2.getInstance();
    /**
     * Captures host and port from text starting with CONNECT, so "CONNECT example.com:443
     * HTTP/1.1" gives example.com and 443; the host part cannot contain a colon.
     */
    private static final Pattern CONNECT_PATTERN = Pattern.compile("^CONNECT[ \\t]+([^:]+):(\\d+).*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Unanchored and without DOTALL, so a match runs from "Proxy-Authorization" to the end of that
     * line, header name included.
     */
    private static final Pattern PROXY_AUTH_PATTERN = Pattern.compile("Proxy-Authorization.*",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Same form as the pattern above, for the User-Agent line.
     */
    private static final Pattern USER_AGENT_PATTERN = Pattern.compile("User-Agent.*",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);


    /**
     * The client socket this task reads from and passes on.
     */
    Socket socket3;


    public ProxyTask(Socket socket, ConnectionPool tunnelHandler, MitmServer httpHandler) {
        this.socket3 = socket;
        this.tunnelHandler = tunnelHandler;
        this.httpHandler = httpHandler;

    }

    private void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ioe) {
            logger.error("MVPN-MITM-ProxyTask", "Failed to close socket, this can be ignored." + ioe.getMessage());
        }
    }

    /**
     * Drops everything up to and including the first colon, which is the header name, and then
     * trims, so "Proxy-Authorization: Basic abc" becomes "Basic abc". Without a colon the whole
     * string is used; a null or empty string is unauthorized.
     */
    private boolean authorize( String auth2) {
        boolean authorized = false;
        if (!TextUtils.isEmpty(auth2)) {
            int indexAuth = auth2.indexOf(':');
            auth2 = auth2.substring(indexAuth + 1);
            auth2 = auth2.trim();
            authorized = isAuthorized(auth2);
        }
        logger.debug("MVPN-MITM-ProxyTask","Connection authorized = " + authorized);
        return authorized;
    }

    /**
     * Sends an HTTP 407 Proxy Authentication Required challenge response to the client
     * and closes the socket afterwards.
     *
     * @param proxySocket The socket associated with the connection between us and the client.
     */
    private void sendAuthChallenge(Socket proxySocket) {
        logger.debug("MVPN-MITM-ProxyTask","Sending proxy authentication request to client...");
        String response = "HTTP/1.1 407 Proxy Authentication Required\r\n" +
                "Proxy-Authenticate: Basic realm=mitmProxy\r\n" +
                "\r\n";
        try {
            OutputStream proxyToClientOS = proxySocket.getOutputStream();
            proxyToClientOS.write(response.getBytes());
            proxyToClientOS.flush();
        } catch (IOException e) {
            logger.error("MVPN-MITM-ProxyTask",
                    "Failed to send proxy authentication challenge response to client: "
                            + e.getMessage());
        }
        finally {
            // Closed even when writing fails, so no further data flows after the challenge.
            closeQuietly(proxySocket);
        }
    }


    /**
     * A comma-separated value is authorized when any part passes Helper's check, so "Basic a,Basic
     * b" passes if either part does.
     */
    private boolean isAuthorized(String authString) {
        boolean authorized = false;

        if (authString != null) {
            if (authString.contains(",")) {
                String[] authStrings = authString.split(",");
                for (String auth : authStrings) {
                    authorized = Helper.isValidProxyAuthorization(auth);
                    if (authorized)
                        break;
                }
            } else {
                authorized = Helper.isValidProxyAuthorization(authString);
            }
        }

        return authorized;
    }

    private   void rejectConnection(Socket proxySocket) {
        logger.error("MVPN-MITM-ProxyTask","Proxy Authentication failed, dropping connection...");
        closeQuietly(proxySocket);
    }

    @Override
    public Socket call() throws IOException {

            // Tags this thread's traffic with the thread id, cast to int, for per-tag traffic
            // statistics.
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            byte[] messageBytes = new byte[40 * 1024];

            byte[] response =  messageBytes;
            // Only this single read is inspected; the patterns see whatever part of the request
            // arrived in it, up to 40 KiB.
            int n = socket3.getInputStream().read(response);
            // Decoded as US-ASCII for matching; the byte buffer itself is passed on unchanged for
            // plain HTTP.
            String connHeaderStr = new String(response, 0, n, StandardCharsets.US_ASCII);
            Matcher mConnect = CONNECT_PATTERN.matcher(connHeaderStr);
            Matcher mAuthorize = PROXY_AUTH_PATTERN.matcher(connHeaderStr);

            Matcher mUserAgent = USER_AGENT_PATTERN.matcher(connHeaderStr);
            boolean authorized = false;
            String userAgentValue = null;
            String remoteServer = null;
            String authenticateHeader = null;
            int remotePort = -1;
            if (mConnect.find()) {
                remoteServer = mConnect.group(1);
                remotePort = Integer.parseInt(mConnect.group(2));
            }

            if (mUserAgent.find()) {
                userAgentValue = mUserAgent.group();
                // The whole matched line, header name included, is searched for the trusted agent
                // string.
                if (userAgentValue != null &&  userAgentValue.contains(Helper.getTrustedUserAgent())) {
                    authorized = true;
                }
            }

            // If connection is not authorized by UserAgent then validate Proxy-Authorization
            if (!authorized) {
                if (mAuthorize.find()) {
                    authenticateHeader = mAuthorize.group();
                    authorized = authorize(authenticateHeader);
                }

                // If the connection is still not authorized and no UserAgent check is required,
                // send the required authentication header in the response.
                if (!authorized && !WebViewClientProxy.isUserAgentCheckRequired()) {
                    // The challenge is sent and the socket closed here; the rejection branch below
                    // closes it again, which has no effect on an already closed socket.
                    sendAuthChallenge(socket3);
                }
            }

            logger.debug("MVPN-MITM-ProxyTask","ConnectionAuthorized= " + authorized + ", UserAgentCheckRequired=" + WebViewClientProxy.isUserAgentCheckRequired());

            if (authorized) {
                // remotePort stays -1 unless CONNECT matched, so these checks together identify a
                // tunnel request.
                if (remoteServer != null && remotePort != -1) {
                    logger.debug("MVPN-MITM-ProxyTask","httpsopen " + socket3.toString());
                    logger.debug("MVPN-MITM-ProxyTask","Remote Host:" + remoteServer + " RemotePort: " + remotePort);
                    tunnelHandler.openTunnel(socket3, remoteServer, remotePort);

                } else {
                    logger.debug("MVPN-MITM-ProxyTask","httpopen " + socket3.toString());
                    // Passing the buffer and n lets MitmServer process the bytes already consumed
                    // from the stream.
                    httpHandler.handleConnection(messageBytes, n, socket3);
                }
            }
            // Drop connection if  Proxy authentication fails(Both ProxyAuthorization and UserAgent fails).
            else {
                rejectConnection(socket3);
            }

            // The Callable result is always null; the outcome is carried by handing off or closing
            // the socket.
            return null;

    }
}
