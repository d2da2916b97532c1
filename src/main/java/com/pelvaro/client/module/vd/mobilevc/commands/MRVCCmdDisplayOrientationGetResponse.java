/*
 * Builds and sends the reply to an orientation query. The constructor stores the stream, the
 * transaction id and an OrientationInformation. send reads the orientation and flags from that
 * object when it runs, packs them after a command header and writes the packet.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the orientation request: error code 0 (2), orientation (2), flags (2). Command 96, with the transaction id of the request.
 */
public class MRVCCmdDisplayOrientationGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final OrientationInformation m_orientationInfo;

	public MRVCCmdDisplayOrientationGetResponse(VirtualStream vStream, int transactionId, OrientationInformation orientationInfo)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_orientationInfo = orientationInfo;
	}

	public void send()
	{
		// The body is error code, orientation and flags, 2 bytes each, so 6 bytes.
		final int size = VdCommandHeader.HEADER_SIZE + 6;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 96, m_transactionId);
		// The error code is always written as 0.
		offset = ArrayWriter.writeInt2(packet, offset, 0);
		// orientationInfo must not be null, because it is read before the stream is checked.
		offset = ArrayWriter.writeInt2(packet, offset, m_orientationInfo.getOrientation());
		offset = ArrayWriter.writeInt2(packet, offset, m_orientationInfo.getOrientationFlags());
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
