package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

/**
 * One standard USB descriptor: its length and type (already read by the parser), the fields a
 * subclass reads, and its raw bytes as sent to the host.
 */
public abstract class CtxUsbDescriptor
{
    public final int length;
    public final byte descriptorType;
    private byte[] mWireData;

    protected CtxUsbDescriptor(int length, byte descriptorType)
    {
        this.length = length;
        this.descriptorType = descriptorType;
    }

    /**
     * Reads the subclass's fields, then skips what is left of the descriptor, and keeps the whole
     * descriptor, header included, as wire data. The stream's read count starts at the header.
     */
    public void parseDescriptor(UsbDataStream usbDataStream)
    {
        mWireData = new byte[length];
        mWireData[0] = (byte) length;
        mWireData[1] = descriptorType;
        int i = 2;
        byte[] body = new byte[Math.max(0, length - 2)];
        for (int j = 0; j < body.length; j++)
        {
            body[j] = usbDataStream.getByte();
            mWireData[i++] = body[j];
        }
        parseFields(new UsbDataStream(body));
    }

    protected void parseFields(UsbDataStream body)
    {
    }

    public byte[] getWireData()
    {
        return mWireData;
    }
}
