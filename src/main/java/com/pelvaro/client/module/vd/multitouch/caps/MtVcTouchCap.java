/*
 * Represents a touch capability as a fixed-size wire element holding a features bitmask and a
 * maximum touch count. createFromStream builds one from two values read off a virtual stream, and
 * serialize writes an element header followed by the same two values into a byte array. getSize
 * reports the same fixed size that serialize passes to the header, so callers can size buffers
 * before serializing.
 */
package com.pelvaro.client.module.vd.multitouch.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.MtVcElementHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MtVcTouchCap extends WireCap {
    /**
     * Fixed element size of 12 bytes, returned by getSize and also written into the element
     * header.
     */
    private static final int CAP_SIZE = 0xC;
    private int m_featuresBitmask;
    private int m_maxTouches;

    public MtVcTouchCap(final int plfeaturesBitmask, final int plmaxTouches)
    {
        m_featuresBitmask = plfeaturesBitmask;
        m_maxTouches = plmaxTouches;
    }

    /**
     * Reads no element header; the two fields are taken from wherever the stream currently is, in
     * the same order serialize writes them.
     */
    public static MtVcTouchCap createFromStream(VirtualStream stream) throws EOFException {
        // Read fields from stream
        final int ld_featuresBitmask = stream.readInt2();
        final int ld_maxTouches      = stream.readInt2();

        // Create object from field-values
        return new MtVcTouchCap(ld_featuresBitmask, ld_maxTouches);
    }

    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }

    @Override
    public int serialize(byte[] stream, int currentOffset)
    {
        // Serialize element header (type 1); each call returns the next offset
        int offset = MtVcElementHeader.serialize(stream, currentOffset, CAP_SIZE, 1);

        // Serialize the object into the array
        offset = ArrayWriter.writeInt2(stream, offset, m_featuresBitmask);
        offset = ArrayWriter.writeInt2(stream, offset, m_maxTouches);

        return offset;
    }

    @Override
    public String toString()
    {
        return "MtVcTouchCap{" +
            "featuresBitmask=" + m_featuresBitmask +
            ", maxTouches=" + m_maxTouches +
            '}';
    }
}
