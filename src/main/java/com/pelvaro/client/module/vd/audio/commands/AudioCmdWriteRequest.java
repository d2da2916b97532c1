/*
 * Decodes an audio write request into a reusable decoder buffer, either from the virtual stream or
 * from a raw byte array. Both paths read a device id, a payload offset and a byte count, skip
 * padding, then copy the payload. The array path also marks the request as arriving over the
 * unreliable transport, while the default is reliable. Callers read the payload through
 * getdecoderBuff.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;

public class AudioCmdWriteRequest implements AudioHost2ClientCommand
{
    private final String TAG = "AudioCmdWriteRequest";
    private AudioCommandHeader m_commandHeader;
    private int m_deviceID;
    public int m_offset;
    private int m_numBytes;
    private byte[] m_decoderBuff;
    private int m_decoderBufferSize;
    private QosCapability.QosType mQosType;

    public AudioCmdWriteRequest() {
        mQosType = QosCapability.QosType.IcaTransportReliable;
    }
    @Override
    public void initialise(AudioCommandHeader commandHeader, VirtualStream stream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_deviceID = stream.readUInt1();
        m_offset = stream.readUInt2();
        m_numBytes = stream.readUInt2();
        stream.skipBytes(2); /* skip two bytes not used here */
        // An offset above 8 means padding before the payload: offset 12 skips 4 bytes and leaves
        // m_offset at 4.
        if (m_offset > 8) {
            // Skip pad bytes
            stream.skipBytes(m_offset - 8);
            m_offset -= 8;
        }

        // The buffer only grows, so it can be longer than this payload and hold old bytes past
        // m_numBytes. getdecoderBufferSize reports that capacity, not the payload length.
        if(m_decoderBufferSize < m_numBytes)
        {
            m_decoderBufferSize = m_numBytes;
            m_decoderBuff = new byte[m_numBytes];
        }

        stream.readBytes(m_decoderBuff, 0, m_numBytes);
    }

    public void initialise(AudioCommandHeader commandHeader, byte[] data, int offset)
    {
        if (offset >= 0 && offset < data.length)
        {
            mQosType = QosCapability.QosType.IcaTransportUnreliable;
            m_commandHeader = commandHeader;
            m_deviceID = data[offset] & 0xFF;
            // These are little-endian 16-bit fields: bytes 0x10, 0x02 give 0x0210, which is 528.
            m_offset = (data[offset + 1] & 0xFF) | ((data[offset + 2] & 0xFF) << 8);
            m_numBytes = (data[offset + 3] & 0xFF) | ((data[offset + 4] & 0xFF) << 8);

            // Moves past the device id, offset, count and two unused bytes, seven bytes in all.
            int pos = offset + 4 + 3;
            if(m_offset > 8)
            {
                // Skip pad bytes
                pos += m_offset - 8;
                m_offset -= 8;
            }

            if(m_decoderBufferSize < m_numBytes)
            {
                m_decoderBufferSize = m_numBytes;
                m_decoderBuff = new byte[m_numBytes];
            }

            // On short data the fields are already updated but the buffer is not filled, so it
            // keeps its earlier content.
            if (pos + m_numBytes > data.length)
            {
                LogFacade.logErrorFeature(TAG, "Audio", "Not enough data to read: pos=" + pos + ", m_numBytes=" + m_numBytes + ", data.length=" + data.length + " m_offset:" + m_offset + " deviceID:" + m_deviceID);
                return;
            }
            System.arraycopy(data, pos, m_decoderBuff, 0, m_numBytes);
            LogFacade.logVerbose(TAG, "pos=" + pos + ", m_numBytes=" + m_numBytes + ", data.length=" + data.length + " m_offset:" + m_offset + " deviceID:" + m_deviceID);
        }
        else
        {
            LogFacade.logError(TAG, "Invalid offset: " + offset + ", data.length=" + data.length);
        }
    }

    public int getDeviceId()
    {
        return m_deviceID;
    }


    @Override
    public AudioCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }
    public byte[] getdecoderBuff() { return m_decoderBuff; }
    public int getdecoderBufferSize() { return m_decoderBufferSize; }
}
