/*
 * Carries one TCP stream over a CGP session that runs on a separate lower socket, and presents
 * that stream as an ordinary Socket. The constructor feeds lower-socket bytes into CgpCore until a
 * core callback sets connected, then opens a tunnel channel to host and port through the
 * multiplexing service. Reads pump the lower socket into the core; channel data comes back through
 * PumpEventAdapter into pendingData and availableBytes, where CgpInputStream drains it. Writes go
 * straight to the tunnel channel, while CoreEventAdapter writes core output to whichever lower
 * socket is current. Read failures can trigger a reconnect through the handler, and a finished UDP
 * future swaps the lower socket between reads.
 */
package app.cgp;

import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.shield.ShieldHelper;
import com.pelvaro.util.LogFacade;

import finish.FinishRequestState;
import lombok.SneakyThrows;
import app.proxy.CgpProxy;
import app.tcpproxy.TcpProxyConnection;
import app.tcpproxy.TcpProxyListener;
import app.tcpproxy.TcpProxyService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Addresses and socket options delegate to the current lower socket field, which performReconnect
 * and switchToUdpIfReady replace, so a value read before a swap may describe the earlier
 * connection.
 */
public class CgpSocket2 extends Socket {

    /**
     * Set when the tunnel channel closes, whether this side closed it or the remote did through
     * onClosed; once true, getMoreData returns without reading and both write methods throw.
     */
    protected boolean channelClosed = false;
    protected ConnectionHandler reconnectHandler;
    protected boolean inputClosed = false;
    protected boolean outputClosed = false;
    protected boolean eofReached = false;
    //To track the tcp tunnel connection request
    protected Boolean tcpServiceConnected= null;

    /**
     * Holds a write failure from CoreEventAdapter.sendBytes, which cannot throw; getMoreData later
     * handles it like a read failure, either reconnecting or rethrowing it.
     */
    protected IOException lastIoException = null;

    private CompletableFuture<Socket> udpSwitchFuture;

    private final TcpProxyService channelMux = new TcpProxyService();
    private final CgpCore cgpCore;
    private final InputStream inputStream = new CgpInputStream();
    private final OutputStream outputStream = new CgpOutputStream();
    protected final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * FIFO of received chunks. availableBytes must equal the sum of their unread bytes, because
     * read and skip size their work from availableBytes and throw IllegalStateException if the
     * queue holds less.
     */
    protected LinkedList<ByteReader> pendingData = new LinkedList<>();
    protected int availableBytes = 0;
    /**
     * Each readFromSocket call reads at most these 8192 bytes and passes them to the core in one
     * receive call.
     */
    protected byte[] readBuffer = new byte[8192];
    protected OutputStream socketOut;
    protected InputStream socketIn;
    protected Socket socket;

    private final int port;
    private final String host;
    protected TcpProxyConnection writeStream;

    public CgpSocket2() {
        port = -1;
        host = null;
        cgpCore = null;
    }

    public CgpSocket2(Socket socket, String host, int port)
            throws IOException {
        this(socket, host, port, (ConnectionHandler) null, (ChannelCallback) null);
    }

    public CgpSocket2(Socket socket, String host, int port, ConnectionHandler reconnectCallback,
                      ChannelCallback channelCallback) throws IOException {
        this(socket, host, port, reconnectCallback, channelCallback, (byte[]) null);
    }

    /**
     * A non-null handler switches on the core's reliability, and reconnects depend on that
     * handler; ticket bytes, when given, are set as security ticket index 0.
     */
    public CgpSocket2(Socket socket, String host, int port, ConnectionHandler conHandler, ChannelCallback channelCallback, byte[] ticketBytes) throws IOException {
        this.socket = socket;
        reconnectHandler =conHandler ;
        this.host = host;
        this.port = port;
        cgpCore = new CgpCore(new CoreEventAdapter(), new ServiceBase[]{channelMux}, channelCallback);

        if (conHandler != null) {
            cgpCore.enableReliability();
        }

        if (ticketBytes != null) {
            cgpCore.setSecurityTicket(0, ticketBytes);
        }

        // The lower streams are captured before cgpCore.connect(), because core output leaves
        // through CoreEventAdapter.sendBytes, which writes to socketOut.
        this.socketOut = socket.getOutputStream();
        this.socketIn = socket.getInputStream();

        cgpCore.connect();
        LogFacade.logVerbose("Network", " cgpCore is connected");

        // Only sessionAccepted or sessionResumed set connected. EOF on the lower socket before
        // then throws EOFException, and a read exception propagates unchanged.
        while (!connected.get()) {
            if (!readFromSocket()) {
                LogFacade.logVerbose("Network", "Connection closed during handshake");
                throw new EOFException("Connection closed during handshake");
            }
        }

        LogFacade.logVerbose("Network", "CGP handshake complete");
        // The open response arrives later through connectionOpenResponse, so awaitTcpServiceTunnel
        // has to run before channel data can be relied on.
        writeStream = channelMux.connect(host, port, new PumpEventAdapter());
    }

    static void pumpFor(CgpSocket2 s) {
        s.getMoreData();
    }

    @SneakyThrows
    private void getMoreData() {
        if (channelClosed) {
            LogFacade.logVerbose("Network", "CGPSocket.getMoreData() channel closed so going back");
            return;
        }

        switchToUdpIfReady();
        // A stored write failure is only examined inside the loop, so if data is already queued it
        // stays in lastIoException for a later call.
        IOException ex = lastIoException;

        while (availableBytes < 1) {
            if (ex != null) {
                LogFacade.logVerbose("Network", "CGPSocket.getMoreData() Found exception prev exception");
                if (reconnectHandler != null && reconnectHandler.shouldRetry(ex)) {
                    LogFacade.logVerbose("Network", "CGPSocket.getMoreData() performReconnect");
                    performReconnect(ex);
                    ex = null;
                    lastIoException = null;
                } else {
                    LogFacade.logVerbose("Network", "CGPSocket.getMoreData() We are not supposed to reconnect, throw the last error");
                    throw ex;
                }
            }

            // A read failure is kept and handled by the reconnect check on the next pass
            try {
                // True only means bytes reached the core, which may not have produced channel
                // data, so the loop checks availableBytes again; false means EOF and ends the
                // pump.
                if (readFromSocket()) continue;
                return;
            } catch (Exception e) {
                // Only IOExceptions are held for the reconnect check; any other exception escapes
                // immediately.
                if (!(e instanceof IOException)) {
                    throw e;
                }
                ex = (IOException) e;
            }
        }
    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    @SneakyThrows
    public void close() {
        // Close messages for the channel and the connection are sent only while the core is
        // connected and output is still open. The lower socket is closed in the finally block
        // either way, and the field is nulled first so a second close does not close it again.
        LogFacade.logVerbose("Network", "CGPSocket.close() START");

        try {
            LogFacade.logVerbose("Network", "cgpCore.isConnected()=" + cgpCore.isConnected() + " outputClosed:" + outputClosed + " channelClosed:" + channelClosed);
            if (cgpCore.isConnected() && !outputClosed) {
                // Send a close for the channel
                if (!channelClosed) {
                    LogFacade.logVerbose("Network", "Calling writeStream.close()");
                    writeStream.close();
                    channelClosed = true;
                }

                // Send a close for the connection
                LogFacade.logVerbose("Network", "Calling cgpCore.close(restart = false)");
                cgpCore.close(false);
                outputClosed = true;
            }
        } finally {
                LogFacade.logVerbose("Network", "CGPSocket.close() Finally Block START");
                Socket s = socket;
                socket = null;
                if (s != null) {
                    LogFacade.logVerbose("Network", "CGPSocket -> Closing socket in finally block");
                    s.close();
                }

        }

        LogFacade.logVerbose("Network", "CGPSocket.close() END");
    }

    @Override
    public InetAddress getInetAddress() {
        return this.socket.getInetAddress();
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public int getPort() {
        return this.socket.getPort();
    }

    @Override
    @SneakyThrows
    public int getSoLinger() {
       return  this.socket.getSoLinger();
    }

    @Override
    @SneakyThrows
    public int getSoTimeout() {
        return this.socket.getSoTimeout();
    }

    @Override
    @SneakyThrows
    public boolean getTcpNoDelay() {
        return this.socket.getTcpNoDelay();
    }

    public CompletableFuture<Socket> getUdpFuture() {
        return udpSwitchFuture;
    }



    /**
     * Pumps socket input until the tunnel channel connection response arrives.
     * @return false when a finish request ends the wait, true once the tunnel is connected
     */
    @SneakyThrows
    public boolean awaitTcpServiceTunnel() {
        LogFacade.logVerbose("Network", " kickStartPumpData() called");
        // Ends when connectionOpenResponse sets tcpServiceConnected or a finish request is seen;
        // EOF on the lower socket first throws EOFException.
        while (tcpServiceConnected == null && !FinishRequestState.isFinishRequested()) {
            if (readFromSocket()) continue;

            LogFacade.logVerbose("Network", "Connection closed during handshake");
            throw new EOFException("Connection closed during handshake");
        }

        if (FinishRequestState.isFinishRequested()) {
            LogFacade.logVerbose("Network", "kickStartPumpData is exit due to finish request");
            return false;
        }

        LogFacade.logVerbose("Network", "TCP svc handshake complete");
        // A refused open (false) throws EOFException; a false return is reserved for a finish
        // request.
        if (tcpServiceConnected == null || !tcpServiceConnected.booleanValue()) {
            throw new EOFException("Failed to connect tcp service tunnel");
        }

        LogFacade.logVerbose("Network", "CGPSocket.connect() --> We are now finally CONNECTED");
        return true;
    }

     @SneakyThrows
     public void performReconnect(IOException ex) {
        // Suspends the core and clears connected, then asks the handler for a new lower socket,
        // rethrowing the original ex if it returns null. After the new streams are installed and
        // the core resumes, it pumps until a session callback sets connected again. Any
        // IOException on this path calls the handler's connect() before being rethrown; on
        // success, MTU discovery starts for a CgpProxy handler and the handler's disconnect() is
        // called.
        cgpCore.suspend();
        LogFacade.logVerbose("Network", "CGP core is Suspended");

            try {
                connected.set(false);
                LogFacade.logVerbose("Network", "CGP core is Suspended -> ReconnectSocket START");
                this.socket = this.reconnectHandler.reconnect(ex);
                LogFacade.logVerbose("Network", "CGP core is Suspended -> ReconnectSocket END");
                if (null == this.socket) {
                    LogFacade.logVerbose("Network", "CGP core is Suspended -> lower is NULL, throwing Exception, ex = " + ex);
                    throw ex;
                }

                // The streams are replaced before resume so that core output sent after resuming
                // goes to the new socket.
                this.socketOut = this.socket.getOutputStream();
                this.socketIn = this.socket.getInputStream();
                cgpCore.resume();
                LogFacade.logVerbose("Network", "CGP core is Resumed Now");
                // EOF during this wait throws EOFException, which the catch below handles like any
                // other reconnect failure.
                while (!this.connected.get()) {
                    if (readFromSocket()) continue;
                    throw new EOFException("Connection closed during reconnect");
                }
            } catch (IOException ioex) {
                this.reconnectHandler.connect();
                throw ioex;
            }

        LogFacade.logInfo("MTU-Discovery", "mtu discovery called from Reconnect");
        if (reconnectHandler instanceof CgpProxy) {
            ((CgpProxy) reconnectHandler).getTransportDriver().startmtuDiscovery();
        }
        this.reconnectHandler.disconnect();

    }

    @SneakyThrows
    protected boolean readFromSocket() {
        // The lower-stream read blocks until data arrives. -1 sets eofReached, which stays set and
        // makes later stream reads and skips return at once.
        int len = socketIn.read(readBuffer);
        if (-1 == len) {
            LogFacade.logVerbose("Network", "cgp socket pump socketinput eof is true now");
            this.eofReached = true;
            return false;
        }

        // Any listener updates the core makes while handling these bytes (connected, channel data,
        // close, open response) are what the callers' loops test after this returns.
        cgpCore.receive(readBuffer, 0, len);

        return true;
    }

    public void setUdpFuture(CompletableFuture<Socket> f) {
        udpSwitchFuture = f;
    }

    @SneakyThrows
    protected void switchToUdpIfReady() {
        // Acts only when the future has completed, the session is connected and no finish has
        // completed. A null result just drops the future so it is not checked again.
        if(udpSwitchFuture != null && udpSwitchFuture.isDone() && connected.get() && !FinishRequestState.isFinishComplete()) {
            try {
                Socket s = (Socket)udpSwitchFuture.get();
                if(s == null) {
                    LogFacade.logVerbose("Network","UDP thread has returned null socket");
                    udpSwitchFuture = null;
                    return;
                }
                LogFacade.logVerbose("Network","Switching to UDP.....");
                // Same order as a reconnect: clear connected, suspend, install the new socket's
                // streams, then resume, so no core output goes to the old socket after the swap.
                connected.set(false);
                        cgpCore.suspend();
                        this.socket = s;
                        this.socketOut = this.socket.getOutputStream();
                        this.socketIn = this.socket.getInputStream();
                        cgpCore.resume();
                        LogFacade.logInfo("MTU-Discovery", "mtu discovery called from switch Udp");
                        if (reconnectHandler instanceof CgpProxy) {
                            ((CgpProxy) reconnectHandler).getTransportDriver().startmtuDiscovery();
                            // On the lossy path, the sub-channel is opened only when EDT lossy is
                            // enabled and unreliable transport is supported.
                            if (ClientUtil.isEdtLossyEnabled() && QosCapability.Companion.isUnReliableSupported()) {
                                LogFacade.logVerbose("Edt Lossy", "EDT Lossy -handlePacketInitConnect - start opening SubChannel");
                                ((CgpProxy) reconnectHandler).getTransportDriver().openSubChannel();
                            }
                        }

                        LogFacade.logVerbose("Network", "CGP core is Resumed Now");
                    udpSwitchFuture = null;
            }catch(ExecutionException | InterruptedException ex) {
                LogFacade.logVerbose("Network","exception while switching to UDP");
                reconnectHandler.connect();
            }catch(IOException ex){
                throw ex;
            }
        }
    }

    @Override
    @SneakyThrows
    public void setSoLinger(boolean b, int i) {
        this.socket.setSoLinger(b, i);
    }

    @Override
    @SneakyThrows
    public void setSoTimeout(int x) {
        this.socket.setSoTimeout(x);
    }

    @Override
    @SneakyThrows
    public void setTcpNoDelay(boolean b) {
        this.socket.setTcpNoDelay(b);
    }

    /**
     * Every read, available and skip call pumps first, so each one can block on the lower socket
     * when nothing is queued.
     */
    private class CgpInputStream extends InputStream {
        CgpInputStream() {
        }

        @Override
        public int read() throws SocketException {
            LogFacade.logVerbose("Network", "CGPInputStream.read() called");
            if (inputClosed) throw new SocketException("Connection closed");
            pumpFor(CgpSocket2.this);
            LogFacade.logVerbose("Network", "CGPInputStream.read() dataSize:" + availableBytes);
            // After the pump, 0 queued bytes means EOF. The masking below returns a 0xFF byte as
            // 255, not -1.
            if (availableBytes == 0) return -1;

            byte[] b = new byte[1];
            read(b, 0, 1);
            return ((int) b[0]) & 0xFF;
        }

        @Override
        public int read(byte[] b) throws SocketException {
            LogFacade.logVerbose("Network", "CGPInputStream.read() single param");
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws SocketException {
            if (inputClosed) throw new SocketException("Connection closed");
            // Once the lower socket has hit EOF, this returns -1 without pumping.
            if (eofReached) {
                LogFacade.logVerbose("Network", "CGPInputStream.read() eofReached:" + eofReached);
                return -1;
            }

            pumpFor(CgpSocket2.this);
            int dataSize = availableBytes;
            if (dataSize == 0) return -1;

            int hasReadBytes = Math.min(len, dataSize);
            int remaining = hasReadBytes;
            ListIterator itr = pendingData.listIterator();
            while (itr.hasNext() && remaining > 0) {
                ByteReader reader = (ByteReader) itr.next();
                int copySz = Math.min(remaining, reader.getRemaining());
                // Compared before readInto, while getRemaining still shows the chunk's unread
                // size, so a chunk is removed exactly when this copy empties it.
                if (copySz == reader.getRemaining()) itr.remove();
                reader.readInto(b, off, copySz);
                remaining -= copySz;
                off += copySz;
                availableBytes -= copySz;
            }

            if (remaining > 0)
                throw new IllegalStateException("Less data available than expected");
            return hasReadBytes;
        }

        @Override
        public int available() throws SocketException {
            LogFacade.logVerbose("Network", "CGPInputStream.available()");
            if (inputClosed) throw new SocketException("Connection closed");
            LogFacade.logVerbose("Network", "CGPInputStream.available() eof:" + eofReached);
            if (eofReached) return 0;

            pumpFor(CgpSocket2.this);
            LogFacade.logVerbose("Network", "CGPInputStream.available() dataSize:" + availableBytes);
            return availableBytes;
        }

        @Override
        public void close() {
            LogFacade.logVerbose("Network", "CGPInputStream.close()");
            inputClosed = true;
            pendingData = null;
        }

        @Override
        public void mark(int readlimit) {
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public long skip(long n) throws SocketException {
            if (inputClosed) throw new SocketException("Connection closed");
            if (eofReached) return 0;

            pumpFor(CgpSocket2.this);
            int hasSkippedBytes = Math.min(((int) n), availableBytes);
            int remaining = hasSkippedBytes;

            ListIterator itr = pendingData.listIterator();
            while (itr.hasNext() && remaining > 0) {
                ByteReader reader = (ByteReader) itr.next();
                int skipAmt = Math.min(remaining, reader.getRemaining());
                if (skipAmt == reader.getRemaining()) itr.remove();
                reader.skip(skipAmt);
                remaining -= skipAmt;
                availableBytes -= skipAmt;
            }

            if (remaining > 0)
                throw new IllegalStateException("Less data available than expected");
            return hasSkippedBytes;
        }
    }

    /**
     * Writes go directly to the tunnel channel with no local buffer, which is why flush does
     * nothing.
     */
    protected class CgpOutputStream extends OutputStream {
        CgpOutputStream() {
        }

        @Override
        public void write(byte[] b) throws SocketException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws SocketException {
            // Either flag rejects the write: outputClosed is set by the core or by close, and
            // channelClosed by a channel close from either side.
            if (outputClosed || channelClosed) throw new SocketException("Connection closed");
            writeStream.write(b, off, len);
        }

        @Override
        public void write(int b) throws SocketException {
            if (outputClosed || channelClosed) throw new SocketException("Connection closed");
            writeStream.write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void close() {
            LogFacade.logVerbose("Network", "CGPOutputStream.close()");
            if (!channelClosed) {
                writeStream.close();
                channelClosed = true;
            }
        }

        @Override
        public void flush() {}
    }

    /**
     * Bridges core callbacks into this socket's state; sendBytes always writes to the lower stream
     * current at call time.
     */
    protected class CoreEventAdapter implements CoreEventListener {
        @Override
        public void sendBytes(byte[] bytes, int offset, int count) {
            try {
                CgpSocket2.this.socketOut.write(bytes, offset, count);
            } catch (IOException e) {
                lastIoException = e;
            }
        }

        @Override
        public void onOutputClosed() {
            outputClosed = true;
        }

        @Override
        public void onChannelIdle() {
        }

        @Override
        public void sessionResumed() {
            connected.set(true);
        }

        @Override
        public void sessionAccepted() throws JSONException {
            connected.set(true);

            if (ShieldHelper.getInstance().isLeaseLaunch()) {
                ShieldHelper.getInstance().reportLogonSuccess();
            }
        }
    }

    /**
     * Receives the tunnel channel's data and events
     */
    protected class PumpEventAdapter implements TcpProxyListener {
        /**
         * Copies the slice into a new array so the queued chunk does not share the caller's
         * buffer. For example, start 4 and length 6 queue a 6-byte reader and add 6 to
         * availableBytes.
         */
        @Override
        public void onData(byte[] data, int start, int length) {
            if (inputClosed) return;
            byte[] copy = new byte[length];
            System.arraycopy(data, start, copy, 0, length);
            pendingData.add(new ByteReader(copy));
            availableBytes += length;
        }

        @Override
        public void onClosed() {
            channelClosed = true;
        }

        @Override
        public void connectionOpenResponse(boolean b) {
            tcpServiceConnected = b;
        }
    }
}
