/*
 * Sends the keyboard state answer: unlike the other responses shown, the caller supplies the error
 * code, and KeyboardStateInformation.getAsInt packs the state into one 2-byte value at send time,
 * after which the whole array is written in one call.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Answers the keyboard state request: error code (2), keyboard state flags (2). Command 136, with the transaction id of the request.
 */
public class MRVCCmdKeyboardStateGetResponse
{
	private final VirtualStream m_vStream;
	private final int m_transactionId;
	private final int m_errorCode;
	private final KeyboardStateInformation m_keyboardStateInfo;

	public MRVCCmdKeyboardStateGetResponse(VirtualStream vStream, int transactionId, int errorCode, KeyboardStateInformation keyboardStateInfo)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_errorCode = errorCode;
		m_keyboardStateInfo = keyboardStateInfo;
	}

	public void send()
	{
		// 4 bytes of body: error code (2) and keyboard state flags (2).
		final int size = VdCommandHeader.HEADER_SIZE + 4;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 136, m_transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, m_errorCode);
		// A null keyboard state info throws here, before the stream is touched.
		offset = ArrayWriter.writeInt2(packet, offset, m_keyboardStateInfo.getAsInt());
		// With no stream the packet is dropped without an error.
		if (m_vStream != null)
			m_vStream.writeBytes(packet, 0, size);
	}
}
