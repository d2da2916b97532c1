/*
 * Sends the scroll mode answer: the constructor captures the stream, the request's transaction id
 * and the mode, and send serializes them after the header into one array written in a single call.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the scroll mode request: error code 0 (2), scroll mode (2). Command 98, with the transaction id of the request.
 */
public class MRVCCmdDisplayScrollModeGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final int m_scrollMode;

	public MRVCCmdDisplayScrollModeGetResponse(VirtualStream vStream, int transactionId, int scrollMode)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_scrollMode = scrollMode;
	}

	public void send()
	{
		// 4 bytes of body: error code (2) and scroll mode (2).
		final int size = VdCommandHeader.HEADER_SIZE + 4;
		byte[] packet = new byte[size];
		// The total size goes into the header, and writing continues from the offset it returns.
		int offset = VdCommandHeader.serialize(packet, 0, size, 98, m_transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, 0);
		offset = ArrayWriter.writeInt2(packet, offset, m_scrollMode);
		// A null stream skips the write without any error.
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
