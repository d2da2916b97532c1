/*
 * Sends one scroll mode event: a header with the given transaction id and the scroll mode as a
 * single 2-byte field, written to the stream in one call.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The scroll mode changed: scroll mode (2). Event 63491.
 */
public class MRVCEventScrollModeChanged
{
	private MRVCEventScrollModeChanged()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int scrollMode)
	{
		final int size = VdCommandHeader.HEADER_SIZE + 2;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63491, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, scrollMode);
		vStream.writeBytes(packet, 0, size);
	}
}
