/*
 * Proxies TCP connections over virtual channels. connect sends a host:port open frame on a new
 * channel and registers the caller's listener against that channel. Service data on the channel
 * reports the open result, and channel data is forwarded to the listener. Closure or a failed open
 * unregisters the listener.
 */
package app.tcpproxy;

import app.cgp.ByteReader;
import app.cgp.ServiceBase;
import app.cgp.VirtualChannel;
import net.alvotec.WireFormat;

import java.util.Hashtable;

public final class TcpProxyService extends ServiceBase {
    /**
     * Maps each open channel to its listener; events for unmapped channels are ignored.
     */
    private final Hashtable listeners = new Hashtable();

    public TcpProxyService() {
        super("Citrix.TcpProxyService", 1);
    }

    // Frame layout: marker byte, varint length, payload, 16-bit trailer value.
    private byte[] buildFrame(byte[] coded, int trailerValue) {
        // Frame size is 1 marker byte plus the length field plus the payload plus 2 trailer bytes.
        // For example, a 14-byte payload whose length takes one byte gives 18.
        int length = WireFormat.varIntSize(coded.length);
        byte[] frame = new byte[length + 1 + coded.length + 2];
        frame[0] = 1;

        // writeVarInt returns the offset just past the length, where the payload starts, so the
        // trailer fills the last two bytes.
        int offset = WireFormat.writeVarInt(frame, 1, coded.length);
        System.arraycopy(coded, 0, frame, offset, coded.length);
        WireFormat.writeInt16(frame, offset + coded.length, trailerValue);
        return frame;
    }

    private byte[] toBytes(String text) {
        // Encodes with the platform default charset.
        return text.getBytes();
    }

    @Override
    public void onChannelClosed(VirtualChannel channel) {
        TcpProxyListener listener = (TcpProxyListener) listeners.get(channel);
        if (listener == null) {
            return;
        }

        listeners.remove(channel);
        listener.onClosed();
    }

    @Override
    public void onServiceData(VirtualChannel channel, ByteReader data, int responseType, int status) {
        TcpProxyListener listener = (TcpProxyListener) listeners.get(channel);
        if (listener == null) {
            return;
        }

        boolean success = true;
        // A non-zero status means the open failed, so the listener is dropped before it is told.
        if (status != 0) {
            listeners.remove(channel);
            success = false;
        }

        listener.connectionOpenResponse(success);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onChannelData(VirtualChannel channel, ByteReader data) {
        final TcpProxyListener listener = (TcpProxyListener) listeners.get(channel);
        if (listener == null) {
            return;
        }

        // Forwards only the unread part of the reader's buffer.
        listener.onData(data.getData(), data.getPosition(), data.getRemaining());
    }

    public TcpProxyConnection connect(String hostName, int remotePort, TcpProxyListener listener) {
        // The open frame carries a payload such as "srv:443" with trailer value 3, and the
        // listener is registered once the channel exists.
        final VirtualChannel channel = openChannel(false, 2, buildFrame(toBytes(hostName + ":" + remotePort), 3));
        listeners.put(channel, listener);
        return new TcpProxyConnection() {
            @Override
            public void close() {
                channel.close(0);
            }

            @Override
            public void write(byte[] data, int offset, int length) {
                channel.write(data, offset, length);
            }
        };
    }

}
