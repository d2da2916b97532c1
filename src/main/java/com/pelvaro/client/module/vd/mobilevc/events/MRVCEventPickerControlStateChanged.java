/*
 * Sends one picker control event: the control id, state, selected index and picker view index
 * follow a header with the given transaction id, each as a 2-byte field.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * A picker control changed: control id (2), state (2), selected index (2), picker view index (2). Event 63500.
 */
public class MRVCEventPickerControlStateChanged
{
	private MRVCEventPickerControlStateChanged()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int controlId, int state, int controllableIndex, int pickerViewIndex)
	{
		// Four 2-byte fields make the 8 bytes after the header; a change to the field list needs
		// this size changed too, since the header carries it.
		final int size = VdCommandHeader.HEADER_SIZE + 8;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63500, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, controlId);
		offset = ArrayWriter.writeInt2(packet, offset, state);
		offset = ArrayWriter.writeInt2(packet, offset, controllableIndex);
		offset = ArrayWriter.writeInt2(packet, offset, pickerViewIndex);
		vStream.writeBytes(packet, 0, size);
	}
}
