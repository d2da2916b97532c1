/*
 * Handle for writing to and closing one proxied connection.
 */
package app.tcpproxy;

public interface TcpProxyConnection {
    void close();

    void write(byte[] buffer, int offset, int count);
}
