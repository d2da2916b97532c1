package com.pelvaro.client.module.wd;

/**
 * A queued acknowledgement of bytesProcessed bytes read from a channel: the packet is the ack
 * command, the channel and the 16-bit little-endian count.
 */
public class VirtualAckItem extends WriteItem
{
    /** Client-to-host command of a virtual acknowledgement (unused as a host-to-client command). */
    private static final byte PACKET_VIRTUAL_ACK = 0x32;

    public VirtualAckItem(int channel, int bytesProcessed)
    {
        super(new byte[]{PACKET_VIRTUAL_ACK, (byte) channel, (byte) bytesProcessed, (byte) (bytesProcessed >>> 8)}, 0, 4);
    }
}
