/*
 * Keeps only the endpoint address of an endpoint descriptor.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import com.pelvaro.client.module.vd.usb.command.UsbDataStream;

/**
 * Endpoint descriptor (type 5): bEndpointAddress is its first field.
 */
public class CtxUsbEndpointDescriptor extends CtxUsbDescriptor
{
    private int mEndpointAddress;

    public CtxUsbEndpointDescriptor(int length, byte descriptorType)
    {
        super(length, descriptorType);
    }

    @Override
    protected void parseFields(UsbDataStream body)
    {
        // In USB, bit 7 of this address gives the direction (set for IN) and the low four bits
        // give the endpoint number.
        mEndpointAddress = body.getUInt();
    }

    public int getEndpointAddress()
    {
        return mEndpointAddress;
    }
}
