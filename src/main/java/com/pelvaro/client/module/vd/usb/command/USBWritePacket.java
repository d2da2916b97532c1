/*
 * Builds one outgoing USB command packet in a fixed-size byte array: a header carrying the total
 * length, the command code and the device id, followed by payload values appended in call order.
 * All writes go through a single shared offset, so writeHeader must come before any payload
 * writes.
 */
package com.pelvaro.client.module.vd.usb.command;

import com.pelvaro.client.module.vd.ArrayWriter;

public class USBWritePacket
{
    private int byteCount;
    private int command;
    private int deviceId;
    private int offset;
    private byte[] wiredata;

    public USBWritePacket(int command, int deviceId, int size)
    {
        // The buffer holds seven bytes more than the requested payload size, and writeHeader
        // writes this larger total, not the payload size.
        this.byteCount = size + 7;
        this.command = command;
        this.deviceId = deviceId;
        this.wiredata = new byte[this.byteCount];
    }

    public int getByteCount()
    {
        return this.byteCount;
    }

    public byte[] getWiredata()
    {
        return this.wiredata;
    }

    public void writeByte(byte b)
    {
        // The offset that ArrayWriter returns is stored so the next write continues where this one
        // ended.
        this.offset = ArrayWriter.writeByte(this.wiredata, this.offset, b);
    }

    public void writeBytes(byte[] source)
    {
        for (byte b : source)
        {
            this.offset = ArrayWriter.writeByte(this.wiredata, this.offset, b);
        }
    }

    public boolean writeHeader()
    {
        if (this.wiredata == null)
        {
            return false;
        }
        // Resetting the offset to zero means that calling writeHeader after payload writes would
        // overwrite the start of that payload.
        this.offset = 0;
        this.offset = (ArrayWriter.writeInt4(this.wiredata, this.offset, this.byteCount));
        this.wiredata[(this.offset++)] = (byte)this.command;

        
        this.offset = (ArrayWriter.writeInt2(this.wiredata, this.offset, this.deviceId));
        return true;
    }

    public void writeInt(int i)
    {
        // Only the low eight bits are kept, so writeInt(0x1234) stores 0x34.
        this.wiredata[(this.offset++)] = (byte)i;
    }

    public void writeInt2(int i)
    {
        this.offset = (ArrayWriter.writeInt2(this.wiredata, this.offset, i));
    }

    public void writeInt4(int i)
    {
        this.offset = (ArrayWriter.writeInt4(this.wiredata, this.offset, i));
    }
}
