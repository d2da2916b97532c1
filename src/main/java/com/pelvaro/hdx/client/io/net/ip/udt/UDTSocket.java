/*
 * Adapts a native UDT socket handle, reached through UDT_JNI, to the java.net.Socket API so that
 * stream-based callers can use it. A private constructor creates the native socket, and the public
 * constructors then bind, set SSL and session options, or connect as their arguments require;
 * connect creates the input and output streams that getInputStream and getOutputStream later hand
 * out. isClosed, isConnected and isCreated2 ask the native library for the socket state and
 * compare it with UDTSTATUS ordinals, while bound and shutdown state live only in Java fields.
 * Options go through udt_getsockopt and udt_setsockopt with numeric level and option codes.
 * Checked exceptions pass through rethrow$, so overrides can throw them without a throws clause.
 */
package com.pelvaro.hdx.client.io.net.ip.udt;

import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.udtlibrary.UDT_JNI;
import com.pelvaro.util.LogFacade;

import com.pelvaro.client.io.net.ip.udt.UDTInputStream;
import com.pelvaro.client.io.net.ip.udt.UDTOutputStream;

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

public class UDTSocket
        extends Socket
{
    /**
     * Constant order must match the integer states that udt_getsockstate returns, because the
     * state checks compare against ordinal(): UDT_INIT is 1, UDT_CONNECTED is 5 and UDT_CLOSED is
     * 8. Inserting or reordering a constant shifts these values and changes what isCreated2,
     * isConnected and isClosed report.
     */
    private enum UDTSTATUS
    {
        UDT_0, UDT_INIT, UDT_OPENED, UDT_LISTENING, UDT_CONNECTING, UDT_CONNECTED, UDT_BROKEN, UDT_CLOSING, UDT_CLOSED, UDT_NONEXIST
    }

    /**
     * Native bridge that every socket operation in this class goes through.
     */
    private UDT_JNI jni;
    /**
     * Native handle created once in the private constructor and passed to every jni call and to
     * both streams.
     */
    private UDT_JNI.UDTSOCKET socket;

    /**
     * Set by a successful bind or connect and never cleared, so isBound keeps answering true after
     * close.
     */
    private boolean boundFlag = false;

    /**
     * Shared by close and isClosed so that a state query cannot interleave with the close
     * sequence; both acquire it reentrantly when close calls isClosed.
     */
    private final Object closeLock = new Object();

    /**
     * Set only by shutdownInput after the input stream closes, and checked by getInputStream.
     */
    private boolean inputShutdownFlag = false;

    /**
     * Set only by shutdownOutput after the output stream closes, and checked by getOutputStream.
     */
    private boolean outputShutdownFlag = false;

    /**
     * Created by connect; null until then, so getInputStream and shutdownInput depend on a
     * completed connect.
     */
    private InputStream inputStream = null;

    private OutputStream outputStream = null;

    /**
     * Creates an unconnected, unbound socket; callers must call connect, and optionally bind
     * first, before using the streams.
     */
    public UDTSocket(UDT_JNI paramUdt_JNI)
            throws IOException
    {
        this(paramUdt_JNI, true, true);
    }

    /**
     * Every caller in this class passes true, true, so the native socket is always created with
     * family 2 and type 1 here. Any failure, including the IOException, leaves through rethrow$,
     * which is why no throws clause is needed.
     */
    private UDTSocket(UDT_JNI paramUdt_JNI, boolean paramBoolean1, boolean paramBoolean2)
    {
        try
        {
            this.jni = paramUdt_JNI;
            // address family (2 = IPv4, 10 = IPv6) and socket type (1 = stream, 2 = datagram)
            int i = paramBoolean2 ? 2 : 10;
            int j = paramBoolean1 ? 1 : 2;

            try
            {
                // The third argument is passed as 0; a UDTException is logged and rethrown as
                // IOException, so the object never finishes construction without a handle.
                this.socket = paramUdt_JNI.udt_socket(i, j, 0);
            }
            catch (UDT_JNI.UDTException localUDTException2)
            {
                LogFacade.logError("UDTSocket", "UDT socket create error.Error message : " + LogFacade.describeThrowable(localUDTException2) + "  " + localUDTException2.getMessage());
                throw new IOException(localUDTException2);
            }
            return;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void connect(SocketAddress paramSocketAddress)
    {
        connect(paramSocketAddress, 0);
    }

    /**
     * Validation runs in a fixed order: a null address or negative timeout gives
     * IllegalArgumentException, then a closed or already-connected socket gives SocketException,
     * then a non-InetSocketAddress gives IllegalArgumentException. The timeout value is checked
     * but not passed to the native connect.
     */
    @Override
    public void connect(SocketAddress paramSocketAddress, int paramInt)
    {
        try
        {
            if (paramSocketAddress == null) {
                throw new IllegalArgumentException("connect: The address can't be null");
            }
            if (paramInt < 0) {
                throw new IllegalArgumentException("connect: timeout can't be negative");
            }
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            if (isConnected()) {
                throw new SocketException("already connected");
            }
            if (!(paramSocketAddress instanceof InetSocketAddress)) {
                throw new IllegalArgumentException("Unsupported address type");
            }
            InetSocketAddress localInetSocketAddress = (InetSocketAddress)paramSocketAddress;

            InetAddress inetAddress = localInetSocketAddress.getAddress();
            // Accepts null and rejects any InetAddress that is neither IPv4 nor IPv6.
            validateAddress(inetAddress, "connect");


            try
            {
                // The third argument is the length of the host name; getHostName can trigger a
                // reverse lookup when the address was built from a literal IP.
                this.jni.udt_connect(this.socket, localInetSocketAddress, inetAddress.getHostName().length());
            }
            catch (UDT_JNI.UDTException localUDTException1)
            {
                LogFacade.logThrowable("UDTSocket", "connect error", localUDTException1);
                // A failed connect closes the native socket first, so the object cannot be reused
                // for another connect attempt.
                close();
                throw new IOException(localUDTException1);
            }
            LogFacade.logVerbose("UDTSocket", "UDT socket connected.");


            // These reads run before the streams are created; if either one throws, connect exits
            // with the socket connected but without streams, and getInputStream then reports a
            // null input.
            LogFacade.logVerbose("UDTSocket", "test get option. RCVTIMEO=" + getReceiveTimeout() + ",MAXBW=" + getMaxBandwidth());

            // A connected socket counts as bound even when bind was never called.
            this.boundFlag = true;
            this.inputStream = new UDTInputStream(this.jni, this.socket);
            this.outputStream = new UDTOutputStream(this.jni, this.socket);
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }
    
    /**
     * Always throws IOException; no native socket is created for the proxy path.
     */
    public UDTSocket(AbstractProxy paramProxy)
            throws IOException
    {
        throw new IOException("Haven't implement this method yet.");
    }

    public UDTSocket(UDT_JNI paramUdt_JNI, InetAddress paramInetAddress, int paramInt1, InetAddress paramInetAddress1, int paramInt2)
            throws IOException
    {
        // Passes the remote address as a host name so the private constructor can rebuild an
        // InetSocketAddress from it; a null remote address skips connect.
        this(paramUdt_JNI, paramInetAddress != null ? paramInetAddress.getHostName() : null, paramInt1, paramInetAddress1, paramInt2);
    }

    /**
     * Binds before connecting so the local endpoint is fixed when the connection is made. If both
     * addresses are null, the socket stays unbound and unconnected.
     */
    private UDTSocket(UDT_JNI paramUdt_JNI, String paramString, int paramInt, InetAddress paramInetAddress, int paramInt1)
    {
        this(paramUdt_JNI, true, true);
        if (paramInetAddress != null) {
            bind(new InetSocketAddress(paramInetAddress, paramInt1));
        }
        if (paramString != null) {
            connect(new InetSocketAddress(paramString, paramInt));
        }
    }

    public UDTSocket(UDT_JNI paramUdt_JNI, String paramString, int paramInt)
            throws IOException
    {
        // InetSocketAddress(String, int) resolves the host name at this point, before connect
        // runs.
        this(paramUdt_JNI, true, true);
        connect(new InetSocketAddress(paramString, paramInt));
    }

    public UDTSocket(UDT_JNI udtJni, InetAddress remoteAddress, int remotePort, boolean enableSSL)
            throws IOException
    {
        // Any UDTException from SSL setup or the option call becomes IOException and connect is
        // never attempted.
        this(udtJni, true, true);
        try {
            if (enableSSL) {
                // Runs only when SSL is requested, and always before connect.
                udtJni.initialiseSSLSDK(this.socket, remoteAddress.getHostName());
            }
            

            // Enable BBR for this session
            udtJni.udt_setsockopt(this.socket, 1, 4, null);
            LogFacade.logInfo("UDTSocket", "EDT BBR protocol enabled for current session. Optimized bandwidth and latency management activated.");
            // The session statistics are flagged only after the option call has succeeded.
            SessionInfo2.getInstance().getConnectionStats().setBbr(true);
        } catch (UDT_JNI.UDTException e) {
            throw new IOException(e);
        }
        connect(new InetSocketAddress(remoteAddress, remotePort));
    }

    /**
     * The second argument only prefixes the message, for example "bind: invalid address type".
     */
    private void validateAddress(InetAddress paramInetAddress, String paramString)
    {
        if (paramInetAddress == null) {
            return;
        }
        if ((!(paramInetAddress instanceof Inet4Address)) && (!(paramInetAddress instanceof Inet6Address))) {
            throw new IllegalArgumentException(paramString + ": invalid address type");
        }
    }

    /**
     * Returns null on failure, with a verbose log only; the public getters turn that null into
     * null or -1.
     */
    private InetSocketAddress queryLocalAddress(UDT_JNI.UDTSOCKET paramUDTSOCKET)
    {
        InetSocketAddress localInetSocketAddress = null;
        try
        {
            localInetSocketAddress = this.jni.udt_getsockname(paramUDTSOCKET);
        }
        catch (UDT_JNI.UDTException localUDTException)
        {
            LogFacade.logVerbose("getLocalSocketName", "get socket name error.Error message : " + LogFacade.describeThrowable(localUDTException));
        }
        return localInetSocketAddress;
    }

    /**
     * Returns null on failure; getInetAddress, getPort and getRemoteSocketAddress turn that null
     * into null or 0.
     */
    private InetSocketAddress queryPeerAddress()
    {
        InetSocketAddress localInetSocketAddress = null;
        try
        {
            localInetSocketAddress = this.jni.udt_getpeername(this.socket);
        }
        catch (UDT_JNI.UDTException localUDTException)
        {
            LogFacade.logThrowable("UDTSocket", "getPeerSocketName().get socket name error.", localUDTException);
        }
        return localInetSocketAddress;
    }

    /**
     * True for any native state at or above UDT_INIT (1), which includes connected, broken and
     * closed states; a failed state query counts as not created.
     */
    private boolean isCreated2()
    {
        boolean bool = false;
        try
        {
            int j = this.jni.udt_getsockstate(this.socket);


            int i = UDTSTATUS.UDT_INIT.ordinal();
            bool = j >= i;
        }
        catch (UDT_JNI.UDTException localUDTException)
        {
            LogFacade.logThrowable("UDTSocket", "isCreated().get status failure.", localUDTException);
            return false;
        }
        return bool;
    }

    /**
     * Reads option 19, the one setSoTimeout writes, but without a closed check and without mapping
     * -1 to 0. A value that is not an Integer gives -1.
     */
    private int getReceiveTimeout()
    {
        try
        {
            try
            {
                Object o = jni.udt_getsockopt(this.socket, 1, 19);
                if (o instanceof Integer)
                        return ((Integer)o).intValue();
            }
            catch (UDT_JNI.UDTException e)
            {
                LogFacade.logError("UDTSocket", "test int option. error.");
                throw new SocketException(e.getMessage());
            }
            return -1;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Expects a Long value and returns -1L for any other type; failures surface as an unchecked
     * SocketException.
     */
    private long getMaxBandwidth()
    {
        try
        {
            try
            {
                Object o = jni.udt_getsockopt(this.socket, 1, 21);
                if (o instanceof Long)
                        return ((Long)o).longValue();
            }
            catch (UDT_JNI.UDTException e)
            {
                LogFacade.logError("UDTSocket", "test int option. error.");
                throw new SocketException(e.getMessage());
            }
            return -1L;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * A null address becomes new InetSocketAddress(0), the wildcard address with port 0, so the
     * system picks the port. An unresolved address is rejected before the native call.
     */
    @Override
    public void bind(SocketAddress paramSocketAddress)
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            if (isBound()) {
                throw new SocketException("Already bound");
            }
            if ((paramSocketAddress != null) && (!(paramSocketAddress instanceof InetSocketAddress))) {
                throw new IllegalArgumentException("Unsupported address type");
            }
            InetSocketAddress localInetSocketAddress = (InetSocketAddress)paramSocketAddress;
            if ((localInetSocketAddress != null) && (localInetSocketAddress.isUnresolved())) {
                throw new SocketException("Unresolved address");
            }
            if (localInetSocketAddress == null) {
                localInetSocketAddress = new InetSocketAddress(0);
            }
            InetAddress inetAddress = localInetSocketAddress.getAddress();
            validateAddress(inetAddress, "bind");


            try
            {
                LogFacade.logVerbose("UDTSocket", "UDT socket bound." + "address=" + localInetSocketAddress.getAddress() + ";port=" + localInetSocketAddress.getPort());
                this.jni.udt_bind(this.socket, localInetSocketAddress);
            }
            catch (UDT_JNI.UDTException localUDTException2)
            {
                // A failed bind closes the native socket, so the object cannot be retried.
                close();
                LogFacade.logThrowable("UDTSocket", "bind error", localUDTException2);
                throw new IOException(localUDTException2);
            }
            LogFacade.logVerbose("UDTSocket", "UDT socket bound.");
            // Set only after the native bind returns, so a failed bind leaves isBound false.
            this.boundFlag = true;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public synchronized void close()
    {
        try
        {
            LogFacade.logVerbose("UDTSocket", "close().in");
            synchronized (this.closeLock)
            {
                if (!isClosed())
                {
                    if (isCreated2())
                    {
                        try
                        {
                            this.jni.udt_close(this.socket);
                            // Runs only after udt_close succeeds; if udt_close throws, cleanup is
                            // skipped and the error leaves as IOException.
                            this.jni.udt_cleanup();
                        }
                        catch (UDT_JNI.UDTException localUDTException)
                        {
                            LogFacade.logThrowable("UDTSocket", "close error.", localUDTException);
                            throw new IOException(localUDTException);
                        }
                    }
                    return;
                }
            }
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Reads any option at level 1 by number; a value that is not an Integer gives 0, and a native
     * error gives SocketException.
     */
    public synchronized int getIntOption(int option) {
        try {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try {
                Object o = jni.udt_getsockopt(socket, 1, option);
                if (o instanceof Integer) {
                    return ((Integer) o).intValue();
                } else {
                    return 0;
                }

            } catch (UDT_JNI.UDTException e) {
                LogFacade.logError("UDTSocket", "getReceiveBufferSize. error.");
                throw new SocketException(e.getMessage());
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public InetAddress getInetAddress()
    {
        // Returns null when not connected or when the peer lookup fails.
        if (!isConnected()) {
            return null;
        }
        InetSocketAddress localInetSocketAddress = queryPeerAddress();
        return localInetSocketAddress != null ? localInetSocketAddress.getAddress() : null;
    }

    @Override
    public InputStream getInputStream()
    {
        // Checks run in order: closed, not connected, input shut down, then a missing stream.
        // Every call returns the same stream instance that connect created.
        try {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            if (!isConnected()) {
                throw new SocketException("Socket is not connected");
            }
            if (isInputShutdown()) {
                throw new SocketException("Socket input is shutdown");
            }
            if (this.inputStream == null) {
                throw new SocketException("Socket input is null");
            }
            LogFacade.logVerbose("UDTSocket", "UDT socket get inputStream.");
            return this.inputStream;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public boolean getKeepAlive()
    {
        // Always throws; rethrow$ lets the checked SocketException escape, and callers holding a
        // Socket reference can catch it because Socket declares it.
        try {
            throw new SocketException("Option not implemented in UDT");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public InetAddress getLocalAddress()
    {
        // Returns null when not bound or when the native name lookup fails; getLocalPort uses -1
        // for the same cases.
        if (!isBound()) {
            return null;
        }
        InetSocketAddress localInetSocketAddress = queryLocalAddress(this.socket);
        return localInetSocketAddress != null ? localInetSocketAddress.getAddress() : null;
    }

    @Override
    public int getLocalPort()
    {
        if (!isBound()) {
            return -1;
        }
        InetSocketAddress localInetSocketAddress = queryLocalAddress(this.socket);
        return localInetSocketAddress != null ? localInetSocketAddress.getPort() : -1;
    }

    @Override
    public SocketAddress getLocalSocketAddress()
    {
        // Returns the live native name on each call rather than a cached value.
        if (!isBound()) {
            return null;
        }
        return queryLocalAddress(this.socket);
    }

    @Override
    public boolean getOOBInline()
    {
        try {
            throw new SocketException("Option not implemented in UDT");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public OutputStream getOutputStream()
    {
        // Mirrors getInputStream, checking output shutdown and the output stream instead.
        try {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            if (!isConnected()) {
                throw new SocketException("Socket is not connected");
            }
            if (isOutputShutdown()) {
                throw new SocketException("Socket output is shutdown");
            }
            if (this.outputStream == null) {
                throw new SocketException("Socket output is null");
            }
            LogFacade.logVerbose("UDTSocket", "UDT socket get outputStream.");
            return this.outputStream;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public int getPort()
    {
        // Returns 0 when not connected or when the peer lookup fails.
        if (!isConnected()) {
            return 0;
        }
        InetSocketAddress localInetSocketAddress = queryPeerAddress();
        int i = localInetSocketAddress != null ? localInetSocketAddress.getPort() : 0;
        LogFacade.logVerbose("UDTSocket", "getPort=" + i);
        return i;
    }

    @Override
    public synchronized int getReceiveBufferSize()
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try
            {
                Object localObject = this.jni.udt_getsockopt(this.socket, 1, 7);
                if (localObject instanceof Integer) {
                    return ((Integer)localObject).intValue();
                }
            }
            catch (UDT_JNI.UDTException localUDTException)
            {
                LogFacade.logError("UDTSocket", "getReceiveBufferSize. error.");
                throw new SocketException(localUDTException.getMessage());
            }
            return 0;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public SocketAddress getRemoteSocketAddress()
    {
        // Returns null when not connected or when the peer lookup fails.
        if (!isConnected()) {
            return null;
        }
        return queryPeerAddress();
    }

    @Override
    public boolean getReuseAddress()
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try
            {
                Object localObject = this.jni.udt_getsockopt(this.socket, 1, 20);
                if ((localObject instanceof Boolean)) {
                    return ((Boolean)localObject).booleanValue();
                }
                if ((localObject instanceof Integer)) {
                    return ((Integer)localObject).intValue() != 0;
                }
                throw new SocketException("Unexpected type for REUSEADDR: " + (localObject == null ? "null" : localObject.getClass().getName()));
            }
            catch (UDT_JNI.UDTException localUDTException)
            {
                LogFacade.logError("UDTSocket", "getReuseAddress. error.");
                throw new SocketException(localUDTException.getMessage());
            }
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public synchronized int getSendBufferSize()
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            LogFacade.logVerbose("UDTSocket", "getSendBufferSize. size.");
            try
            {
                Object localObject = this.jni.udt_getsockopt(this.socket, 1, 6);
                if (localObject instanceof Integer) {
                    return ((Integer)localObject).intValue();
                }
            }
            catch (UDT_JNI.UDTException localUDTException)
            {
                LogFacade.logError("UDTSocket", "getSendBufferSize. error.");
                throw new SocketException(localUDTException.getMessage());
            }
            return 0;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public int getSoLinger()
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try
            {
                Object localObject = this.jni.udt_getsockopt(this.socket, 1, 8);
                if ((localObject instanceof Integer)) {
                    return ((Integer)localObject).intValue();
                }
            }
            catch (UDT_JNI.UDTException localUDTException)
            {
                LogFacade.logError("UDTSocket", "getSoLinger. error.");
                throw new SocketException(localUDTException.getMessage());
            }
            return -1;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public synchronized int getSoTimeout()
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try
            {
                Object localObject = this.jni.udt_getsockopt(this.socket, 1, 19);
                if ((localObject instanceof Integer)) {
                    return ((Integer)localObject).intValue() == -1 ? 0 : ((Integer)localObject).intValue();
                }
            }
            catch (UDT_JNI.UDTException localUDTException)
            {
                LogFacade.logError("UDTSocket", "getSoTimeout. error.");
                throw new SocketException(localUDTException.getMessage());
            }
            return 0;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public boolean getTcpNoDelay()
    {
        try {
            throw new SocketException("Option not implemented in UDT");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public int getTrafficClass()
    {
        try {
            throw new SocketException("Option not implemented in UDT");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public boolean isBound()
    {
        return this.boundFlag;
    }

    @Override
    public boolean isClosed()
    {
        synchronized (this.closeLock)
        {
            boolean flag = false;
            try
            {
                int state = this.jni.udt_getsockstate(this.socket);
                int closedState = UDTSTATUS.UDT_CLOSED.ordinal();
                if (state == closedState) {
                    flag = true;
                }
            }
            catch (UDT_JNI.UDTException localUDTException)
            {
                LogFacade.logThrowable("UDTSocket", "isClosed().get status failure.", localUDTException);
                return false;
            }
            return flag;
        }
    }

    @Override
    public boolean isConnected()
    {
        boolean bool = false;
        try
        {
            int j = this.jni.udt_getsockstate(this.socket);
            int i = UDTSTATUS.UDT_CONNECTED.ordinal();
            if (j == i) {
                bool = true;
            }
        }
        catch (UDT_JNI.UDTException localUDTException)
        {
            LogFacade.logThrowable("UDTSocket", "isConnected().get status failure.", localUDTException);
            return false;
        }
        return bool;
    }

    @Override
    public boolean isInputShutdown()
    {
        return this.inputShutdownFlag;
    }

    @Override
    public boolean isOutputShutdown()
    {
        return this.outputShutdownFlag;
    }

    /**
     * Reads option 30 and returns false when it fails or when the value is neither Boolean nor
     * Integer; errors are printed, not thrown.
     */
    public boolean getBooleanOption()
    {
        boolean flag = false;
        try
        {
            Object localObject = this.jni.udt_getsockopt(this.socket, 1, 30);
            if ((localObject instanceof Boolean)) {
                flag = ((Boolean)localObject).booleanValue();
            } else if ((localObject instanceof Integer)) {
                flag = ((Integer)localObject).intValue() != 0;
            }
        }
        catch (UDT_JNI.UDTException localUDTException) {
            localUDTException.printStackTrace();
        }
        return flag;
    }

    /**
     * Sets option 28 at level 0 to the reliable QoS info, then reports the outcome through
     * ClientUtil.onSubchannelCreated with true or false instead of throwing.
     */
    public void openSubchannel()
    {
        try
        {
            jni.udt_setsockopt(this.socket, 0, 28, QosCapability.Companion.getReliableQosInf());
            ClientUtil.onSubchannelCreated(true);
        }
        catch (UDT_JNI.UDTException localUDTException)
        {
            LogFacade.logThrowable("UDTSocket", "Failed to open subchannel: " + localUDTException.getMessage(), localUDTException);
            ClientUtil.onSubchannelCreated(false);
        }
    }

    /**
     * Signals the native MTU event, waits 500 ms, then sets option 33 at level 0 to 0. An
     * interrupt ends the wait early and clears the thread's interrupt status; native errors are
     * printed and not thrown.
     */
    public void completeMtuNegotiation()
    {
        try {
            this.jni.set_edt_mtu_complete_event(this.socket);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            this.jni.udt_setsockopt(this.socket, 0, 33, Integer.valueOf(0));
        } catch (UDT_JNI.UDTException localUDTException) {
            localUDTException.printStackTrace();
        }
    }

    @Override
    public void sendUrgentData(int paramInt)
    {
        try {
            throw new SocketException("Urgent data not supported");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void setKeepAlive(boolean paramBoolean)
    {
        try {
            throw new SocketException("Option not implemented in UDT");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void setOOBInline(boolean paramBoolean)
    {
        try {
            throw new SocketException("Option not implemented in UDT");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public synchronized void setReceiveBufferSize(int paramInt)
    {
        try
        {
            LogFacade.logVerbose("UDTSocket", "setReceiveBufferSize size " + paramInt);

            if (paramInt <= 0) {
                throw new IllegalArgumentException("invalid receive size");
            }
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try
            {
                this.jni.udt_setsockopt(this.socket, 1, 7, Integer.valueOf(paramInt));
            }
            catch (UDT_JNI.UDTException localUDTException2)
            {
                LogFacade.logThrowable("UDTSocket", "setReceiveBufferSize error", localUDTException2);
                throw new SocketException(localUDTException2.getMessage());
            }
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void setReuseAddress(boolean paramBoolean)
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try
            {
                this.jni.udt_setsockopt(this.socket, 1, 20, Boolean.valueOf(paramBoolean));
            }
            catch (UDT_JNI.UDTException localUDTException2)
            {
                LogFacade.logThrowable("UDTSocket", "setReuseAddress error", localUDTException2);
                throw new SocketException(localUDTException2.getMessage());
            }
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public synchronized void setSendBufferSize(int paramInt)
    {
        try
        {
            if (paramInt <= 0) {
                throw new IllegalArgumentException("negative send size");
            }
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            try
            {
                this.jni.udt_setsockopt(this.socket, 1, 6, Integer.valueOf(paramInt));
            }
            catch (UDT_JNI.UDTException localUDTException2)
            {
                LogFacade.logThrowable("UDTSocket", "setSendBufferSize error", localUDTException2);
                throw new SocketException(localUDTException2.getMessage());
            }
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void setSoLinger(boolean paramBoolean, int paramInt)
    {
        try {
            throw new SocketException("Not implement in udt_jni.cpp");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public synchronized void setSoTimeout(int paramInt)
    {
        try
        {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            if (paramInt < 0) {
                throw new IllegalArgumentException("timeout can't be negative");
            }
            if (paramInt == 0) {
                paramInt = -1;
            }
            try
            {
                // Both options get the same value; if the first write succeeds and the second
                // fails, the first stays applied.
                this.jni.udt_setsockopt(this.socket, 1, 19, Integer.valueOf(paramInt));
                this.jni.udt_setsockopt(this.socket, 1, 18, Integer.valueOf(paramInt));
                LogFacade.logVerbose("UDTSocket", "set so time out=" + paramInt);
            }
            catch (UDT_JNI.UDTException localUDTException)
            {
                LogFacade.logThrowable("UDTSocket", "setReuseAddress error", localUDTException);
                throw new SocketException(localUDTException.getMessage());
            }
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void setTcpNoDelay(boolean paramBoolean)
    {
    }

    @Override
    public void setTrafficClass(int paramInt)
    {
        try {
            throw new SocketException("Option not implemented in UDT");
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void shutdownInput()
    {
        try {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            if (!isConnected()) {
                throw new SocketException("Socket is not connected");
            }
            if (isInputShutdown()) {
                throw new SocketException("Socket input is already shutdown");
            }
            this.inputStream.close();
            this.inputShutdownFlag = true;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void shutdownOutput()
    {
        try {
            if (isClosed()) {
                throw new SocketException("Socket is closed");
            }
            if (!isConnected()) {
                throw new SocketException("Socket is not connected");
            }
            if (isOutputShutdown()) {
                throw new SocketException("Socket output is already shutdown");
            }
            this.outputStream.close();
            this.outputShutdownFlag = true;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        // Generics are erased, so the cast does nothing at runtime and the original throwable
        // propagates unchanged. The RuntimeException return type only lets callers write throw
        // rethrow$(x); the method never returns.
        throw (T) thrown;
    }

}
