/*
 * Holds five one-byte reliability settings and converts them to and from their wire form: one
 * constructor takes the values directly, the other reads them from a CGPBuffer, and getBytes
 * writes them as a length-prefixed record.
 */
package com.pelvaro.sdk.cgp.capabilities;

import com.pelvaro.sdk.cgp.CGPBuffer;
import com.pelvaro.sdk.cgp.CGPCapability;
import com.pelvaro.sdk.cgp.util.Marshall;

public class ReliabilityParameterCapability
    extends CGPCapability
{

    public int getReliabilityTimeout()
    {
        return reliabilityTimeout;
    }

    public byte[] getBytes()
    {
        // The payload is 11 bytes: two 16-bit ids, two zero bytes and five setting bytes; 11 is
        // below 128, so the length prefix takes one byte and the array is 12 bytes long.
        byte data[] = new byte[Marshall.getVarLenLength(11) + 11];
        int offset = Marshall.writeVarLength(data, 0, 11);
        offset = Marshall.writeUint16(data, offset, serviceId);
        offset = Marshall.writeUint16(data, offset, capabilityId);
        data[offset++] = 0;
        data[offset++] = 0;
        // Each setting is cut to its low 8 bits, so a value of 300 is written as 44.
        data[offset++] = (byte)blockVersion;
        data[offset++] = (byte)reliabilityTimeout;
        data[offset++] = (byte)uiFlags;
        data[offset++] = (byte)uiDimmingPercentage;
        data[offset++] = (byte)estimattedTcpTimeout;
        return data;
    }

    public ReliabilityParameterCapability(int blockVersion, int reliabilityTimeout, int uiFlags, int uiDimmingPercentage, int estimattedTcpTimeout)
    {
        super(0, 9);
        this.reliabilityTimeout = reliabilityTimeout;
        this.blockVersion = blockVersion;
        this.uiDimmingPercentage = uiDimmingPercentage;
        this.uiFlags = uiFlags;
        this.estimattedTcpTimeout = estimattedTcpTimeout;
    }

    public ReliabilityParameterCapability(CGPBuffer cgpbuffer)
    {
        super(0, 9);
        // These reads follow the order in which getBytes writes the settings after its two zero
        // bytes.
        blockVersion = cgpbuffer.readUInt8();
        reliabilityTimeout = cgpbuffer.readUInt8();
        uiFlags = cgpbuffer.readUInt8();
        uiDimmingPercentage = cgpbuffer.readUInt8();
        estimattedTcpTimeout = cgpbuffer.readUInt8();
    }

    private int reliabilityTimeout;
    private int blockVersion;
    private int uiDimmingPercentage;
    private int uiFlags;
    private int estimattedTcpTimeout;
}
