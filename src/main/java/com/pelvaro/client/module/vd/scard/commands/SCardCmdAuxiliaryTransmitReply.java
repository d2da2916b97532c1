/*
 * Builds an outgoing reply carrying one chunk of auxiliary transmit data and writes it to a
 * virtual stream. The two-argument constructor supplies the bytes and the last-chunk flag; send
 * then serializes the smart-card header and appends the bytes in one buffer, written with a single
 * call. The object is send-only: initialize refuses to parse it from a stream.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/** Returns the Auxiliary Transmit response. */
public class SCardCmdAuxiliaryTransmitReply
implements SCardCmdExternal
{
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize();

    /**
     * SCardVdHeader.ByteCount = CMD_BASE_SIZE + _rawData.length;
     *
     * Note: _lastCmd: Establishes whether this command terminates the
     * Auxiliary Transmit's response send.
     */
    private SCardVdHeader _header;
    private byte[] _rawData;
    /**
     * Mapped by send to the header's third byte: 0 when true, 2 when false.
     */
    private boolean _lastCmd;

    public SCardCmdAuxiliaryTransmitReply()
    {
        _rawData = new byte[0];
        _lastCmd = false;
    }


    /**
     * Stores the given array reference without copying, so later edits to it reach the wire on
     * send; a null array makes send fail with NullPointerException at the length check.
     */
    public SCardCmdAuxiliaryTransmitReply(byte[] rawData, boolean lastCmd)
    {
        _rawData = rawData;
        _lastCmd = lastCmd;
    }


    /**
     * Must stay equal to the command byte send puts in the header, 156.
     */
    @Override
    public int getCmdCode()
    {
        return 156;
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
        throw new UnsupportedOperationException();
    }


    @Override
    public void send(VirtualStream stream)
    throws IOException
    {
        byte[] buf;

        // An empty payload produces a buffer holding only the header; otherwise the bytes follow
        // it.
        if (_rawData.length == 0)
        {
            int size = CMD_BASE_SIZE;
            buf = new byte[size];
            int offBuf = 0;

            /* header { */
            {
                SCardVdHeader
                header =
                new SCardVdHeader(
                    (short)size,
                    (byte)156,
                    (byte)(_lastCmd ? 0 : 2));

                offBuf = header.serialize(buf, offBuf);
            }
            /* } header */
        }
        else
        {
            // The byte count includes the header itself, e.g. 20 raw bytes give CMD_BASE_SIZE +
            // 20; the (short) cast keeps only the low 16 bits of that sum.
            int size = CMD_BASE_SIZE + _rawData.length;
            buf = new byte[size];
            int offBuf = 0;

            /* header { */
            {
                SCardVdHeader
                header =
                new SCardVdHeader(
                    (short)size,
                    (byte)156,
                    (byte)(_lastCmd ? 0 : 2));

                // The offset returned by serialize marks the first byte after the header, where
                // the payload is copied.
                offBuf = header.serialize(buf, offBuf);
            }
            /* } header */

            System.arraycopy(_rawData, 0, buf, offBuf, _rawData.length);
        }

        /* Buffer { */
        {
            stream.writeBytes(buf,0,buf.length);
        }
        /* } Buffer */
    }


    @Override
    public String toString()
    {
        String string = "";

        string += "RawData: '" + SCardUtils.ByteArrayToHexString(_rawData) + "' ";
        string += "LastCmd: " + _lastCmd + " ";

        return "SCardCmdAuxiliaryTransmitReply: " + string;
    }
}
