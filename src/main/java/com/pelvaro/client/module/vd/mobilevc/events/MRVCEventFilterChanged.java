/*
 * Builds and writes the reply to an event filter request: a header carrying the request's own
 * transaction id, then the event id and filter flags echoed back from the request and the caller's
 * result, each as a 2-byte field, all in one write to the stream.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdEventFilterRequest;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Confirms an event filter request: event id (2), filter flags (2), result (2). Event 63504.
 */
public class MRVCEventFilterChanged
{
	private MRVCEventFilterChanged()
	{
	}

	public static void send(VirtualStream vStream, MRVCCmdEventFilterRequest request, int result)
	{
		// The body is three 2-byte fields, hence 6 bytes after the header; the header is given
		// this same total.
		final int size = VdCommandHeader.HEADER_SIZE + 6;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63504, request.getVdCommandHeader().getTransactionId());
		offset = ArrayWriter.writeInt2(packet, offset, request.getEventId());
		offset = ArrayWriter.writeInt2(packet, offset, request.getFilterFlags());
		offset = ArrayWriter.writeInt2(packet, offset, result);
		vStream.writeBytes(packet, 0, size);
	}
}
