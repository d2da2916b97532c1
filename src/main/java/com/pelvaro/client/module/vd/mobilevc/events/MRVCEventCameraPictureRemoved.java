/*
 * Tells the host a camera picture was removed; send writes the result and picture id after a
 * header with the caller's transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * A picture taken by the camera was removed: result (2), picture id (4). Event 63506.
 */
public class MRVCEventCameraPictureRemoved
{
	private MRVCEventCameraPictureRemoved()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int result, int pictureId)
	{
		// 6 = result (2) + picture id (4).
		final int size = VdCommandHeader.HEADER_SIZE + 6;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63506, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, result);
		// The picture id takes 4 bytes while the result takes 2.
		offset = ArrayWriter.writeInt4(packet, offset, pictureId);
		vStream.writeBytes(packet, 0, size);
	}
}
