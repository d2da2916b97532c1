/*
 * Represents the 4-byte command header of the TUI channel: a 2-byte byte count, a 1-byte command
 * id and a 1-byte reserved value. It is either read from a VirtualStream or built and written into
 * a byte array ahead of a payload.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class TuiCommandHeader
{
    /**
     * Matches the fields read and written below: 2 + 1 + 1 bytes.
     */
    public static final int HEADER_SIZE = 4;
    private int m_byteCount;
    private int m_commandId;
    private int m_reserved;

    public TuiCommandHeader(int byteCount, int commandId)
    {
        m_byteCount = byteCount;
        m_commandId = commandId;
        // Outgoing headers built here always carry a zero reserved byte.
        m_reserved = 0;
    }

    private TuiCommandHeader(int byteCount, int commandId, int reserved)
    {
        m_byteCount = byteCount;
        m_commandId = commandId;
        m_reserved = reserved;
    }

    public int getByteCount()
    {
        return m_byteCount;
    }

    public int getCommandId()
    {
        return m_commandId;
    }

    public static TuiCommandHeader createFromStream(VirtualStream virtualStream) throws EOFException
    {
        int byteCount = virtualStream.readInt2();
        int commandId = virtualStream.readByte();
        int reserved = virtualStream.readByte();
        return new TuiCommandHeader(byteCount, commandId, reserved);
    }
    
    /**
     * Writes the 4 header bytes at offset and returns the offset just past them, where the payload
     * should follow; the array must have room for all four.
     */
    public int serialize(byte[] array, int offset)
    {
        offset = ArrayWriter.writeInt2(array, offset, m_byteCount);
        offset = ArrayWriter.writeByte(array, offset, m_commandId);
        offset = ArrayWriter.writeByte(array, offset, m_reserved);
        return offset;
    }
}
