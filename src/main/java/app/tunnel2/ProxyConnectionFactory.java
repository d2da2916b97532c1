/*
 * Accepts client sockets for the tunnel proxy and hands each one, on the shared TunnelExecutors
 * pool, to a new ProxyRequestHandler. Each handler gets the configuration, its split-tunnel rules
 * and the endpoint. The constructor rejects a missing configuration, so every handler is given
 * one.
 */
package app.tunnel2;

import android.content.Context;
import android.net.TrafficStats;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.interception.MitmLogger;
import com.pelvaro.mvpn.interception.ProxyRequestHandler;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.net.Socket;
import java.net.SocketException;

import lombok.SneakyThrows;

public class ProxyConnectionFactory {

    private static final MitmLogger log = MitmLogger.getInstance();

    private TunnelConfiguration configuration;
    private String endpoint;
    private SplitTunnelRules splitTunnelRules;

    public ProxyConnectionFactory(TunnelConfiguration configuration, String endpoint) throws TunnelException {
        this.configuration = configuration;
        this.endpoint = endpoint;
        if (configuration == null) {
            log.error("MITMv2-ProxyConnFact", "Missing tunnel configuration", null);
            throw new TunnelException("Missing tunnel configuration.");
        } else {
            // Split-tunnel rules are read once here and shared by every handler this factory
            // creates.
            this.splitTunnelRules = configuration.getSplitTunnelRules();
        }
    }

    private void handleConnection(Socket clientSocket, Context context) {
        // Tags this pool thread's socket traffic with its thread id for TrafficStats, with the
        // long id cast to int.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        ProxyRequestHandler proxyHandler = new ProxyRequestHandler(this.configuration, this.splitTunnelRules);
        proxyHandler.handleConnection(clientSocket, context, this.endpoint);
    }

    @SneakyThrows
    public void submitConnection(Socket clientSocket, Context context) {
        // A null or already closed socket is refused at once instead of being queued.
        if (clientSocket != null && !clientSocket.isClosed()) {
            Runnable handler = () -> this.handleConnection(clientSocket, context);
            TunnelExecutors.getExecutor().submit(handler);
        } else {
            // SneakyThrows lets this checked SocketException escape even though the method
            // declares no throws clause.
            throw new SocketException("Cannot handle connection, socket from client is null or closed...");
        }
    }
}
