/*
 * Wraps the one-byte command id that starts each audio command. createFromStream reads exactly
 * that byte and leaves the rest of the command in the stream.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCommandHeader
{
    private byte m_commandId;
    public AudioCommandHeader(byte commandId)
    {
        m_commandId = commandId;
    }
    public static AudioCommandHeader createFromStream(VirtualStream stream) throws EOFException
    {
        byte commandId = stream.readByte();
        return new AudioCommandHeader(commandId);
    }
    public byte getCommandId()
    {
        return m_commandId;
    }
}
