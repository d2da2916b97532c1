/*
 * Sends one event with the supported orientations as a bit map, in a 2-byte field after a header
 * with the given transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The supported orientations changed: the bit map (2). Event 63512.
 */
public class MRVCEventSupportedOrientationChanged
{
	private MRVCEventSupportedOrientationChanged()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int supportedOrientations)
	{
		// The header plus that one 2-byte field.
		final int size = VdCommandHeader.HEADER_SIZE + 2;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63512, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, supportedOrientations);
		vStream.writeBytes(packet, 0, size);
	}
}
