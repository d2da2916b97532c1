/*
 * Reads and writes a bind-response message: the smart-card header, a 2-byte offset to the
 * capability blocks, a 1-byte block count, a padding byte, then the blocks managed by
 * SCardCmdCaps. It can be parsed from a stream through the second constructor, or built empty,
 * filled with the inherited setters and sent. send sizes one buffer from CMD_BASE_SIZE plus
 * getCapsSize and writes it in a single call.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdBindResponse
extends SCardCmdCaps
implements SCardCmdExternal
{
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() +
                                             4;

    private SCardVdHeader _header;
    private short _oCapBlocks;
    private byte _capBlocksCount;

    /**
     * Starts with no capabilities; set them through the inherited setters before send.
     */
    public SCardCmdBindResponse()
    {
        ;
    }


    public SCardCmdBindResponse(SCardVdHeader header, VirtualStream stream)
    throws java.io.EOFException,java.io.IOException
    {
        initialize(header, stream);
    }


    @Override
    public int getCmdCode()
    {
        return 128;
    }


    @Override
    public SCardVdHeader getHeader()
    {
        return _header;
    }


    @Override
    public void initialize(SCardVdHeader header, VirtualStream stream)
    throws java.io.EOFException,java.io.IOException
    {
        _header = header;

        _oCapBlocks = (short)stream.readUInt2();
        // The unsigned count is narrowed to a byte, so 128 to 255 read as negative, skip the
        // offset check and yield no blocks.
        _capBlocksCount = (byte)stream.readUInt1();
        stream.skipBytes(1);//__unused
        if (_capBlocksCount > 0)
        {
            // Offsets count from the header start, so CMD_BASE_SIZE + 2 skips 2 bytes before the
            // first block; an offset inside the fixed fields is rejected.
            if (_oCapBlocks < CMD_BASE_SIZE)
                throw new IOException("SCard VC ProtocolError: (_capBlocksCount > 0) && (_oCapBlocks < CMD_BASE_SIZE)");

            // If _oCapBlocks == CMD_BASE_SIZE, the following statement should do nothing.
            stream.skipBytes((short)(_oCapBlocks - CMD_BASE_SIZE));
        }

        super.readCaps(_capBlocksCount, stream);
    }


    @Override
    public void send(VirtualStream stream)
    throws IOException
    {
        int size = 0;

        size = CMD_BASE_SIZE;
        size += getCapsSize();
        byte[] buf = new byte[size];
        int offBuf = 0;

        /* header { */
        {
            SCardVdHeader
            header =
            new SCardVdHeader(
            (short)size,
            (byte)128,
            (byte)0);

            offBuf = header.serialize(buf, offBuf);
        }
        /* } header */

        /* Buffer { */
        {
            // Always writes CMD_BASE_SIZE as the offset, since serializeCaps follows immediately;
            // _oCapBlocks is only filled when parsing.
            offBuf = ArrayWriter.writeInt2(buf,offBuf,(short)CMD_BASE_SIZE);
            offBuf = ArrayWriter.writeByte(buf,offBuf,(byte)getCapCount());
            offBuf = ArrayWriter.writeByte(buf,offBuf,(byte)0);//__unused
            offBuf = serializeCaps(buf, offBuf);
        }
        /* } Buffer */

        stream.writeBytes(buf,0,buf.length);
    }


    @Override
    public String toString()
    {
        String string = "";

        string += "oCapBlocks: " + _oCapBlocks + " ";
        string += "CapBlocksCount: " + _capBlocksCount + " ";
        string += super.toString();

        return "SCardCmdBindResponse: " + string;
    }
}
