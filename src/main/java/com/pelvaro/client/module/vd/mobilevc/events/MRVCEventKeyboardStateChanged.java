/*
 * Sends one keyboard state event: a header with the given transaction id, followed by the keyboard
 * state that the state object packs into a single int.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The keyboard state changed: keyboard state flags (2). Event 63492.
 */
public class MRVCEventKeyboardStateChanged
{
	private MRVCEventKeyboardStateChanged()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, KeyboardStateInformation keyboardStateInfo)
	{
		// The body holds only that packed value as one 2-byte field, so the packet is the header
		// plus 2 bytes.
		final int size = VdCommandHeader.HEADER_SIZE + 2;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63492, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, keyboardStateInfo.getAsInt());
		vStream.writeBytes(packet, 0, size);
	}
}
