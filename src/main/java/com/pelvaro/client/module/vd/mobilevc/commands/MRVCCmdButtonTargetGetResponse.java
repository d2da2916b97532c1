/*
 * Builds and sends the reply to a button target query. The constructor stores the stream, the
 * transaction id and the three values. send packs them after a command header into a new byte
 * array and writes that array to the stream.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the button target request: status (2), button id (2), target (2). Command 24, with the transaction id of the request.
 */
public class MRVCCmdButtonTargetGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final int m_status;
	private final int m_buttonId;
	private final int m_buttonTarget;

	public MRVCCmdButtonTargetGetResponse(VirtualStream vStream, int transactionId, int status, int buttonId, int buttonTarget)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_status = status;
		m_buttonId = buttonId;
		m_buttonTarget = buttonTarget;
	}

	public void send()
	{
		// The header plus three 2-byte fields gives HEADER_SIZE + 6.
		final int size = VdCommandHeader.HEADER_SIZE + 6;
		byte[] packet = new byte[size];
		// The transaction id goes into the header's sequence-number slot, which ties the reply to
		// the request.
		int offset = VdCommandHeader.serialize(packet, 0, size, 24, m_transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, m_status);
		offset = ArrayWriter.writeInt2(packet, offset, m_buttonId);
		offset = ArrayWriter.writeInt2(packet, offset, m_buttonTarget);
		// With a null stream the packet is built and then dropped without notice.
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
