/*
 * Represents a four-byte capability header: a size and an id, each a little-endian 16-bit value,
 * with the size first. The static serialize and getBytes write this layout from their arguments.
 * The instance serialize writes the fields that createFromWire read, so a header read from the
 * wire goes back out unchanged.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class VDCapHead extends WireCap {
    public static final int SIZEOF_CAP_HEAD = 4;

    private int m_capId, m_capSize;

    public static int serialize(byte[] buf, int offset, int capId, int capSize) {
        offset = ArrayWriter.writeInt2(buf, offset, capSize);
        offset = ArrayWriter.writeInt2(buf, offset, capId);
        return offset;
    }

    @Override
    public int serialize(byte[] buf, int offset) {
        offset = ArrayWriter.writeInt2(buf, offset, m_capSize);
        offset = ArrayWriter.writeInt2(buf, offset, m_capId);
        return offset;
    }

    /**
     * Reads the size before the id, matching the write order; an EOFException from the stream
     * propagates to the caller.
     */
    public static VDCapHead createFromWire(VirtualStream vStream)
            throws EOFException {
        VDCapHead ch = new VDCapHead();
        ch.m_capSize = vStream.readInt2();
        ch.m_capId = vStream.readInt2();
        return ch;
    }

    /**
     * Produces the same bytes as the static serialize; for example, capId 0x0102 and capSize 8
     * give 08 00 02 01.
     */
    public static int getBytes(byte[] buf, int offset, int capId, int capSize) {
        // write size
        buf[offset++] = (byte) (capSize);
        buf[offset++] = (byte) (capSize >> 8);

        // write id
        buf[offset++] = (byte) (capId);
        buf[offset++] = (byte) (capId >> 8);
        return offset;
    }

    public int getCapId() {
        return m_capId;
    }

    public int getCapSize() {
        return m_capSize;
    }

    @Override
    public int getSize() {
        return SIZEOF_CAP_HEAD;
    }

}
