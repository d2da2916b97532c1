/*
 * Adapts a native UDT socket, reached through UDT_JNI, to the java.net.Socket API so callers can
 * use it like an ordinary socket. The public constructor creates an IPv4 stream socket, optionally
 * initialises SSL on it, then connects. A successful connect creates the UDTInputStream and
 * UDTOutputStream that the stream getters return. Closed and connected state is read from the
 * native layer on every call through udt_getsockstate, while bound and shutdown state live in Java
 * fields. Options go through udt_getsockopt and udt_setsockopt with UDT_BOTH, and most TCP-only
 * options throw SocketException.
 */
package com.pelvaro.client.io.net.ip.udt;

import com.pelvaro.udtlibrary.UDT_JNI;
import com.pelvaro.udtlibrary.UDT_JNI.UDTException;
import com.pelvaro.udtlibrary.UDT_JNI.UDTSOCKET;
import com.pelvaro.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class UDTSocket extends Socket
{
	// Socket family/type and option ids as passed to UDT_JNI
	private static final int AF_INET = 2;
	private static final int AF_INET6 = 10;
	private static final int SOCK_STREAM = 1;
	private static final int SOCK_DGRAM = 2;
	private static final int UDT_BOTH = 1;
	private static final int UDT_SNDBUF = 5;
	private static final int UDT_RCVBUF = 6;
	private static final int UDT_LINGER = 7;
	private static final int UDT_SNDTIMEO = 15;
	private static final int UDT_RCVTIMEO = 16;
	private static final int UDT_REUSEADDR = 17;
	private static final int UDT_MAXBW = 18;
	/**
	 * Timeout value meaning no limit: setSoTimeout stores it in place of 0, and getSoTimeout maps
	 * it back to 0.
	 */
	private static final int UDT_RCV_UNLIMITED = -1;

	/**
	 * Set to true by bind() and by a successful connect(). Nothing in this class sets it back to
	 * false.
	 */
	private boolean bound = false;
	/**
	 * Shared by close() and isClosed() so that a state query cannot interleave with the native
	 * close sequence.
	 */
	private final Object closeLock = new Object();
	/**
	 * Tracked only in Java. shutdownInput and shutdownOutput set these flags after closing the
	 * matching stream, and the stream getters refuse once they are set.
	 */
	private boolean inputShutdown = false;
	private boolean outputShutdown = false;
	private UDT_JNI jni;
	private UDTSOCKET socket;
	/**
	 * Null until connect succeeds. The stream getters throw SocketException while they are still
	 * null.
	 */
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	/**
	 * Compared by ordinal() against the integer returned by udt_getsockstate, so the constants
	 * must stay in this order. UDT_INIT is 1, UDT_CONNECTED is 5 and UDT_CLOSED is 8.
	 */
	private enum UDTSTATUS
	{
		UDT_0, UDT_INIT, UDT_OPENED, UDT_LISTENING, UDT_CONNECTING, 
		UDT_CONNECTED, UDT_BROKEN, UDT_CLOSING, UDT_CLOSED, UDT_NONEXIST
	}

	/**
	 * Creates only the native handle, without binding or connecting it. For example, isStream=true
	 * and ipv4=true request family AF_INET and type SOCK_STREAM with protocol 0.
	 */
	private UDTSocket(UDT_JNI jni, boolean isStream, boolean ipv4) throws IOException
	{
		this.jni = jni;
		int family = ipv4 ? AF_INET : AF_INET6;
		int type = isStream ? SOCK_STREAM : SOCK_DGRAM;

		try
		{
			socket = jni.udt_socket(family, type, 0);
		}
		catch (UDTException e)
		{
			throw new IOException(e);
		}
	}

	public void bind(SocketAddress localAddr) throws IOException
	{
		if (isClosed())
			throw new SocketException("Socket is closed");
		if (isBound())
			throw new SocketException("Already bound");
		if (localAddr != null && !(localAddr instanceof InetSocketAddress))
			throw new IllegalArgumentException("Unsupported address type");
		InetSocketAddress addr = (InetSocketAddress) localAddr;
		if (addr != null && addr.isUnresolved())
			throw new SocketException("Unresolved address");
		// A null address becomes InetSocketAddress(0): the wildcard address with port 0, letting
		// the system pick a port.
		if (addr == null)
		{
			addr = new InetSocketAddress(0);
		}

		checkAddress(addr.getAddress(), "bind");
		try
		{
			Log.d("UDTSocket", "UDT socket bound.address=" + addr.getAddress() + ";port=" + addr.getPort());
			this.jni.udt_bind(socket, addr);
			Log.d("UDTSocket", "UDT socket bound.");
			bound = true;
		}
		catch (UDTException e)
		{
			// A failed bind closes the native socket, so this object cannot be bound again
			// afterwards.
			close();
			Log.e("UDTSocket", "bind error", e);
			throw new IOException(e);
		}
	}

	/**
	 * Returns at once if the native state is already UDT_CLOSED. The native close and cleanup run
	 * only when isCreated sees a state at or above UDT_INIT. A failure in either call is rethrown
	 * as IOException.
	 */
	public synchronized void close() throws IOException
	{
		Log.d("UDTSocket", "close().in");
		synchronized(closeLock)
		{
			if (isClosed())
				return;
			if (isCreated())
			{
				try
				{
					jni.udt_close(socket);
					jni.udt_cleanup();
				}
				catch (UDTException e)
				{
					Log.e("UDTSocket", "close error.", e);
					throw new IOException(e);
				}
			}
		}
	}

	public void connect(SocketAddress arg0) throws IOException
	{
		connect(arg0, 0);
	}

	/**
	 * Checks run in order: null endpoint, negative timeout, closed, already connected, then
	 * address type. So a null endpoint is reported before any native state is queried.
	 */
	public void connect(SocketAddress endpoint, int timeoutMillis) throws IOException
	{
		if (endpoint == null)
			throw new IllegalArgumentException("connect: The address can't be null");
		if (timeoutMillis < 0)
			throw new IllegalArgumentException("connect: timeout can't be negative");
		if (isClosed())
			throw new SocketException("Socket is closed");
		if (isConnected())
			throw new SocketException("already connected");
		if (!(endpoint instanceof InetSocketAddress))
			throw new IllegalArgumentException("Unsupported address type");
		InetSocketAddress epoint = (InetSocketAddress) endpoint;
		checkAddress(epoint.getAddress(), "connect");

		try
		{
			jni.udt_connect(socket, epoint, epoint.getAddress().getHostName().length());
			Log.d("UDTSocket", "UDT socket connected.");

			// Reading these options here means a getsockopt failure ends connect with a
			// SocketException before the streams are created.
			Log.d("UDTSocket", "test get option. RCVTIMEO=" + getRecvTimeoutOption() + ",MAXBW="
					+ getMaxBandwidthOption());

			// A connected socket counts as bound, so getLocalAddress, getLocalPort and
			// getLocalSocketAddress work afterwards. Both streams wrap the same native handle.
			bound = true;
			inputStream = new UDTInputStream(jni, socket);
			outputStream = new UDTOutputStream(jni, socket);
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "connect error", e);
			// A failed native connect closes the socket, leaving it unusable for another connect
			// attempt.
			close();
			throw new IOException(e);
		}
	}

	/**
	 * A null address passes, which covers the wildcard bind. Anything other than Inet4Address or
	 * Inet6Address is rejected with IllegalArgumentException.
	 */
	private void checkAddress(InetAddress address, String prefix)
	{
		if (address == null)
		{
			return;
		}
		if (!(address instanceof Inet4Address || address instanceof Inet6Address))
		{
			throw new IllegalArgumentException(prefix + ": invalid address type");
		}
	}

	/**
	 * A native failure is logged and yields null instead of throwing. getInetAddress, getPort and
	 * getRemoteSocketAddress then report null or 0.
	 */
	private InetSocketAddress getPeerSocketAddress()
	{
		InetSocketAddress name = null;
		try
		{
			name = jni.udt_getpeername(socket);
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "getPeerSocketName().get socket name error.", e);
		}
		return name;
	}

	public InetAddress getInetAddress()
	{
		if (!isConnected())
		{
			return null;
		}
		InetSocketAddress addr = getPeerSocketAddress();
		return (addr != null) ? addr.getAddress() : null;
	}

	public InputStream getInputStream() throws IOException
	{
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}
		if (!isConnected())
		{
			throw new SocketException("Socket is not connected");
		}
		if (isInputShutdown())
		{
			throw new SocketException("Socket input is shutdown");
		}
		if (inputStream == null)
		{
			throw new SocketException("Socket input is null");
		}
		Log.d("UDTSocket", "UDT socket get inputStream.");
		return inputStream;
	}

	public boolean getKeepAlive() throws SocketException
	{
		throw new SocketException("Option not implemented in UDT");
	}

	public InetAddress getLocalAddress()
	{
		if (!isBound())
		{
			return null;
		}
		InetSocketAddress addr = getLocalSocketName(socket);
		return (addr != null) ? addr.getAddress() : null;
	}


	/**
	 * Failures are logged at debug level and return null, which getLocalAddress and getLocalPort
	 * turn into null and -1.
	 */
	private InetSocketAddress getLocalSocketName(UDTSOCKET udtSocket) {
		InetSocketAddress name = null;
		try
		{
			name = jni.udt_getsockname(udtSocket);
		}
		catch (UDTException e)
		{
			Log.d("getLocalSocketName", 
					"get socket name error." +
					"Error message : " + Log.getStackTraceString(e));
		}
		return name;
	}

	/**
	 * Returns -1 both when the socket is unbound and when the native name query fails.
	 */
	public int getLocalPort()
	{
		if (!isBound())
		{
			return -1;
		}
		InetSocketAddress addr = getLocalSocketName(socket);
		return (addr != null) ? addr.getPort() : -1;
	}

	public SocketAddress getLocalSocketAddress()
	{
		if (!isBound())
		{
			return null;
		}
		return getLocalSocketName(socket);
	}

	public boolean getOOBInline() throws SocketException
	{
		throw new SocketException("Option not implemented in UDT");
	}

	public OutputStream getOutputStream() throws IOException
	{
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}
		if (!isConnected())
		{
			throw new SocketException("Socket is not connected");
		}
		if (isOutputShutdown())
		{
			throw new SocketException("Socket output is shutdown");
		}
		if (outputStream == null)
		{
			throw new SocketException("Socket output is null");
		}
		Log.d("UDTSocket", "UDT socket get outputStream.");
		return outputStream;
	}

	/**
	 * Returns 0 when the socket is not connected or the peer address cannot be read.
	 */
	public int getPort()
	{
		if (!isConnected())
		{
			return 0;
		}
		int port = 0;
		InetSocketAddress addr = getPeerSocketAddress();
		if (addr != null)
		{
			port = addr.getPort();
		}
		Log.d("UDTSocket", "getPort=" + port);
		return port;
	}

	/**
	 * Returns 0 if the native option value is not an Integer. A native error becomes a
	 * SocketException that carries only the message.
	 */
	public synchronized int getReceiveBufferSize() throws SocketException
	{
		if (isClosed())
			throw new SocketException("Socket is closed");
		int rcvBufSize = 0;
		try
		{
			Object value = jni.udt_getsockopt(socket, UDT_BOTH, UDT_RCVBUF);
			if (value instanceof Integer)
			{
				rcvBufSize = ((Integer) value).intValue();
			}
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "getReceiveBufferSize. error.");
			throw new SocketException(e.getMessage());
		}
		return rcvBufSize;
	}

	public SocketAddress getRemoteSocketAddress()
	{
		if (!isConnected())
		{
			return null;
		}
		return getPeerSocketAddress();
	}

	/**
	 * Retrieves the setting for {@code UDT_REUSEADDR},
	 * 
	 */
	public boolean getReuseAddress() throws SocketException
	{
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}
		try
		{
			// Expects the native option value to be a Boolean and unboxes it directly.
			Boolean value = ((Boolean) jni.udt_getsockopt(socket, UDT_BOTH, UDT_REUSEADDR))
					.booleanValue();
			return value;
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "getReuseAddress. error.");
			throw new SocketException(e.getMessage());
		}
	}

	public synchronized int getSendBufferSize() throws SocketException
	{
		if (isClosed())
			throw new SocketException("Socket is closed");
		int sndBufSize = 0;
		try
		{
			Object value = jni.udt_getsockopt(socket, UDT_BOTH, UDT_SNDBUF);
			if (value instanceof Integer)
			{
				sndBufSize = ((Integer) value).intValue();
			}
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "getSendBufferSize. error.");
			throw new SocketException(e.getMessage());
		}
		return sndBufSize;
	}

	/**
	 * Defaults to -1 when the native value is not an Integer.
	 */
	public int getSoLinger() throws SocketException
	{
		if (isClosed())
			throw new SocketException("Socket is closed");
		int soLinger = -1;
		try
		{
			Object value = jni.udt_getsockopt(socket, UDT_BOTH, UDT_LINGER);
			if (value instanceof Integer)
			{
				soLinger = ((Integer) value).intValue();
			}
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "getSoLinger. error.");
			throw new SocketException(e.getMessage());
		}
		return soLinger;
	}

	/**
	 * Translates the native "no limit" value -1 into 0, the Socket convention for an infinite
	 * timeout. For example, native -1 gives 0 and native 3000 gives 3000.
	 */
	public synchronized int getSoTimeout() throws SocketException
	{
		if (isClosed())
			throw new SocketException("Socket is closed");
		int timeout = 0;
		try
		{
			Object value = jni.udt_getsockopt(socket, UDT_BOTH, UDT_RCVTIMEO);
			if (value instanceof Integer)
			{
				timeout = ((Integer) value).intValue();
				timeout = (timeout == -1) ? 0 : timeout;
			}
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "getSoTimeout. error.");
			throw new SocketException(e.getMessage());
		}
		return timeout;
	}

	public boolean getTcpNoDelay() throws SocketException
	{
		throw new SocketException("Option not implemented in UDT");
	}

	public int getTrafficClass() throws SocketException
	{
		throw new SocketException("Option not implemented in UDT");
	}

	public boolean isBound()
	{
		return bound;
	}

	/**
	 * Returns whether this socket has been closed or not.
	 * 
	 * @return {@code true} if closed, {@code false} otherwise.
	 */
	public boolean isClosed()
	{
		synchronized (closeLock)
		{
			try
			{
				// Only the UDT_CLOSED state (ordinal 8) counts as closed. If the state query
				// fails, the socket is reported as open.
				int sock_status = jni.udt_getsockstate(socket);
				if (sock_status == UDTSTATUS.UDT_CLOSED.ordinal())
					return true;
				else
					return false;
			}
			catch (UDTException e)
			{
				Log.e("UDTSocket", "isClosed().get status failure.", e);
				return false;
			}
		}

	}

	/**
	 * Returns the connection state of the socket.
	 * 
	 * @return true iff this socket is connected. Returns false otherwise
	 */
	public boolean isConnected()
	{
		try
		{
			// Only UDT_CONNECTED (ordinal 5) counts. States such as UDT_BROKEN or UDT_CLOSING
			// report false, and so does a failed state query.
			int sock_status = jni.udt_getsockstate(socket);
			if (sock_status == UDTSTATUS.UDT_CONNECTED.ordinal())
				return true;
			else
				return false;
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "isConnected().get status failure.", e);
			return false;
		}
	}

	public boolean isInputShutdown()
	{
		return this.inputShutdown;
	}

	public boolean isOutputShutdown()
	{
		return this.outputShutdown;
	}

	public void sendUrgentData(int value) throws IOException
	{
		throw new SocketException("Urgent data not supported");
	}

	public void setKeepAlive(boolean keepAlive) throws SocketException
	{
		throw new SocketException("Option not implemented in UDT");
	}

	public void setOOBInline(boolean oobinline) throws SocketException
	{
		throw new SocketException("Option not implemented in UDT");
	}

	public synchronized void setReceiveBufferSize(int size) throws SocketException
	{
		// The size is validated before the closed check, so a non-positive size throws
		// IllegalArgumentException even on a closed socket.
		if (size <= 0)
			throw new IllegalArgumentException("invalid receive size");
		if (isClosed())
			throw new SocketException("Socket is closed");
		try
		{
			jni.udt_setsockopt(socket, UDT_BOTH, UDT_RCVBUF, Integer.valueOf(size));
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "setReceiveBufferSize error", e);
			throw new SocketException(e.getMessage());
		}
	}

	/**
	 * Sets the value for Option SO_REUSEADDR.
	 * 
	 * @param reuseAddress
	 *            whether to reuse or not.
	 * 
	 */
	public void setReuseAddress(boolean reuseAddress) throws SocketException
	{
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}
		try
		{
			jni.udt_setsockopt(socket, UDT_BOTH, UDT_REUSEADDR, Boolean.valueOf(reuseAddress));
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "setReuseAddress error", e);
			throw new SocketException(e.getMessage());
		}
	}

	public synchronized void setSendBufferSize(int size) throws SocketException
	{
		if (size <= 0)
			throw new IllegalArgumentException("negative send size");
		if (isClosed())
			throw new SocketException("Socket is closed");
		try
		{
			jni.udt_setsockopt(socket, UDT_BOTH, UDT_SNDBUF, Integer.valueOf(size));
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "setSendBufferSize error", e);
			throw new SocketException(e.getMessage());
		}
	}

	/**
	 * Always throws, whatever the arguments.
	 */
	public void setSoLinger(boolean on, int timeout) throws SocketException
	{
		throw new SocketException("Not implement in udt_jni.cpp");
	}

	/**
	 * Sets the value for Option SO_TIMEOUT.
	 * 
	 * @param timeoutMillis
	 *            the timeout in milliseconds.
	 * 
	 */
	public synchronized void setSoTimeout(int timeoutMillis) throws SocketException
	{
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}
		if (timeoutMillis < 0)
		{
			throw new IllegalArgumentException("timeout can't be negative");
		}
		// For example, 0 becomes -1 (no limit) and 3000 stays 3000. The same value is applied to
		// both the receive and the send timeout.
		int timeout = (timeoutMillis == 0) ? UDT_RCV_UNLIMITED : timeoutMillis;
		try
		{
			jni.udt_setsockopt(socket, UDT_BOTH, UDT_RCVTIMEO, Integer.valueOf(timeout));
			jni.udt_setsockopt(socket, UDT_BOTH, UDT_SNDTIMEO, Integer.valueOf(timeout));
			Log.d("UDTSocket", "set so time out=" + timeout);
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "setReuseAddress error", e);
			throw new SocketException(e.getMessage());
		}
	}

	/**
	 * Silently accepts any value, unlike getTcpNoDelay, which throws.
	 */
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		return;
	}

	public void setTrafficClass(int value) throws SocketException
	{
		throw new SocketException("Option not implemented in UDT");
	}

	public void shutdownInput() throws IOException
	{
		if (isClosed())
			throw new SocketException("Socket is closed");
		if (!isConnected())
			throw new SocketException("Socket is not connected");
		if (isInputShutdown())
			throw new SocketException("Socket input is already shutdown");
		// The stream is closed before the flag is set, so if close throws, the input is not marked
		// as shut down.
		inputStream.close();
		inputShutdown = true;
	}

	public void shutdownOutput() throws IOException
	{
		if (isClosed())
			throw new SocketException("Socket is closed");
		if (!isConnected())
			throw new SocketException("Socket is not connected");
		if (isOutputShutdown())
			throw new SocketException("Socket output is already shutdown");
		outputStream.close();
		outputShutdown = true;
	}

	/**
	 * Returns the raw native value, including -1, unlike getSoTimeout. It is used only for the
	 * diagnostic log in connect.
	 */
	private int getRecvTimeoutOption() throws SocketException
	{
		int value = -1;
		try
		{
			Object timeout = jni.udt_getsockopt(socket, UDT_BOTH, UDT_RCVTIMEO);
			if (timeout instanceof Integer)
			{
				value = ((Integer) timeout).intValue();
			}
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "test int option. error.");
			throw new SocketException(e.getMessage());
		}
		return value;
	}

	/**
	 * Expects the native value to be a Long and returns -1 otherwise.
	 */
	private long getMaxBandwidthOption() throws SocketException
	{
		long value = -1;
		try
		{
			Object maxBandwidth = jni.udt_getsockopt(socket, UDT_BOTH, UDT_MAXBW);
			if (maxBandwidth instanceof Long)
			{
				value = ((Long) maxBandwidth).longValue();
			}
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "test int option. error.");
			throw new SocketException(e.getMessage());
		}
		return value;
	}

	/**
	 * Any native state at or above UDT_INIT (ordinal 1) counts as created. UDT_0 or a failed state
	 * query makes close skip the native calls.
	 */
	private boolean isCreated()
	{
		try
		{
			int sock_status = jni.udt_getsockstate(socket);
			return sock_status >= UDTSTATUS.UDT_INIT.ordinal();
		}
		catch (UDTException e)
		{
			Log.e("UDTSocket", "isCreated().get status failure.", e);
			return false;
		}
	}

	/**
	 * Always creates an IPv4 stream socket, whatever the type of ip. It connects with a timeout of
	 * 0 through connect(SocketAddress).
	 */
	public UDTSocket(UDT_JNI jni, InetAddress ip, int port, boolean ssl) throws IOException
	{
		this(jni, true, true);
		if (ssl)
		{
			try
			{
				// SSL has to be set up on the UDT socket before connecting
				jni.initialiseSSLSDK(socket, ip.getHostName());
			}
			catch (UDTException e)
			{
				throw new IOException(e);
			}
		}
		// Any connect failure has already closed the socket and reaches the caller as IOException,
		// so no half-built socket escapes.
		this.connect(new InetSocketAddress(ip, port));
	}
}
