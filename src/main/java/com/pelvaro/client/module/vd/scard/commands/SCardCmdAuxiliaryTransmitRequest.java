/*
 * Parses an incoming auxiliary transmit request whose header was already consumed from the stream.
 * The constructor passes header and stream to initialize, which takes every byte the header counts
 * beyond its own size as an opaque payload and reads exactly that many. The object is
 * receive-only: send refuses to write it.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/** Requests the Auxiliary Transmit response. */
public class SCardCmdAuxiliaryTransmitRequest
implements SCardCmdExternal
{
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize();

    /**
     * SCardVdHeader.ByteCount = CMD_BASE_SIZE + _rawData.length;
     */
    private SCardVdHeader _header;
    private byte[] _rawData;


    public SCardCmdAuxiliaryTransmitRequest(SCardVdHeader header, VirtualStream stream)
    throws IOException
    {
        _rawData = new byte[0];

        initialize(header, stream);
    }


    @Override
    public int getCmdCode()
    {
        return 241;
    }


    @Override
    public SCardVdHeader getHeader()
    {
        return _header;
    }


    public byte[] getRawData()
    {
        return _rawData;
    }


    @Override
    public void initialize(SCardVdHeader header, VirtualStream stream)
    throws IOException
    {
        _header = header;

        /* Buffer { */
        {
            // A byte count below the header size would make the payload length negative, so it is
            // reported as a protocol error before reading.
            if (_header.getByteCount() < CMD_BASE_SIZE)
                throw new IOException("SCard VC ProtocolError: _header.getByteCount() < CMD_BASE_SIZE");

            // Example: a byte count of CMD_BASE_SIZE + 8 reads 8 bytes; a count equal to
            // CMD_BASE_SIZE reads nothing and stores an empty array.
            int rawDataSize = _header.getByteCount() - CMD_BASE_SIZE;
            byte[] d = new byte[rawDataSize];
            stream.readBytes(d,0,d.length);
            _rawData = d;
        }
        /* } Buffer */
    }


    @Override
    public void send(VirtualStream stream)
    throws IOException
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public String toString()
    {
        String string = "";

        string += "RawData: '" + SCardUtils.ByteArrayToHexString(_rawData) + "' ";

        return "SCardCmdAuxiliaryTransmitRequest: " + string;
    }
}
