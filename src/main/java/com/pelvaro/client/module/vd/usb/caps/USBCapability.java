package com.pelvaro.client.module.vd.usb.caps;

/**
 * This data structure is used to keep a Capability and its data.
 */
public class USBCapability
{
    /**
     * Slots in data not yet filled by storeByte stay zero, since Java zero-fills new arrays.
     */
    private int capabilityId;
    private int byteCount;
    private byte[] data = null;
    /**
     * Next free slot for storeByte. It only grows, so each capability is filled once, front to
     * back.
     */
    private int offset = 0;

    public USBCapability(int id,int bytes)
    {
        data = new byte[bytes];
        capabilityId = id;
        byteCount = bytes;
    }
    /*
    *
    * Copies the Capability data to provided Buffer
    * @param buffer destination buffer
    * @param bytes size of the destination buffer
    * @return true in case of success, false otherwise
    * */
    public boolean copyCapToBuffer(byte[] buffer, int bytes) {

        // Only the bytes argument is compared with byteCount. It must not exceed buffer.length, or
        // the copy loop throws.
        if(byteCount > bytes)
            return false;

        // Copies all byteCount bytes, including any that storeByte has not filled yet.
        for(int i = 0; i < byteCount; i++)
            buffer[i] = data[i];

        return true;
    }

    public int getByteCount() {
        return byteCount;
    }

    public int getCapabilityId() {
        return capabilityId;
    }

    public byte[] getData() {
        return data;
    }
    /*
    *
    * stores a byte in  Capability data array
    * */

    public void storeByte(byte byteRead) throws Exception {
        // Once offset reaches byteCount, every further call throws. Nothing resets offset.
        if(byteCount <= offset)
            throw new Exception("Buffer Overrun");

        data[offset++] = byteRead;
    }

    @Override
    public String toString() {
        return "USBCapability{" +
                "byteCount=" + byteCount +
                ", capabilityId=" + capabilityId +
                ", offset=" + offset +
                '}';
    }
}
