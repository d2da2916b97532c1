package app.cgp;

import java.util.Vector;

/**
 * Capture the data channel features
 *
 */
public final class VirtualChannel {
    // Parent
    private final CgpCore owner;
    /**
     * ordered, direct, handler and channelId are fixed at construction. State changes are guarded
     * by the owner's monitor in close() and write().
     */
    final boolean ordered;
    // direct channels write through the realtime path of the parent
    final boolean direct;
    /**
     * This could allows us to save application msg sent over channel opening/request
     */
    private byte[] openRequest = null;
    final ServiceBase handler;
    final int channelId;
    // Useful state flags
    // connection close initiated by client end
    private boolean closed;
    // connection close initiated by server end
    private boolean drainPending;
    // Set when the channel has been fully destroyed
    private boolean destroyed;

    // Pending data awaiting
    private Vector pendingChunks;
    private int pendingLength;

    VirtualChannel(CgpCore owner, ServiceBase handler, int channelId, boolean ordered, boolean direct) {
        this.owner = owner;
        this.handler = handler;
        this.channelId = channelId;
        this.ordered = ordered;
        this.direct = direct;
    }

    /**
     * Close the channel/port
     */
    public void close(int offset) {
        // The channel is destroyed only once both sides have closed: close() sets closed, and
        // onClosed() sets drainPending. Whichever of the two runs second calls destroy().
        synchronized (owner) {
            if (closed || destroyed) {
                // Closing twice, or closing after destroy, throws rather than sending a second
                // close.
                throw new IllegalStateException("Channel is already closed");
            }
            closed = true;
            owner.sendChannelClose(channelId, 0, offset);
            if (drainPending) {
                destroy();
            }
        }
    }

    /**
     * called when a channel is closed
     */
    void onClosed(int errorCode, int reasonCode) {
        // Notify our handler
        drainPending = true;
        // drainPending is set before the handler is notified, so a close() from inside the handler
        // callback destroys the channel.
        handler.onChannelClosed(this);
        if (closed) {
            destroy();
        }
    }

    /**
     * called by the parent when data is received
     */
    void onData(ByteReader dataReader, boolean isPartial) {

        if (destroyed) {
            throw new IllegalStateException("Channel has been destroyed, should not get any more data");
        }
        // Deal with data messages
        if (isPartial) {
            // Partial frames are copied out and buffered until a final frame arrives.
            // pendingLength holds the total buffered bytes.
            byte[] partialData = dataReader.readRemaining();
            if (pendingChunks == null) {
                pendingChunks = new Vector();
                pendingLength = 0;
            }
            pendingChunks.add(partialData);
            pendingLength += partialData.length;
        }
        else {
            // With nothing buffered, the handler reads directly from the incoming reader, with no
            // copy made.
            if (pendingChunks == null) {
                handler.onChannelData(this, dataReader);
            } else {
                // consolidated partial data
                byte[] buf = new byte[pendingLength + dataReader.getRemaining()];
                int ptr = 0;
                for (int i = 0; i < pendingChunks.size(); ++i) {
                    byte[] chunk = (byte[]) pendingChunks.get(i);
                    System.arraycopy(chunk, 0, buf, ptr, chunk.length);
                    ptr += chunk.length;
                }
                // The final frame's bytes are appended after the buffered chunks. For example,
                // chunks of 3 and 4 bytes plus a final 5 bytes give a 12-byte buffer.
                dataReader.readInto(buf, ptr, dataReader.getRemaining());
                // The buffer is cleared so the next message starts a fresh sequence.
                pendingChunks = null;
                handler.onChannelData(this, new ByteReader(buf));
            }
        }
    }

    void destroy() {
        destroyed = true;
        owner.removeChannel(this);
    }

    byte[] getOpenRequest() {
        return openRequest;
    }

    /**
     * The open request can be set only once. A second call throws, even when the new value is
     * null.
     */
    void setOpenRequest(byte[] data) {
        if (openRequest != null) {
            throw new IllegalStateException("Can only store an open request once per channel");
        }
        openRequest = data;
    }

    /**
     * Write length number of byte from offset of byte array
     */
    public void write(byte[] data, int offset, int length) {

        synchronized (owner) {
            if (closed || destroyed) {
                throw new IllegalStateException("Channel may no longer be written to");
            }
            // Direct channels bypass per-channel framing and go through the owner's realtime path.
            if (direct) {
                owner.sendRealtimeData(data, offset, length);
            }
            else {
                owner.sendChannelData(this, data, offset, length);
            }
        }
    }
}
