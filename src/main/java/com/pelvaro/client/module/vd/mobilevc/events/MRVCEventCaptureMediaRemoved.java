/*
 * Reports to the host that a capture's media was removed, echoing the capture id and transaction
 * id of the remove request with the caller's status and status component, all sent in one write.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureRemoveRequest;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The media of a capture was removed: capture id (8), status (2), status component (2). Event 63514.
 */
public class MRVCEventCaptureMediaRemoved
{
	private MRVCEventCaptureMediaRemoved()
	{
	}

	public static void send(VirtualStream vStream, MRVCCmdCaptureRemoveRequest request, int statusCode, int statusComponent)
	{
		// 12 = capture id (8) + status (2) + status component (2).
		final int size = VdCommandHeader.HEADER_SIZE + 12;
		byte[] packet = new byte[size];
		// The transaction id comes from the request's header, so a null request throws before
		// anything is written.
		int offset = VdCommandHeader.serialize(packet, 0, size, 63514, request.getVdCommandHeader().getTransactionId());
		offset = ArrayWriter.writeLong8(packet, offset, request.getCaptureId());
		offset = ArrayWriter.writeInt2(packet, offset, statusCode);
		offset = ArrayWriter.writeInt2(packet, offset, statusComponent);
		vStream.writeBytes(packet, 0, size);
	}
}
