package com.pelvaro.client.module.vd.ime;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * The four-byte head of an IME channel packet, as the driver also writes it: the packet size
 * (16 bits, the head included), the command id, and a zero byte.
 */
public class ImeCommandHeader
{
    private final int m_byteCount;
    private final int m_commandId;

    private ImeCommandHeader(int byteCount, int commandId)
    {
        m_byteCount = byteCount;
        m_commandId = commandId;
    }

    public static ImeCommandHeader createFromStream(VirtualStream virtualStream) throws EOFException
    {
        int byteCount = virtualStream.readInt2();
        int commandId = virtualStream.readByte();
        virtualStream.readByte();
        return new ImeCommandHeader(byteCount, commandId);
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
