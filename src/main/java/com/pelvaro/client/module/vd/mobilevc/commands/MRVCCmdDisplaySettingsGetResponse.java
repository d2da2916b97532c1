/*
 * Answers the display settings query by copying the fields of a MrVcDisplayInfo into a packet:
 * send sizes the array up front, writes the header with that size, appends each field in wire
 * order, and writes the whole array to the stream at once.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the display settings request: error code 0 (2), width, height (4 each), x and y dpi, orientation (2 each). Command 97, with the transaction id of the request.
 */
public class MRVCCmdDisplaySettingsGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final MrVcDisplayInfo m_displayInfo;

	public MRVCCmdDisplaySettingsGetResponse(VirtualStream vStream, int transactionId, MrVcDisplayInfo displayInfo)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_displayInfo = displayInfo;
	}

	public void send()
	{
		// 16 = 2 (error code) + 4 + 4 (width, height) + 2 + 2 + 2 (x dpi, y dpi, orientation).
		final int size = VdCommandHeader.HEADER_SIZE + 16;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 97, m_transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, 0);
		// The display info is read here, at send time, so a null one throws after the header is in
		// the array but before anything reaches the stream.
		offset = ArrayWriter.writeInt4(packet, offset, m_displayInfo.getWidth());
		offset = ArrayWriter.writeInt4(packet, offset, m_displayInfo.getHeight());
		offset = ArrayWriter.writeInt2(packet, offset, m_displayInfo.getXdpi());
		offset = ArrayWriter.writeInt2(packet, offset, m_displayInfo.getYdpi());
		offset = ArrayWriter.writeInt2(packet, offset, m_displayInfo.getOrientation());
		// Without a stream the packet is dropped.
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
