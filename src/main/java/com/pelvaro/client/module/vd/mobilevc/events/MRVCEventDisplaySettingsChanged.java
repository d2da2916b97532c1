/*
 * Tells the host that the display changed; send copies width, height, both dpi values and
 * orientation from a MrVcDisplayInfo into a packet after the header and writes it in one call.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The display changed: width, height (4 each), x and y dpi, orientation (2 each). Event 63489.
 */
public class MRVCEventDisplaySettingsChanged
{
	private MRVCEventDisplaySettingsChanged()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, MrVcDisplayInfo displayInfo)
	{
		// 14 = width 4 + height 4 + x dpi 2 + y dpi 2 + orientation 2; unlike the settings
		// response, no error code comes before them.
		final int size = VdCommandHeader.HEADER_SIZE + 14;
		byte[] packet = new byte[size];
		// The caller's transaction id goes into the header, and the fields are written from the
		// offset returned here.
		int offset = VdCommandHeader.serialize(packet, 0, size, 63489, transactionId);
		offset = ArrayWriter.writeInt4(packet, offset, displayInfo.getWidth());
		offset = ArrayWriter.writeInt4(packet, offset, displayInfo.getHeight());
		offset = ArrayWriter.writeInt2(packet, offset, displayInfo.getXdpi());
		offset = ArrayWriter.writeInt2(packet, offset, displayInfo.getYdpi());
		offset = ArrayWriter.writeInt2(packet, offset, displayInfo.getOrientation());
		vStream.writeBytes(packet, 0, size);
	}
}
