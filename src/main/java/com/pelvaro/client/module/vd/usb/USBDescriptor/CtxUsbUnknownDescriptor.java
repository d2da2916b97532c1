package com.pelvaro.client.module.vd.usb.USBDescriptor;

/**
 * A descriptor of a type the parser does not know; only its bytes are kept.
 */
public class CtxUsbUnknownDescriptor extends CtxUsbDescriptor
{
    public CtxUsbUnknownDescriptor(int length, byte descriptorType)
    {
        super(length, descriptorType);
    }
}
