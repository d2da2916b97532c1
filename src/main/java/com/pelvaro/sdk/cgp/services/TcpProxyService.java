/*
 * Opens proxied TCP connections over CGP channels and routes channel events to the DataConsumer
 * registered for each channel. openConnection sends a header naming "host:port", records the
 * consumer under the new channel and returns a WriteStream bound to that channel. The channel
 * callbacks look up the consumer, forward open results and data, and drop the mapping when the
 * open fails or the channel closes. Events for channels without a consumer are ignored.
 */
package com.pelvaro.sdk.cgp.services;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPChannel;
import com.pelvaro.sdk.cgp.CGPService;
import com.pelvaro.sdk.cgp.util.Marshall;

import java.util.Hashtable;

public final class TcpProxyService extends CGPService
{

    private static final int CONNECT_STATUS_CORE_FAILURE = 6;
    private static final int CONNECT_STATUS_DESTINATION_TIMEOUT = 5;
    private static final int CONNECT_STATUS_DESTINATION_REFUSED = 4;
    private static final int CONNECT_STATUS_DESTINATION_UNRESOLVABLE = 3;
    private static final int CONNECT_STATUS_USER_PROGRAM_ERROR = 2;
    private static final int CONNECT_STATUS_INVALID_PARAMETER_BLOCK = 1;
    private static final int CONNECT_STATUS_ACCEPTED = 0;
    private static final int CONNECTION_CLOSE_ERROR = 2;
    private static final int CONNECTION_CLOSE_SESSION = 1;
    private static final int CONNECTION_CLOSE_NORMAL = 0;
    private static final int CGP_TCPPROXY_PROTOCOL_HTTP = 4;
    private static final int CGP_TCPPROXY_PROTOCOL_RDP = 5;
    private static final int CGP_TCPPROXY_PROTOCOL_ICA = 3;
    private static final int CGP_TCPPROXY_PROTOCOL_MIXED = 2;
    private static final int CGP_TCPPROXY_PROTOCOL_UNSPECIFIED = 1;
    private static final int CGP_TCPPROXY_PROTOCOL_UNKNOWN = 0;
    private static final int VERSION = 1;
    private static final String NAME = "Citrix.TcpProxyService";
    /**
     * Keys are the CGPChannel objects returned by openChannel; Hashtable synchronizes each single
     * access.
     */
    private final Hashtable consumers = new Hashtable();

    private byte[] makeChannelOpenHeader(byte targetAddress[], int protocol) {
        // Layout: one byte set to 1, the address length prefix, the address bytes and a 16-bit
        // protocol; a 14-byte address gives 1 + 1 + 14 + 2 = 18 bytes.
        byte header[] = new byte[Marshall.getVarLenLength(targetAddress.length) + 1 + targetAddress.length + 2];
        header[0] = 1;
        int i = Marshall.writeVarLength(header, 1, targetAddress.length);
        System.arraycopy(targetAddress, 0, header, i, targetAddress.length);
        i += targetAddress.length;
        Marshall.writeUint16(header, i, protocol);
        return header;
    }

    private byte[] stringToBytes(String name) {
        // Uses the platform default charset, so non-ASCII host names can encode differently from
        // one platform to another.
        return name.getBytes();
    }

    public void connectionClosed() {}

    public void channelClosed(CGPChannel chnl) {
        final DataConsumer dc = (DataConsumer)consumers.get(chnl);
        if(dc == null) {
            return;
        } else {
            // Removing before notifying means a repeated close for the same channel finds no
            // consumer and does nothing.
            consumers.remove(chnl);
            dc.connectionClosed();
            return;
        }
    }

    public void connectionClosing() {}

    public void channelOpenResponse(final CGPChannel channel, final CGPBuffer buf, int unk1, int status) {
        final DataConsumer dc = (DataConsumer)consumers.get(channel);
        if(dc == null) {
            return;
        }
        boolean open = true;
        // Any nonzero status counts as a failed open, not just the listed failure codes, and
        // unregisters the consumer, so later data for that channel is dropped.
        if(status != 0)
        {
            consumers.remove(channel);
            open = false;
        }
        dc.connectionOpenResponse(open);
    }

    public void dataArrived(final CGPChannel channel, final CGPBuffer data) {
        DataConsumer dc = (DataConsumer)consumers.get(channel);
        if(dc != null) {
            // The consumer gets the buffer's backing array together with its offset and length.
            dc.consumeData(data.getData(), data.getOffset(), data.getLength());
        }
    }

    public TcpProxyService() {
        super("Citrix.TcpProxyService", 1);
    }

    public WriteStream openConnection(String remoteHost, int remotePort, DataConsumer dc) {
        String host = remoteHost + ":" + remotePort;
        byte[] targetAddres = stringToBytes(host);
        // The protocol value 3 goes little-endian into the last two header bytes.
        final CGPChannel chnl = openChannel(false, 2, makeChannelOpenHeader(targetAddres, 3));
        consumers.put(chnl, dc);
        return new WriteStream() {

            public void close() {
                // Passes 0, the value of CONNECTION_CLOSE_NORMAL; the consumer mapping is removed
                // later by channelClosed, not here.
                chnl.close(0);
            }

            public void writeData(byte d[], int offset, int length) {
                chnl.writeData(d, offset, length);
            }
        };
    }
}
