/*
 * Tells the host that the battery level or state changed; send packs both as 2-byte values after
 * the header and writes them in one call.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The battery changed: level (2), state (2). Event 63516.
 */
public class MRVCEventBatteryStateChanged
{
	private MRVCEventBatteryStateChanged()
	{
	}

	public static void send(VirtualStream vStream, int batteryLevel, int batteryState)
	{
		final int size = VdCommandHeader.HEADER_SIZE + 4;
		byte[] packet = new byte[size];
		// The transaction id is the constant 0, since no request is passed in.
		int offset = VdCommandHeader.serialize(packet, 0, size, 63516, 0);
		offset = ArrayWriter.writeInt2(packet, offset, batteryLevel);
		offset = ArrayWriter.writeInt2(packet, offset, batteryState);
		vStream.writeBytes(packet, 0, size);
	}
}
