/*
 * Sends one orientation event: a header with the given transaction id, then the orientation and
 * its flags read from the orientation object, each written as a 2-byte field.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The orientation changed: orientation (2), flags (2). Event 63490.
 */
public class MRVCEventOrientationChanged
{
	private MRVCEventOrientationChanged()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, OrientationInformation orientationInfo)
	{
		// Two 2-byte fields give 4 bytes after the header, and the header is told this total size.
		final int size = VdCommandHeader.HEADER_SIZE + 4;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63490, transactionId);
		offset = ArrayWriter.writeInt2(packet, offset, orientationInfo.getOrientation());
		offset = ArrayWriter.writeInt2(packet, offset, orientationInfo.getOrientationFlags());
		vStream.writeBytes(packet, 0, size);
	}
}
