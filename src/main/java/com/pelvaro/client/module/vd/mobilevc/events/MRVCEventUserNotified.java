/*
 * Sends one user notified event: a header with the given transaction id and the notification id as
 * a 4-byte field.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The user was notified: notification id (4). Event 63505.
 */
public class MRVCEventUserNotified
{
	private MRVCEventUserNotified()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int notificationId)
	{
		// The 4 bytes after the header are the width of the notification id.
		final int size = VdCommandHeader.HEADER_SIZE + 4;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63505, transactionId);
		offset = ArrayWriter.writeInt4(packet, offset, notificationId);
		vStream.writeBytes(packet, 0, size);
	}
}
