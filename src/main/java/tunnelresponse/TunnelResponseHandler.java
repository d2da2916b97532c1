package tunnelresponse;

import android.content.Context;

import app.tunnel2.ServerTlsSocketFactory;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.error.TunnelIOException;
import com.pelvaro.mvpn.interception.GatewaySession;
import com.pelvaro.mvpn.interception.MitmLogger;
import com.pelvaro.mvpn.interception.ResponseHandler2;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import http.HttpHeaders;
import http.HttpMessage;

/**
 * Hands the gateway's answer to a tunnelled request back to the client: the status line and headers go into the
 * client's HttpMessage, and the gateway's sign of an expired session is reported to the GatewaySession.
 */
public class TunnelResponseHandler {
    private static final String TAG = "MITMv2-TunnelResponse";
    private static final MitmLogger log = MitmLogger.getInstance();

    private final boolean direct;
    private final Context context;
    private final String userAgent;

    /**
     * @param direct whether the answer comes straight from the host rather than through the gateway, which has no
     *               session to check
     */
    public TunnelResponseHandler(boolean direct, Context context, String userAgent) {
        this.direct = direct;
        this.context = context;
        this.userAgent = userAgent;
    }

    /**
     * The response stream of the tunnelled connection, led by the status line and headers; a connection that could
     * not be set up (null) throws TunnelIOException.
     */
    public static InputStream openTunnelStream(HttpsURLConnection connection, TunnelResponseHandler handler,
            Context context, HttpMessage message, TunnelConfiguration configuration) throws IOException {
        if (connection == null) {
            throw new TunnelIOException("No tunnelled connection to " + configuration.getAgHost());
        }
        handler.readResponse(connection, message);
        return ResponseHandler2.openResponseStream(message, connection);
    }

    /** The accepted client socket as the server side of TLS, with the tunnel's certificate, after the handshake. */
    public static Socket createTunnelSocket(Socket socket, Context context) throws IOException {
        try {
            SSLSocket tlsSocket = (SSLSocket) ServerTlsSocketFactory.getInstance(context)
                    .createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
            tlsSocket.startHandshake();
            return tlsSocket;
        } catch (TunnelException e) {
            throw new TunnelIOException("No tunnel certificate: " + e.getMessage());
        }
    }

    private void readResponse(HttpsURLConnection connection, HttpMessage message) throws IOException {
        message.setStatusLine(connection.getHeaderField(0));
        HttpHeaders headers = new HttpHeaders();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null) {
                headers.addHeaders(field.getKey(), field.getValue());
            }
        }
        message.setResponseHeaders(headers);
        log.logGatewayResponse(connection, message);

        GatewaySession session = GatewaySession.getInstance();
        if (!direct && session != null && isSessionExpired(connection)) {
            log.debug(TAG, "Gateway session expired for the request of ", userAgent);
            session.onCookieExpired(message.getRequestHeaders().getCookie(), context);
        }
    }

    /** The gateway's sign of an expired session: a redirect to its logon page, or a 401/403 that says so. */
    private static boolean isSessionExpired(HttpsURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status == 302) {
            return "/vpn/index.html".equalsIgnoreCase(connection.getHeaderField("Location"));
        }
        return (status == 401 || status == 403) && Boolean.parseBoolean(connection.getHeaderField("X-Citrix-Session-Expired"));
    }
}
