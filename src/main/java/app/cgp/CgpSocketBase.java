package app.cgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State shared by the sockets that carry a session over a CGP connection on a lower socket (TCP or
 * UDT): the lower socket and its streams, the chunks received but not yet read, the close flags and
 * the reconnect handler. The subclass feeds the CGP layer from readFromSocket, moves to UDP when the
 * parallel UDP future completes and rebuilds the lower socket in performReconnect.
 */
public abstract class CgpSocketBase extends Socket {
    protected Socket lower;
    protected InputStream socketIn;
    protected OutputStream socketOut;
    protected ConnectionHandler reconnectHandler;
    protected final AtomicBoolean connected = new AtomicBoolean(false);
    protected boolean channelClosed = false;
    protected boolean inputClosed = false;
    protected boolean outputClosed = false;
    protected boolean eofReached = false;
    protected Boolean tcpServiceConnected = null;
    protected IOException lastIoException = null;
    /**
     * Chunks in arrival order; availableBytes is the sum of their remaining bytes.
     */
    protected LinkedList<ByteReader> pendingData = new LinkedList<>();
    protected int availableBytes = 0;
    protected byte[] readBuffer = new byte[8192];

    public Socket getSocket() {
        return lower;
    }

    @Override
    public InetAddress getInetAddress() {
        return lower.getInetAddress();
    }

    @Override
    public int getPort() {
        return lower.getPort();
    }

    public abstract CompletableFuture<Socket> getUdpFuture();

    public abstract void setUdpFuture(CompletableFuture<Socket> future);

    protected abstract void switchToUdpIfReady() throws IOException;

    protected abstract void performReconnect(IOException lastIoException) throws IOException;

    protected abstract boolean readFromSocket() throws IOException;
}
