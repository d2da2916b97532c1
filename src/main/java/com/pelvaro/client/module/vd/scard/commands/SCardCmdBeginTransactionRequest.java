/*
 * Parses a begin-transaction request whose header has already been read: the body is a single
 * 4-byte context handle, taken from the stream by the constructor through initialize. The object
 * is receive-only; send refuses to write it.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdBeginTransactionRequest
implements SCardCmdExternal
{
    private SCardVdHeader _header;
    private int _scContextHandle;

    public SCardCmdBeginTransactionRequest(SCardVdHeader header, VirtualStream stream)
    throws IOException
    {
        initialize(header, stream);
    }


    @Override
    public int getCmdCode()
    {
        return 25;
    }


    @Override
    public SCardVdHeader getHeader()
    {
        return _header;
    }


    public int getSCContextHandle()
    {
        return _scContextHandle;
    }


    @Override
    public void initialize(SCardVdHeader header, VirtualStream stream)
    throws IOException
    {
        _header = header;

        /* Buffer { */
        {
            // Reads exactly four bytes without consulting the header's byte count, so any further
            // bytes the header announces remain on the stream.
            _scContextHandle = stream.readInt4();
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

        string += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";

        return "SCardBeginTransactionRequest: " + string;
    }
}
