/*
 * Reads and writes the four-byte header of a sensor command: a two-byte byte count followed by a
 * two-byte command id. The instance serialize and the static serialize both write those two fields
 * in that order at the given offset and return the offset just after them.
 */
package com.pelvaro.client.module.vd.sens;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

// This class not inherits from WireCap. It has his own format.
public class SensVdCommandHeader
{
    private int m_byteCount;
    private int m_commandId;
    public static final int HEADER_SIZE = 4;

    public int serialize(byte[] dest, int destOffset)
    {
        int pos = destOffset;
        pos = ArrayWriter.writeInt2(dest, pos, m_byteCount);
        pos = ArrayWriter.writeInt2(dest, pos, m_commandId);
        return pos;
    }

    public static int serialize(byte[] dest, int pos, int byte_count, int command_id)
    {
        int result = pos;
        result = ArrayWriter.writeInt2(dest, result, byte_count);
        result = ArrayWriter.writeInt2(dest, result, command_id);
        return result;
    }

    private SensVdCommandHeader(int byteCount, int commandId)
    {
        m_byteCount = byteCount;
        m_commandId = commandId;
    }

    public static SensVdCommandHeader createFromStream(VirtualStream stream) throws EOFException
    {
        // Java evaluates arguments left to right, so the first value read becomes the byte count
        // and the second becomes the command id.
        SensVdCommandHeader result = new SensVdCommandHeader(stream.readInt2(), stream.readInt2());
        return result;
    }

    public int getByteCount()
    {
        return m_byteCount;
    }

    public int getCommandId()
    {
        return m_commandId;
    }
}
