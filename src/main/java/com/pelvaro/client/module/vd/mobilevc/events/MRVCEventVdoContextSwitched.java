/*
 * Sends one context switched event: the status as a 2-byte field, then the context id, top-left x
 * and y, and z order as 4-byte fields.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The virtual device context switched: status (2), context id (4), top-left x and y (4 each), z order (4). Event 63513.
 */
public class MRVCEventVdoContextSwitched
{
	private MRVCEventVdoContextSwitched()
	{
	}

	public static void send(VirtualStream vStream, int status, int vdoContextId, int topLeftX, int topLeftY, int zOrder)
	{
		// 2 + 4×4 = 18 bytes after the header.
		final int size = VdCommandHeader.HEADER_SIZE + 18;
		byte[] packet = new byte[size];
		// The transaction id is fixed at 0, because send takes no request or transaction id from
		// its caller.
		int offset = VdCommandHeader.serialize(packet, 0, size, 63513, 0);
		offset = ArrayWriter.writeInt2(packet, offset, status);
		offset = ArrayWriter.writeInt4(packet, offset, vdoContextId);
		offset = ArrayWriter.writeInt4(packet, offset, topLeftX);
		offset = ArrayWriter.writeInt4(packet, offset, topLeftY);
		offset = ArrayWriter.writeInt4(packet, offset, zOrder);
		vStream.writeBytes(packet, 0, size);
	}
}
