/*
 * Callbacks for one proxied connection: open result, incoming data and closure.
 */
package app.tcpproxy;

public interface TcpProxyListener {
    void connectionOpenResponse(boolean success);

    void onClosed();

    void onData(byte[] buffer, int offset, int count);
}
