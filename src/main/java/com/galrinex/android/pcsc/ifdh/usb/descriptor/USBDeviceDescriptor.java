/*
 * Holds a USB device descriptor and rejects any buffer shorter than the 18-byte standard device
 * descriptor.
 */
package com.galrinex.android.pcsc.ifdh.usb.descriptor;

import java.io.IOException;

public class USBDeviceDescriptor {

	private byte[] bytes;

	public USBDeviceDescriptor(byte[] bytes) throws IOException {
		if (bytes.length < 18) {
			throw new IOException("Device Description must be 18 bytes in length.  Was: " + bytes.length);
		}
		this.bytes = bytes;
	}
}
