/*
 * Notifies the host that a button's target changed; send writes status, button id and target, 2
 * bytes each, after a header carrying the caller's transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * A button was mapped to another target: status (2), button id (2), target (2). Event 63495.
 */
public class MRVCEventButtonTargetChanged
{
	private MRVCEventButtonTargetChanged()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int status, int buttonId, int buttonTarget)
	{
		// 6 = three 2-byte fields, in the order status, button id, target.
		final int size = VdCommandHeader.HEADER_SIZE + 6;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63495, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, status);
		offset = ArrayWriter.writeInt2(packet, offset, buttonId);
		offset = ArrayWriter.writeInt2(packet, offset, buttonTarget);
		vStream.writeBytes(packet, 0, size);
	}
}
