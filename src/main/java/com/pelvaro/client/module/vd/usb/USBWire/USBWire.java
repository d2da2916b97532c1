package com.pelvaro.client.module.vd.usb.USBWire;

import com.pelvaro.client.module.vd.usb.USBStruct.USBPacketHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.net.ProtocolException;

/**
 * Reads the header of a USB channel packet: a 4-byte byte count (header included), a command byte
 * and a 2-byte device id, the layout USBWritePacket.writeHeader writes.
 */
public final class USBWire {
    private USBWire() {
    }

    public static void marshallReadPacketHeader(VirtualStream vStream, USBPacketHeader header, int headerSize)
            throws EOFException, ProtocolException {
        header.byteCount = vStream.readInt4();
        header.command = vStream.readUInt1();
        header.deviceId = vStream.readUInt2();
        if (header.byteCount < headerSize) {
            throw new ProtocolException("USB packet shorter than its header: " + header.byteCount);
        }
    }
}
