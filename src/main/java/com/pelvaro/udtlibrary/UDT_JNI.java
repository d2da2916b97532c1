/*
 * Java binding to a native UDT socket library loaded from test-lib. Most public methods unwrap
 * OPAQUESOCKET handles to their int ids, call a matching private or public native method, and wrap
 * the ids or 4-byte IPv4 addresses that come back into Java objects. Handles carry a validity
 * flag: once invalidated, getSocketId throws UDTException, and udt_epoll_wait2 invalidates the
 * slots past the counts it returns. Checks made on the Java side (IPv4 only, option level, log
 * function signature) also throw UDTException. The static initializer loads the library and runs
 * initialize before any method can run.
 */
package com.pelvaro.udtlibrary;

import android.annotation.SuppressLint;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UDT_JNI {

	/**
	 * The only level udt_getsockopt accepts; udt_setsockopt does no level check and forwards
	 * whatever level it is given.
	 */
	static private final int UDT_SOL_SOCKET = 1;
	/**
	 * Option codes 0 to 33. The get and set option wrappers pass the code they receive straight to
	 * native code and do not check it against this list.
	 */
	static public final int UDT_MSS = 0;
	static public final int UDT_SNDSYN = 1;
	static public final int UDT_RCVSYN = 2;
	static public final int UDT_CC = 3;    
	static public final int UDT_BBR = 4;
	static public final int UDT_FC = 5;
	static public final int UDT_SNDBUF = 6;
	static public final int UDT_RCVBUF = 7;
	static public final int UDT_LINGER = 8;
	static public final int UDT_UDPSNDBUF = 9;
	static public final int UDT_UDPRCVBUF = 10;
	static public final int UDT_MAXMSG = 11;
	static public final int UDT_MSGTTL = 12;
	static public final int UDT_APPEND = 13;
	static public final int UDT_MAXNAK = 14;
	static public final int UDT_SSL = 15;
	static public final int UDT_NSGHAFTIMEO = 16;
	static public final int UDT_CONTIMEO = 17;
	static public final int UDT_SNDTIMEO = 18;
	static public final int UDT_RCVTIMEO = 19;
	static public final int UDT_REUSEADDR = 20;
	static public final int UDT_MAXBW = 21;
	static public final int UDT_STATE = 22;
	static public final int UDT_EVENT = 23;
	static public final int UDT_SNDDATA = 24;
	static public final int UDT_RCVDATA = 25;
	static public final int UDT_SET_DTLS = 26;
 	static public final int UDT_GET_DTLS = 27;
	static public final int UDT_SUBCHANNEL = 28;
	static public final int UDT_PAYLOAD = 29;
	static public final int UDT_MTUENUMSS = 30;
	static public final int UDT_MTUINITSS = 31;
	static public final int UDT_MTUSETPIVOT = 32;
	static public final int UDT_MTUSTARTDISC = 33;

	/**
	 * Single-bit masks, so they can be combined with a bitwise OR: UDT_EPOLL_IN | UDT_EPOLL_ERR
	 * gives 0x9. The epoll add wrappers pass the events int through unchanged.
	 */
	@SuppressLint("ShiftFlags")
	static public final int UDT_EPOLL_IN = 0x1;
	@SuppressLint("ShiftFlags")
	static public final int UDT_EPOLL_OUT = 0x4;
	@SuppressLint("ShiftFlags")
	static public final int UDT_EPOLL_ERR = 0x8;

	/**
	 * Values that udt_setloglevel forwards to native code unchanged.
	 */
	static public final int UDT_LOG_NONE = 0;
	static public final int UDT_LOG_ERROR = 1;
	static public final int UDT_LOG_WARN = 2;
	static public final int UDT_LOG_DEBUG = 3;
	static public final int UDT_LOG_VERBOSE = 4;

	/**
	 * The declarations are not in numeric order (-15 comes before -13, and -31 comes after -34),
	 * so match on the value, not on the position. UDT_EJNIERROR is the code a UDTException gets
	 * when it is built on the Java side without a code.
	 */
	static public final int UDT_SUCCESSFUL = 0;
	static public final int UDT_ECONNSETUP = -1;
	static public final int UDT_ENOSERVER = -2;
	static public final int UDT_ECONNREJ = -3;
	static public final int UDT_ESOCKFAIL = -4;
	static public final int UDT_ESECFAIL = -5;
	static public final int UDT_ECONNFAIL = -6;
	static public final int UDT_ECONNLOST = -7;
	static public final int UDT_ENOCONN = -8;
	static public final int UDT_ERESOURCE = -9;
	static public final int UDT_ETHREAD = -10;
	static public final int UDT_ENOMEM = -11;
	static public final int UDT_EFILE = -12;
	static public final int UDT_EINVWROFF = -15;
	static public final int UDT_EINVRDOFF = -13;
	static public final int UDT_ERDPERM = -14;
	static public final int UDT_EWRPERM = -16;
	static public final int UDT_EINVOP = -17;
	static public final int UDT_EBOUNDSOCK = -18;
	static public final int UDT_ECONNSOCK = -19;
	static public final int UDT_EINVPARAM = -20;
	static public final int UDT_EINVSOCK = -21;
	static public final int UDT_EUNBOUNDSOCK = -22;
	static public final int UDT_ENOLISTEN = -23;
	static public final int UDT_ERDVNOSERV = -24;
	static public final int UDT_ERDVUNBOUND = -25;
	static public final int UDT_ESTREAMILL = -26;
	static public final int UDT_EDGRAMILL = -27;
	static public final int UDT_EDUPLISTEN = -28;
	static public final int UDT_ELARGEMSG = -29;
	static public final int UDT_EINVPOLLID = -30;
	static public final int UDT_EASYNCFAIL = -32;
	static public final int UDT_EASYNCSND = -33;
	static public final int UDT_EASYNCRCV = -34;
	static public final int UDT_EEPOLL = -31;
	static public final int UDT_ETIMEOUT = -35;
	static public final int UDT_EPEERERR = -36;
	static public final int UDT_EJNIERROR = -1000;

	public static final int UDT_ERRCLASS_UDT = 0;           // UDT library-defined errors
	public static final int UDT_ERRCLASS_OS = 1;            // OS error
	public static final int UDT_ERRCLASS_SSL = 2;           // SSL error

	// Holds the accepted socket together with the peer address

	public static class AcceptSocketAddress
	{
		private final UDTSOCKET socket;
		private final InetSocketAddress address;

		/**
		 * Private, so only code inside UDT_JNI, in practice udt_accept, builds these pairs.
		 */
		private AcceptSocketAddress(UDTSOCKET socket, InetSocketAddress address)
		{
			this.socket = socket;
			this.address = address;
		}
	}

	// Opaque socket representation

	public abstract class OPAQUESOCKET
	{
		/**
		 * Cleared by invalidate. While it is false, getSocketId throws instead of returning the -1
		 * that invalidate leaves in socketId.
		 */
		private boolean valid;
		private int socketId;

		OPAQUESOCKET(int socketId)
		{
			this.valid = true;
			this.socketId = socketId;
		}

		int getSocketId() throws UDTException
		{
			if (!valid)
				throw new UDTException("Invalid socket ID");

			return this.socketId;
		}

		void invalidate()
		{
			this.valid = false;
			this.socketId = -1;
		}

		/**
		 * Leaves valid untouched, so it replaces the id of a live handle but cannot revive an
		 * invalidated one.
		 */
		void setSocketId(int socketId)
		{
			this.socketId = socketId;
		}

	}

	/**
	 * Non-static inner class with a package-private constructor, so each handle keeps a reference
	 * to the UDT_JNI that made it, and callers outside the package get handles from udt_socket or
	 * udt_accept.
	 */
	public class UDTSOCKET extends OPAQUESOCKET
	{
		UDTSOCKET(int socketId)
		{
			super(socketId);
		}
	}

	public abstract class SYSSOCKET extends OPAQUESOCKET
	{
		SYSSOCKET(int socketId)
		{
			super(socketId);
		}
	}

	/**
	 * Built by udt_getudpsocket. It is accepted wherever a SYSSOCKET is expected, such as
	 * udt_bind2 and the ssock epoll calls.
	 */
	public class UDPSOCKET extends SYSSOCKET
	{
		UDPSOCKET(int socketId)
		{
			super(socketId);
		}
	}

	public static class UDTException extends Exception
	{
		/**
		 * Holds UDT_EJNIERROR for the two package-private constructors. The public int constructor
		 * stores the given code but sets no message.
		 */
		private final int udtError;

		UDTException()
		{
			this.udtError = UDT_EJNIERROR;
		}

		UDTException(String message)
		{
			super(message);
			this.udtError = UDT_EJNIERROR;
		}

		public UDTException(int udtError)
		{
			this.udtError = udtError;
		}

		public int getUdtError() {
			return udtError;
		}
	}

	/**
	 * Lets a method return a count to the caller; udt_epoll_wait2 reads .value after the native
	 * call to decide how many handles stay valid.
	 */
	static public class MutableInt
	{
		public int value;

		public MutableInt(int value)
		{
			this.value = value;
		}
	}

	public static class UDT_TRACEINFO {
	}

	private static native void initialize();

	static {
		// Runs once, on first use of the class. initialize is native, so it can only run after
		// loadLibrary has bound test-lib. An exception here makes the class unusable for the rest
		// of the process.
		System.loadLibrary("test-lib");
		initialize();
	}

	/**
	 * The first count handles take the ids the native call wrote back, and every handle after them
	 * is invalidated. With 3 handles and count 1, sockets[0] gets socketIds[0], and sockets[1] and
	 * sockets[2] then throw on getSocketId. count must not exceed the array length.
	 */
	private void restoreSocketIds(OPAQUESOCKET[] sockets, int[] socketIds, int count)
	{
		// Restore the valid sockets

		for (int i=0; i < count; i++)
			sockets[i].setSocketId(socketIds[i]);

		// Mark the remaining ones as invalid

		for (int i=count, length=sockets.length; i < length; i++)
			sockets[i].invalidate();
	}

	/**
	 * Every slot must hold a non-null, still-valid handle; one invalidated by an earlier epoll
	 * wait makes this throw before any native call happens.
	 */
	private int[] extractSocketIds(OPAQUESOCKET[] sockets) throws UDTException
	{
		int length = sockets.length;
		int[] socketIds = new int[length];

		for (int i=0; i < length; i++)
			socketIds[i] = sockets[i].getSocketId();

		return socketIds;
	}

	/**
	 * Hands the handle object itself, not its id, to DTLS_JNI.initialize, together with test_mode,
	 * a zero long, a null argument and DTLS_JNI.complianceMode.
	 */
	public void initialiseSSLSDK(UDTSOCKET s, String test_mode) throws UDTException {
		DTLS_JNI.initialize(s, test_mode, 0L, null, DTLS_JNI.complianceMode);
	}

	private native void udt_accept_native(int socketId, int[] acceptedSocketId, byte[] address, int[] portNumber) throws UDTException;
		public AcceptSocketAddress udt_accept(UDTSOCKET listenSocket) throws UDTException {
		// Out-parameters for the native call: a 4-byte IPv4 address buffer, and one-element arrays
		// that carry the peer port and the new socket id back. The address bytes plus a returned
		// port of 5000 become an InetSocketAddress with port 5000 next to the new handle.
		byte [] addressBuf = new byte[4];
		int [] peerPort = new int[1];
	 	int[] socketId_retIntArray = new int[1];
		udt_accept_native(listenSocket.getSocketId(),socketId_retIntArray, addressBuf,peerPort);
		UDTSOCKET  acceptedSocketId = new UDTSOCKET(socketId_retIntArray[0]);
		InetAddress peerAddress;
		try {
			peerAddress = InetAddress.getByAddress(addressBuf);
		} catch (java.net.UnknownHostException exception) {
			throw new UDTException("Invalid address length returned from UDT library in accept");
		}
		InetSocketAddress socketAddress  = new InetSocketAddress(peerAddress, peerPort[0]);
		return new AcceptSocketAddress(acceptedSocketId, socketAddress);
	}

	public native void udt_bind_native(int socketId, byte[] address, int portNumber) throws UDTException;
		public void udt_bind(UDTSOCKET localSocketId, InetSocketAddress localAddress) throws UDTException
	{
		// An unresolved InetSocketAddress has a null address, which also fails the Inet4Address
		// test and gets the same exception as IPv6.
		InetAddress address = localAddress.getAddress();
		int portNumber = localAddress.getPort();
		if (!(address instanceof Inet4Address))
			throw new UDTException("Android doesn't support IPv6 as yet");

		udt_bind_native(localSocketId.getSocketId(), address.getAddress(), portNumber);
	}

	private native void udt_bind2_native(int socketId, int udpSocketId) throws UDTException;
		public void udt_bind2(UDTSOCKET localSocketId, UDPSOCKET localUdpsock) throws UDTException
	{

		// Both handles must still be valid; the native call receives two plain ints, the UDT id
		// and the system socket id.
		udt_bind2_native(localSocketId.getSocketId(), localUdpsock.getSocketId());
	}

	public native void udt_cleanup() throws UDTException;

	public native void udt_clearlasterror();

	private native void udt_close_native(int socketId) throws UDTException;

		public void udt_close(UDTSOCKET socketId) throws UDTException
	{
		// The handle is not invalidated here, so it still yields its old id after closing.
		udt_close_native(socketId.getSocketId());
	}

	private native void udt_connect_native(int socketId, byte[] address, int portNumber) throws UDTException;

	// Note that timeout is not implemented as yet

		public void udt_connect(UDTSOCKET socketId, InetSocketAddress peerAddress, int timeout) throws UDTException
	{
		// Same IPv4-only rule as udt_bind. The native side receives the 4 raw address bytes and
		// the port, and timeout is not forwarded.
		InetAddress address = peerAddress.getAddress();
		int portNumber = peerAddress.getPort();
		if (!(address instanceof Inet4Address))
			throw new UDTException("Android doesn't support IPv6 as yet");

		udt_connect_native(socketId.getSocketId(), address.getAddress(), portNumber);
	}

	public void set_edt_mtu_complete_event(UDTSOCKET socket_id) throws UDTException {
		Log.d("MTU-Discovery-jni","set_edt_mtu_complete_event called from udt_jni.java");
		set_edt_mtu_complete_event_native(socket_id.getSocketId());
	}

	private native void set_edt_mtu_complete_event_native(int uSocket) throws UDTException;

	/**
	 * The returned int is the eid that the epoll add, remove, wait and release calls take; it is
	 * not wrapped in a handle.
	 */
	public native int udt_epoll_create() throws UDTException;

		private native void udt_epoll_add_usock_native(int eid, int u, int events) throws UDTException;
		public void udt_epoll_add_usock(int eid, UDTSOCKET u, int events) throws UDTException
	{
		udt_epoll_add_usock_native(eid, u.getSocketId(), events);
	}

	private native void udt_epoll_add_ssock_native(int eid, int s, int events) throws UDTException;

	/**
	 * Takes any SYSSOCKET, such as the UDPSOCKET from udt_getudpsocket, while udt_epoll_add_usock
	 * takes UDT handles.
	 */
	public void udt_epoll_add_ssock(int eid, SYSSOCKET s, int events) throws UDTException
	{
		udt_epoll_add_ssock_native(eid, s.getSocketId(), events);
	}

	private native void udt_epoll_remove_usock_native(int eid, int u) throws UDTException;

	public void udt_epoll_remove_usock(int eid, UDTSOCKET u) throws UDTException
	{
		udt_epoll_remove_usock_native(eid, u.getSocketId());
	}

	private native void udt_epoll_remove_ssock_native(int eid, int s) throws UDTException;

	public void udt_epoll_remove_ssock(int eid, SYSSOCKET s) throws UDTException
	{
		udt_epoll_remove_ssock_native(eid, s.getSocketId());
	}

	public native void udt_epoll_release(int eid) throws UDTException;

	private native void udt_epoll_wait2_native(int eid, int[] readfds, MutableInt numreadfds, int[] writefds,
											   MutableInt numwritefds, long msTimeOut, int[] readSysOrigFds,
											   MutableInt numreadsysorigfds, int[] writeSysOrigFds,
											   MutableInt numwritesysorigfds) throws UDTException;

	/**
	 * The handle arrays act as reusable containers. Their ids are copied out, the native call
	 * writes ready ids to the front of each int array and sets the matching count, and
	 * restoreSocketIds then rewrites the handles in place. Example: readfds holds 4 handles and 2
	 * sockets are ready, so readfds[0] and [1] now carry those ids, which may differ from what
	 * they held before, and [2] and [3] are invalidated. Reusing the same array for the next call
	 * therefore throws. If the native call throws, no handle is changed.
	 */
	public void udt_epoll_wait2(int eid, UDTSOCKET[] readfds, MutableInt numreadfds, UDTSOCKET[] writefds,
								MutableInt numwritefds, long msTimeOut, SYSSOCKET[] readSysOrigFds,
								MutableInt numreadsysorigfds, SYSSOCKET[] writeSysOrigFds,
								MutableInt numwritesysorigfds) throws UDTException
	{
		int[] readSocketIds = extractSocketIds(readfds);
		int[] writeSocketIds = extractSocketIds(writefds);
		int[] readSysSocketIds = extractSocketIds(readSysOrigFds);
		int[] writeSysSocketIds = extractSocketIds(writeSysOrigFds);

		udt_epoll_wait2_native(eid, readSocketIds, numreadfds, writeSocketIds,
				numwritefds, msTimeOut, readSysSocketIds,
				numreadsysorigfds, writeSysSocketIds,
				numwritesysorigfds);

		// Restore the remaining UDT sockets

		restoreSocketIds(readfds, readSocketIds, numreadfds.value);
		restoreSocketIds(writefds, writeSocketIds, numwritefds.value);
		restoreSocketIds(readSysOrigFds, readSysSocketIds, numreadsysorigfds.value);
		restoreSocketIds(writeSysOrigFds, writeSysSocketIds, numwritesysorigfds.value);
	}

	public native int udt_getlasterror_code();

	public native String udt_geterror_desc(int udt_lasterror_code) throws UDTException;

		public String udt_getlasterror_desc() throws UDTException
	{
		// Reads the last error code first and then asks native code for its text, so anything that
		// resets the last error in between changes the result.
		return(udt_geterror_desc(udt_getlasterror_code()));
	}

	private native void udt_getpeername_native(int socketId, byte[] address, int[] portNumber) throws UDTException;

	public InetSocketAddress udt_getpeername(UDTSOCKET s) throws UDTException
	{
		// The same out-parameter pattern as udt_accept: a 4-byte IPv4 buffer and a one-element
		// port array filled by native code.
		byte [] addressBuf = new byte[4];
		int [] peerPort = new int[1];
		udt_getpeername_native(s.getSocketId(), addressBuf,peerPort);
		InetAddress peerAddress;
		try {
			peerAddress = InetAddress.getByAddress(addressBuf);
		} catch (java.net.UnknownHostException exception) {
			throw new UDTException("Invalid address length returned from UDT library in accept");
		}
		InetSocketAddress socketAddress  = new InetSocketAddress(peerAddress, peerPort[0]);
		return socketAddress;

	}

	private native void udt_getsockname_native(int s, byte[] socketAddress, int[] portNumber) throws UDTException;

	public InetSocketAddress udt_getsockname(UDTSOCKET s) throws UDTException {
		// Same pattern as udt_getpeername, but it returns the local address and port bound to the
		// socket.
		byte [] addressBuf = new byte[4];
		int [] localPort = new int[1];
		udt_getsockname_native(s.getSocketId(), addressBuf,localPort);
		InetAddress localAddress;
		try {
			localAddress = InetAddress.getByAddress(addressBuf);
		} catch (java.net.UnknownHostException exception) {
			throw new UDTException("Invalid address length returned from UDT library in accept");
		}
		InetSocketAddress socketAddress  = new InetSocketAddress(localAddress, localPort[0]);
		return socketAddress;

	}

	private native Object udt_getsockopt_native(int socketId, int level, int optname) throws UDTException;

	public Object udt_getsockopt(UDTSOCKET socketId, int level, int optname) throws UDTException
	{
		// Anything other than UDT_SOL_SOCKET (1) is rejected before native code runs. The type of
		// the returned Object is decided by the native side.
		if (level != UDT_SOL_SOCKET)
			throw new UDTException("Invalid protocol level - expected UDT_SOL_SOCKET");

		return udt_getsockopt_native(socketId.getSocketId(), level, optname);
	}

	private native int udt_getsockstate_native(int socket_id);

	public int udt_getsockstate(UDTSOCKET socketId) throws UDTException
	{
		// The native method declares no exception; a UDTException here can only come from an
		// invalidated handle.
		return udt_getsockstate_native(socketId.getSocketId());
	}

	private native int udt_getudpsocket_native(int socket_id) throws UDTException;

	public UDPSOCKET udt_getudpsocket(UDTSOCKET socket_id) throws UDTException
	{
		// Each call wraps the returned id in a new UDPSOCKET, so two calls give two distinct
		// handle objects for the same id.
		int udpSocketId = udt_getudpsocket_native(socket_id.getSocketId());
		UDPSOCKET s = new UDPSOCKET(udpSocketId);
		return s;
	}

	private native void udt_listen_native(int socketId, int backlog) throws UDTException;

	public void udt_listen(UDTSOCKET socketId, int soMaxConn) throws UDTException
	{
		// soMaxConn is passed as the native backlog argument without any check.
		udt_listen_native(socketId.getSocketId(), soMaxConn);
	}

	private native void udt_perfmon_native(int socket_id, UDT_TRACEINFO info, boolean clear) throws UDTException;

	// Note that UDT_TRACEINFO structure is not implemented as yet

	public void udt_perfmon(UDTSOCKET socket_id, UDT_TRACEINFO info, boolean clear) throws UDTException
	{
		udt_perfmon_native(socket_id.getSocketId(), info, clear);
	}

	public native int udt_recvEx_native(int socketId, byte[] buf, int dataOffset, int buf_ems_byte, int proj_wr_bufsize, int[] recv_len) throws UDTException;

	/**
	 * Logs every call at debug level. rcv_bytes_len is passed through to native code as an extra
	 * array next to the returned int.
	 */
	public int udt_recvEx(UDTSOCKET socketId, byte[] buf, int dataOffset, int buf_ems_byte,int proj_wr_bufsize,int[] rcv_bytes_len) throws UDTException {
		Log.d("UDT-JNI", "udt_recvEx called");
		return udt_recvEx_native(socketId.getSocketId(), buf, dataOffset, buf_ems_byte,proj_wr_bufsize,rcv_bytes_len);
	}


	public native int udt_recv_native(int socketId, byte[] buf, int dataOffset, int buf_ems_byte, int proj_wr_bufsize) throws UDTException;

	public int udt_recv(UDTSOCKET socketId, byte[] buf, int dataOffset, int buf_ems_byte,int proj_wr_bufsize) throws UDTException
	{
		return udt_recv_native(socketId.getSocketId(), buf, dataOffset, buf_ems_byte,proj_wr_bufsize);
	}
	

	private native int udt_recvmsg_native(int socketId, byte[] buf, int dataOffset, int buf_ems_byte) throws UDTException;

	public int udt_recvmsg(UDTSOCKET socketId, byte[] buf, int dataOffset, int buf_ems_byte) throws UDTException
	{
			return udt_recvmsg_native(socketId.getSocketId(), buf, dataOffset, buf_ems_byte);
	}

	private native int udt_send_native(int socketId, byte[] buf, int dataOffset, int dataLen, int projected_send_buf_size) throws UDTException;

	// Note: alternative version using ByteBuffers is not implemented as yet

	public int udt_send(UDTSOCKET socketId, byte[] buf, int dataOffset, int dataLen, int projected_send_buf_size) throws UDTException
	{
		return udt_send_native(socketId.getSocketId(), buf, dataOffset, dataLen, projected_send_buf_size);
	}

	private native int udt_send_native_with_reliability(int socketId, byte[] buf, int dataOffset, int dataLen, int projected_send_buf_size, int reliability_flag) throws UDTException;

	//Note: alternative version using ByteBuffers is not implemented as yet

	public int udt_send_with_reliability(UDTSOCKET socketId, byte[] buf, int dataOffset, int dataLen, int projected_send_buf_size, int reliability_flag) throws UDTException
	{
		return udt_send_native_with_reliability(socketId.getSocketId(), buf, dataOffset, dataLen, projected_send_buf_size, reliability_flag);
	}

	private native int udt_sendmsg_native(int socketId, byte[] buf, int dataOffset, int dataLen, int ttl, boolean inorder) throws UDTException;

	/**
	 * Defaults ttl to -1 and, through the next overload, inorder to false; all three overloads end
	 * in the same native call.
	 */
	public int udt_sendmsg(UDTSOCKET socketId, byte[] buf, int dataOffset, int dataLen) throws UDTException
	{
		return udt_sendmsg(socketId, buf, dataOffset, dataLen, -1);
	}

	public int udt_sendmsg(UDTSOCKET socketId, byte[] buf, int dataOffset, int dataLen, int ttl) throws UDTException
	{
		return udt_sendmsg(socketId, buf, dataOffset, dataLen, ttl, false);
	}

	// Note: alternative version using ByteBuffers is not implemented as yet

	public int udt_sendmsg(UDTSOCKET socketId, byte[] buf, int dataOffset, int dataLen, int ttl, boolean inorder) throws UDTException
	{
		return udt_sendmsg_native(socketId.getSocketId(), buf, dataOffset, dataLen, ttl, inorder);  // Note that projected send buffer size not used in sendmsg call
	}

	private native void udt_setcustomlogfunc_native(Method logFunction) throws UDTException;

	/**
	 * Only the types of the first five parameters are checked. A method with fewer parameters
	 * throws ArrayIndexOutOfBoundsException here, and the return type, any sixth parameter and
	 * whether the method is static are not checked.
	 */
	public void udt_setcustomlogfunc(Method logFunction) throws UDTException
	{

		// The log function must take (int, String, int, String, String)

		Class paramTypes[] = logFunction.getParameterTypes();

		if (!(paramTypes[0] == int.class &&
				paramTypes[1] == String.class &&
				paramTypes[2] == int.class &&
				paramTypes[3] == String.class &&
				paramTypes[4] == String.class))
			throw new UDTException("Invalid parameter types for custom log function");

		udt_setcustomlogfunc_native(logFunction);
	}

	public native void udt_setlogfile(String fileName);

	public native void udt_setloglevel(int log_level);

	private native void udt_setsockopt_native(int socketId, int level, int option, Object optionValue) throws UDTException;

		public void udt_setsockopt(UDTSOCKET socketId, int level, int option, Object optionValue) throws UDTException
	{
		// Unlike udt_getsockopt, the level is not checked here.
		udt_setsockopt_native(socketId.getSocketId(), level, option, optionValue);
	}

	public native int udt_socket_native(int af, int type, int protocol) throws UDTException;

	public UDTSOCKET udt_socket(int af, int type, int protocol) throws UDTException
	{
		// Each call wraps the native id in a new valid UDTSOCKET that belongs to this UDT_JNI
		// instance.
		return new UDTSOCKET(udt_socket_native(af, type, protocol));
	}

	public native void udt_startup() throws UDTException;

	static public int UDT_ERRCLASS(int udtErrorType)
	{
		// Takes the absolute value first, so -0x01000005 and 0x01000005 both give class 1 after
		// the 24-bit shift. Integer.MIN_VALUE stays negative when negated and yields -128.
		int positiveUdtErrorType = (udtErrorType < 0) ? -udtErrorType : udtErrorType;
		int errorClass = positiveUdtErrorType >> 24;
		return errorClass;
	}

	static public int UDT_ERRCODE(int udtErrorType)
	{
		int positiveUdtErrorType = (udtErrorType < 0) ? -udtErrorType : udtErrorType;
		// Keeps the low 24 bits of the absolute value: -0x01000005 gives code 5. Integer.MIN_VALUE
		// gives 0.
		int errorCode = positiveUdtErrorType & 0x00FFFFFF;
		return errorCode;
	}

}
