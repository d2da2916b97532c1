/*
 * Builds and sends the reply to a camera picture state query. The constructor stores the stream,
 * the transaction id and four values. send lays them out after a command header in a new array and
 * writes the whole array to the stream.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the camera picture state request: status (2), picture id (4), state (2), image size in bytes (4). Command 42, with the transaction id of the request.
 */
public class MRVCCmdCameraPictureStateGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final int m_status;
	private final int m_pictureId;
	private final int m_state;
	private final int m_imageSize;

	public MRVCCmdCameraPictureStateGetResponse(VirtualStream vStream, int transactionId, int status, int pictureId, int state, int imageSize)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_status = status;
		m_pictureId = pictureId;
		m_state = state;
		m_imageSize = imageSize;
	}

	public void send()
	{
		// The body is status, picture id, state and image size: 2 + 4 + 2 + 4 = 12 bytes.
		final int size = VdCommandHeader.HEADER_SIZE + 12;
		byte[] packet = new byte[size];
		// Command 42, with the request's transaction id as the sequence number.
		int offset = VdCommandHeader.serialize(packet, 0, size, 42, m_transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, m_status);
		offset = ArrayWriter.writeInt4(packet, offset, m_pictureId);
		offset = ArrayWriter.writeInt2(packet, offset, m_state);
		offset = ArrayWriter.writeInt4(packet, offset, m_imageSize);
		// With a null stream nothing is sent.
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
