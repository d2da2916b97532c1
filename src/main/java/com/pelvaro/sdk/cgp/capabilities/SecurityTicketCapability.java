/*
 * Carries a ticket type and ticket data, built from values or read from a CGPBuffer; getBytes
 * writes them as a length-prefixed record whose ticket data has its own length prefix.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

public final class SecurityTicketCapability
    extends CGPCapability
{

    public byte[] getBytes()
    {
        // service id, capability id, two reserved bytes and the ticket type take 7 bytes
        int length = Marshall.getVarDataLength(ticketData.length) + 7;
        // For 10 ticket bytes the length is 11 + 7 = 18, which fits a one-byte prefix, so the
        // array holds 19 bytes.
        byte data[] = new byte[Marshall.getVarDataLength(length)];
        int offset = Marshall.writeVarLength(data, 0, length);
        offset = Marshall.writeUint16(data, offset, serviceId);
        offset = Marshall.writeUint16(data, offset, capabilityId);
        data[offset++] = 0;
        data[offset++] = 0;
        data[offset++] = (byte)ticketType;
        Marshall.writeVarData(data, offset, ticketData);
        return data;
    }

    public SecurityTicketCapability(CGPBuffer cgpbuffer)
    {
        super(0, 7);
        // The type byte is read before the ticket data, the same order getBytes writes them in.
        ticketType = cgpbuffer.readUInt8();
        ticketData = cgpbuffer.copyVarData();
    }

    public SecurityTicketCapability(int ticketType, byte ticketData[])
    {
        super(0, 6);
        this.ticketType = ticketType;
        this.ticketData = ticketData;
    }

    public final int ticketType;
    public final byte ticketData[];
}
