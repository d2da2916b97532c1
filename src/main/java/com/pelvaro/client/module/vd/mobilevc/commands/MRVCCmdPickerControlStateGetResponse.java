/*
 * Answers the picker control state query: the constructor captures the stream, transaction id,
 * control id and state, and send writes them after the header into one array sent in a single
 * call.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the picker control state request: error code 0 (2), control id (2), state (2). Command 186, with the transaction id of the request.
 */
public class MRVCCmdPickerControlStateGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final int m_controlId;
	private final int m_state;

	public MRVCCmdPickerControlStateGetResponse(VirtualStream vStream, int transactionId, int controlId, int state)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_controlId = controlId;
		m_state = state;
	}

	public void send()
	{
		// 6 bytes of body: error code, control id and state, 2 bytes each.
		final int size = VdCommandHeader.HEADER_SIZE + 6;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 186, m_transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, 0);
		// The control id sits between the error code and the state.
		offset = ArrayWriter.writeInt2(packet, offset, m_controlId);
		offset = ArrayWriter.writeInt2(packet, offset, m_state);
		// A null stream means the packet is built and then dropped.
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
