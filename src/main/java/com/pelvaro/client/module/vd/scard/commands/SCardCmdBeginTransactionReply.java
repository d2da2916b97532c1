/*
 * Builds the fixed-size reply to a begin-transaction request: the smart-card header followed by
 * one 4-byte return code, written to the stream in a single call. The code comes from the
 * constructor or setReturnCode and must be set before send. The object cannot be parsed from a
 * stream; initialize refuses.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdBeginTransactionReply
implements SCardCmdExternal
{
    /**
     * Header plus the 4-byte return code; send takes both its buffer length and the header's byte
     * count from this value, so any added field must be counted here.
     */
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() +
                                             4;

    /*
     * Note(1): The response for SCardBeginTransactionRequest is:
     * SErr code
     */
    private SCardVdHeader _header;
    private int _returnCode;

    /**
     * Leaves the return code at 0 until setReturnCode is called.
     */
    public SCardCmdBeginTransactionReply()
    {
        ;
    }


    public SCardCmdBeginTransactionReply(int returnCode)
    {
        _returnCode = returnCode;
    }


    @Override
    public int getCmdCode()
    {
        return 153;
    }


    @Override
    public SCardVdHeader getHeader()
    {
        return _header;
    }


    public int getReturnCode()
    {
        return _returnCode;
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
        int size = CMD_BASE_SIZE;
        byte[] buf = new byte[size];
        int offBuf = 0;

        /* header { */
        {
            // The third header byte is always 0 for this reply, so it is never split across
            // several messages.
            SCardVdHeader
            header =
            new SCardVdHeader(
            (short)size,
            (byte)153,
            (byte)0);

            offBuf = header.serialize(buf, offBuf);
        }
        /* } header */

        /* Buffer { */
        {
            offBuf = ArrayWriter.writeInt4(buf,offBuf,_returnCode);
        }
        /* } Buffer */

        stream.writeBytes(buf,0,buf.length);
    }


    public void setReturnCode(int returnCode)
    {
        _returnCode = returnCode;
    }


    @Override
    public String toString()
    {
        String string = "";

        // Integer.toHexString prints negative codes in two's complement, e.g. -1 appears as
        // ffffffff.
        string += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";

        return "SCardCmdBeginTransactionReply: " + string;
    }
}
