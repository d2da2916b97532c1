/*
 * Represents a four-byte capability list header: a 16-bit offset to the capability blocks, then a
 * 16-bit block count, both little-endian. A list built locally sets the offset to 4, so the blocks
 * start right after this header. createFromWire keeps whatever offset the stream supplies.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class VDCapList extends WireCap {
    public static final int SIZEOF_CAP_LIST = 4;

    private int m_oCapBlocks, m_nCapBlocks;

    private VDCapList() {
        m_oCapBlocks = SIZEOF_CAP_LIST;
    }

    public VDCapList(int nCapBlocks) {
        this();
        m_nCapBlocks = nCapBlocks;
    }

    public static VDCapList createFromWire(VirtualStream vStream)
            throws EOFException {
        VDCapList cl = new VDCapList();
        // The default offset set by the private constructor is overwritten here by the value read
        // from the stream.
        cl.m_oCapBlocks = vStream.readInt2();
        cl.m_nCapBlocks = vStream.readInt2();
        return cl;
    }

    public int getNCapBlocks() {
        return m_nCapBlocks;
    }

    public int getOCapBlocks() {
        return m_oCapBlocks;
    }

    @Override
    public int getSize() {
        return SIZEOF_CAP_LIST;
    }

    @Override
    public int serialize(byte[] buf, int offset) {
        offset = ArrayWriter.writeInt2(buf, offset, m_oCapBlocks);
        offset = ArrayWriter.writeInt2(buf, offset, m_nCapBlocks);
        return offset;
    }

}
