/*
 * Parses a device descriptor's body for its three string indexes and collects the configuration
 * descriptors added to it. Together with the configuration, interface and endpoint classes, this
 * forms a tree of the device.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

import java.util.ArrayList;

/**
 * Device descriptor (type 1): bcdUSB, class, subclass, protocol, bMaxPacketSize0, idVendor,
 * idProduct, bcdDevice, then the string indexes iManufacturer, iProduct and iSerialNumber; the
 * configuration descriptors that follow it are added to it.
 */
public class CtxUsbDeviceDescriptor extends CtxUsbDescriptor
{
    private int mManufacturer;
    private int mProduct;
    private int mSerialNumber;
    private final ArrayList<CtxUsbConfigDescriptor> mConfigDescriptors = new ArrayList<>();

    public CtxUsbDeviceDescriptor(int length, byte descriptorType)
    {
        super(length, descriptorType);
    }

    @Override
    protected void parseFields(UsbDataStream body)
    {
        // Skips bcdUSB, the four one-byte fields up to bMaxPacketSize0, then idVendor, idProduct
        // and bcdDevice, so the stream reaches iManufacturer; bNumConfigurations after
        // iSerialNumber is not read.
        body.getUInt16();
        for (int i = 0; i < 4; i++)
        {
            body.getUInt();
        }
        body.getUInt16();
        body.getUInt16();
        body.getUInt16();
        // In USB a string index of 0 means the device has no such string.
        mManufacturer = body.getUInt();
        mProduct = body.getUInt();
        mSerialNumber = body.getUInt();
    }

    public void addConfigDescriptor(CtxUsbConfigDescriptor descriptor)
    {
        mConfigDescriptors.add(descriptor);
    }

    public ArrayList<CtxUsbConfigDescriptor> getConfigDescriptors()
    {
        return mConfigDescriptors;
    }

    public int getManufacturer()
    {
        return mManufacturer;
    }

    public int getProduct()
    {
        return mProduct;
    }

    public int getSerialNumber()
    {
        return mSerialNumber;
    }
}
