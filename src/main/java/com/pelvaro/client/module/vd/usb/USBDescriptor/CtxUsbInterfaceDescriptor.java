package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import java.util.ArrayList;

/**
 * Interface descriptor (type 4): bInterfaceNumber, then five one-byte fields up to iInterface, the
 * index of its string; the endpoint descriptors that follow it are added to it.
 */
public class CtxUsbInterfaceDescriptor extends CtxUsbDescriptor
{
    private int mInterfaceNumber;
    private int mInterface;
    private final ArrayList<CtxUsbEndpointDescriptor> mEndpointDescriptors = new ArrayList<>();

    public CtxUsbInterfaceDescriptor(int length, byte descriptorType)
    {
        super(length, descriptorType);
    }

    @Override
    protected void parseFields(UsbDataStream body)
    {
        mInterfaceNumber = body.getUInt();
        // bAlternateSetting, bNumEndpoints, bInterfaceClass, bInterfaceSubClass, bInterfaceProtocol
        for (int i = 0; i < 5; i++)
        {
            body.getUInt();
        }
        mInterface = body.getUInt();
    }

    public void addEndpointDescriptor(CtxUsbEndpointDescriptor descriptor)
    {
        mEndpointDescriptors.add(descriptor);
    }

    public ArrayList<CtxUsbEndpointDescriptor> getEndpointDescriptors()
    {
        return mEndpointDescriptors;
    }

    public int getInterfaceNumber()
    {
        return mInterfaceNumber;
    }

    public int getInterface()
    {
        return mInterface;
    }
}
