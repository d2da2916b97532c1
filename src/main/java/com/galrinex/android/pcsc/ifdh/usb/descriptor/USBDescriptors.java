/*
 * Splits a raw buffer of concatenated USB descriptors, each starting with a length byte and a type
 * byte, and keeps copies of the device descriptor and the CCID class descriptor. The accessors
 * wrap these copies in parsed objects, or return null when one is absent.
 */
package com.galrinex.android.pcsc.ifdh.usb.descriptor;

import java.io.IOException;
import java.util.Arrays;

public class USBDescriptors {

	private static final String ObjName = "USBDescriptors::";
	private final static String TAG = "galriNex";
	private byte[] device;
	private byte[] ccid;

	public USBDescriptors(byte[] bytes) {
		int length = 0;

		// Stops once two or fewer bytes remain, or at a length byte below 2 or beyond the
		// remaining data. When a type repeats, the last copy wins.
		while (bytes.length > 2) {
			length = (0xff & bytes[0]);
			if (length < 2 || length > bytes.length) {
				break;
			}
			int type = (0xff & bytes[1]);

			switch (type) {
			case 0x01:
				device = Arrays.copyOf(bytes, length);
				break;
			case 0x04:
				if (length > 5) {
					int interfaceClass = bytes[5];
				}
				break;
			case 0x21:
				ccid = Arrays.copyOf(bytes, length);
				break;
			default:
				break;
			}
			bytes = Arrays
					.copyOfRange(bytes, length, bytes.length);
		}
	}

	public USBDeviceDescriptor deviceDescriptor() throws IOException {
		if (device == null) {
			return null;
		}
		return new USBDeviceDescriptor(device);
	}

	public CCIDClassDescriptor ccidDescriptor(boolean readerKnownToMishandlePPS) throws IOException {
		if (ccid == null) {
			return null;
		}
		return new CCIDClassDescriptor(ccid, readerKnownToMishandlePPS);
	}
}
