package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import java.util.ArrayList;

/**
 * Configuration descriptor (type 2): wTotalLength, bNumInterfaces, bConfigurationValue, then
 * iConfiguration, the index of its string; the interface descriptors that follow it are added to
 * it.
 */
public class CtxUsbConfigDescriptor extends CtxUsbDescriptor
{
    private int mConfiguration;
    private final ArrayList<CtxUsbInterfaceDescriptor> mInterfaceDescriptors = new ArrayList<>();

    public CtxUsbConfigDescriptor(int length, byte descriptorType)
    {
        super(length, descriptorType);
    }

    @Override
    protected void parseFields(UsbDataStream body)
    {
        body.getUInt16();
        body.getUInt();
        body.getUInt();
        mConfiguration = body.getUInt();
    }

    public void addInterfaceDescriptor(CtxUsbInterfaceDescriptor descriptor)
    {
        mInterfaceDescriptors.add(descriptor);
    }

    public ArrayList<CtxUsbInterfaceDescriptor> getInterfaceDescriptors()
    {
        return mInterfaceDescriptors;
    }

    public int getConfiguration()
    {
        return mConfiguration;
    }
}
