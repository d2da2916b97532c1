/*
 * Holds the three optional capabilities a bind message can carry and moves them to and from the
 * wire for the bind command classes that extend it. readCaps fills the fields from the stream by
 * capability id. A subclass's send sizes its buffer with getCapsSize, writes getCapCount and then
 * calls serializeCaps. A null field means the capability is absent and is left out of all three.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.scard.caps.SCardCapExtendedCommandSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapNativeOsSCardSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapStringEncoding;
import com.pelvaro.client.module.wd.VirtualStream;

public class SCardCmdCaps
{
    private SCardCapNativeOsSCardSupport _capNativeOsSCardSupport;
    private SCardCapStringEncoding _capStringEncoding;
    private SCardCapExtendedCommandSupport _capExtendedCommandSupport;


    /**
     * Package-private, so only classes in this package can create or extend it.
     */
    SCardCmdCaps()
    {
    }


    private boolean hasCapNativeOsSCardSupport()
    {
        return _capNativeOsSCardSupport != null;
    }


    private boolean hasCapStringEncoding()
    {
        return _capStringEncoding != null;
    }


    private boolean hasCapExtendedCommandSupport()
    {
        return _capExtendedCommandSupport != null;
    }


    /**
     * Writes the present capabilities in a fixed order and returns the offset after the last one;
     * getCapsSize must sum the same sizes or the caller's buffer will not match what is written.
     */
    int serializeCaps(byte[] buf, int offBuf)
    {
        if (hasCapNativeOsSCardSupport())
            offBuf = _capNativeOsSCardSupport.serialize(buf,offBuf);
        if (hasCapStringEncoding())
            offBuf = _capStringEncoding.serialize(buf,offBuf);
        if (hasCapExtendedCommandSupport())
            offBuf = _capExtendedCommandSupport.serialize(buf,offBuf);

        return offBuf;
    }


    /**
     * Returns 0 to 3, one for each non-null field, matching the blocks serializeCaps writes.
     */
    int getCapCount()
    {
        int count = 0;
        if (hasCapNativeOsSCardSupport())
            count++;
        if (hasCapStringEncoding())
            count++;
        if (hasCapExtendedCommandSupport())
            count++;

        return count;
    }


    int getCapsSize()
    {
        int size = 0;

        if (hasCapNativeOsSCardSupport())
            size += _capNativeOsSCardSupport.getSize();
        if (hasCapStringEncoding())
            size += _capStringEncoding.getSize();
        if (hasCapExtendedCommandSupport())
            size += _capExtendedCommandSupport.getSize();

        return size;
    }


    /**
     * Blocks are read in wire order; a repeated id replaces the earlier object, and fields the
     * stream does not mention keep whatever they already held. A negative count runs no
     * iterations.
     */
    void readCaps(byte capCount, VirtualStream stream)
    throws java.io.EOFException
    {
        for (int i = 0; i < capCount; i++)
        {
            VDCapHead
            capHead =
            VDCapHead.createFromWire(stream);

            switch (capHead.getCapId())
            {
            case 1:
                {
                    _capNativeOsSCardSupport = SCardCapNativeOsSCardSupport.createFromStream(stream);
                }
                break;

            case 2:
                {
                    _capStringEncoding = SCardCapStringEncoding.createFromStream(stream);
                }
                break;

            case 3:
                {
                    _capExtendedCommandSupport = SCardCapExtendedCommandSupport.createFromStream(stream);
                }
                break;

            // getCapSize includes the head already consumed by createFromWire, so only the rest is
            // skipped; e.g. a declared size of 12 with a head size of 4 skips 8 bytes to reach the
            // next block.
            default:
                {
                    // Skip unknown caps.
                    stream.skipBytes(capHead.getCapSize() - capHead.getSize());
                }

            }// switch (capHead.getCapId()) {
        }// for (...) {
    }


    public SCardCapExtendedCommandSupport getCapExtendedCommandSupport()
    {
        return _capExtendedCommandSupport;
    }


    public SCardCapNativeOsSCardSupport getCapNativeOsSCardSupport()
    {
        return _capNativeOsSCardSupport;
    }


    public SCardCapStringEncoding getCapStringEncoding()
    {
        return _capStringEncoding;
    }


    /**
     * Passing null removes this capability from the next serializeCaps, getCapCount and
     * getCapsSize.
     */
    public void setCapExtendedCommandSupport(SCardCapExtendedCommandSupport capExtendedCommandSupport)
    {
        this._capExtendedCommandSupport = capExtendedCommandSupport;
    }


    public void setCapNativeOsSCardSupport(SCardCapNativeOsSCardSupport capNativeOsSCardSupport)
    {
        this._capNativeOsSCardSupport = capNativeOsSCardSupport;
    }


    public void setCapStringEncoding(SCardCapStringEncoding capStringEncoding)
    {
        this._capStringEncoding = capStringEncoding;
    }


    /**
     * Lists all three slots in serialization order, marking absent ones so a missing capability is
     * visible in logs.
     */
    @Override
    public String toString()
    {
        String string = "";

        if (hasCapNativeOsSCardSupport())
        {
            string += _capNativeOsSCardSupport.toString();
            string += " ";
        }
        else
            string += "<CapNativeOsSCardSupport absent> ";

        if (hasCapStringEncoding())
        {
            string += _capStringEncoding.toString();
            string += " ";
        }
        else
            string += "<CapStringEncoding absent> ";

        if (hasCapExtendedCommandSupport())
            string += _capExtendedCommandSupport.toString();
        else
            string += "<CapExtendedCommandSupport absent>";

        return string;
    }
}
