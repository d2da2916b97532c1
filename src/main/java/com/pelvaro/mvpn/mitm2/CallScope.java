/*
 * Wraps an existing Socket and forwards every call to it, except that getInputStream hands back a
 * ProtectedInputStream built from the stored key and offset over the wrapped socket's own input
 * stream. The Socket state this object inherits is never used: binding, connecting, options,
 * shutdown and close all act on the wrapped socket. This lets the object be passed anywhere a
 * Socket is expected.
 */
package com.pelvaro.mvpn.mitm2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * Socket wrapper that delegates everything to the wrapped socket, except that
 * its input stream is read through a ProtectedInputStream.
 */
public class CallScope extends Socket {

	/**
	 * The real socket that every override reads or changes; it must be non-null before any method
	 * is called.
	 */
	Socket socket;
	/**
	 * Passed unchanged to each ProtectedInputStream this wrapper creates; this class itself never
	 * reads or changes it.
	 */
	byte[] key;
	/**
	 * Passed together with key to each ProtectedInputStream; nothing here checks its range.
	 */
	int offset;

	/**
	 * Connecting the wrapped socket is what makes isConnected and the address getters report a
	 * connection, since they ask the same socket.
	 */
	@Override
	public void connect(SocketAddress endpoint) throws IOException {
		socket.connect(endpoint);
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}
	/**
	 * Stores the socket, key and offset without copying, so the key array stays shared with the
	 * caller and later changes to it reach streams created afterwards.
	 */
	CallScope(Socket socket, byte[] key, int offset) {
	   this.socket = socket;
	   this.key = key;
	   this.offset = offset;
	}

	@Override
	public void bind(SocketAddress localAddr) throws IOException {
		socket.bind(localAddr);
	}

	/**
	 * Closes only the wrapped socket; any Throwable it raises, including IOException, is rethrown
	 * unchanged through rethrow because this override declares no checked exceptions.
	 */
	@Override
	public synchronized void close() {

		try {
			socket.close();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public SocketChannel getChannel() {
		return socket.getChannel();
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	/**
	 * Each call builds a new ProtectedInputStream over the wrapped socket's stream, so two calls
	 * give two separate wrapper objects over one underlying stream; callers should keep and reuse
	 * the first.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
			return new ProtectedInputStream(key, offset, socket.getInputStream());
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return socket.getKeepAlive();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return socket.getOOBInline();
	}

	/**
	 * Output is not wrapped: bytes written here go straight to the wrapped socket's stream.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return socket.getReuseAddress();
	}

	@Override
	public synchronized int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	@Override
	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return socket.getTrafficClass();
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}


	@Override
	public void sendUrgentData(int value) throws IOException {
		socket.sendUrgentData(value);
	}

	@Override
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		socket.setKeepAlive(keepAlive);
	}

	@Override
	public void setOOBInline(boolean oobinline) throws SocketException {
		socket.setOOBInline(oobinline);

	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth) {
		socket.setPerformancePreferences(connectionTime, latency, bandwidth);

	}

	@Override
	public synchronized void setReceiveBufferSize(int size) throws SocketException {

		socket.setReceiveBufferSize(size);
	}

	@Override
	public void setReuseAddress(boolean reuse) throws SocketException {
		socket.setReuseAddress(reuse);
	}

	@Override
	public synchronized void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	@Override
	public void setSoLinger(boolean on, int timeout) throws SocketException {
		socket.setSoLinger(on, timeout);

	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public void setTrafficClass(int value) throws SocketException {
		socket.setTrafficClass(value);
	}

	@Override
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	/**
	 * Reports the wrapped socket's description, so log lines show its real endpoints.
	 */
	@Override
	public String toString() {
		return socket.toString();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so no throws clause is needed; the
		// RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
		// that branch end.
		throw (T) thrown;
	}

}
