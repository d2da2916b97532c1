/*
 * Notifies the host of a button press; send writes the header with the caller's transaction id,
 * then the 2-byte button id, in one call.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * A button was pressed: button id (2). Event 63488.
 */
public class MRVCEventButtonPressed
{
	private MRVCEventButtonPressed()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int buttonId)
	{
		// The body is just the 2-byte button id.
		final int size = VdCommandHeader.HEADER_SIZE + 2;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63488, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, buttonId);
		vStream.writeBytes(packet, 0, size);
	}
}
