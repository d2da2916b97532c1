/*
 * Reports a taken picture to the host: send takes the picture id and transaction id from the take
 * request, encodes the file name as UTF-8 to size the packet, then writes the fixed fields and the
 * length-prefixed name into one array sent in a single write.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureTakeRequest;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

/**
 * The camera took a picture: picture id (4), status (2), status component (2), size (4), the file name in UTF-8 (length (2), bytes). Event 63501.
 */
public class MRVCEventCameraPictureTaken
{
	private MRVCEventCameraPictureTaken()
	{
	}

	public static void send(VirtualStream vStream, MRVCCmdCameraPictureTakeRequest request, int statusCode, int statusComponent, long imageFileSize, String imageFileName) throws UnsupportedEncodingException
	{
		// A null name is sent as an empty one, so only a length of 0 follows.
		byte[] imageFileNameBytes = (imageFileName != null ? imageFileName : "").getBytes("UTF-8");
		// 12 = picture id 4 + status 2 + component 2 + size 4, plus 2 for the name length; a
		// 7-byte name gives HEADER_SIZE + 21.
		final int size = VdCommandHeader.HEADER_SIZE + 12 + 2 + imageFileNameBytes.length;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63501, request.getVdCommandHeader().getTransactionId());
		offset = ArrayWriter.writeInt4(packet, offset, request.getPictureId());
		offset = ArrayWriter.writeInt2(packet, offset, statusCode);
		offset = ArrayWriter.writeInt2(packet, offset, statusComponent);
		// The long size is narrowed to its low 32 bits: 4294967301 (2^32 + 5) would be written as
		// 5.
		offset = ArrayWriter.writeInt4(packet, offset, (int) imageFileSize);
		offset = writeUtf8(packet, offset, imageFileNameBytes);
		vStream.writeBytes(packet, 0, size);
	}

	/**
	 * Writes the byte count as a 2-byte prefix, copies the bytes after it, and returns the offset
	 * just past them.
	 */
	private static int writeUtf8(byte[] packet, int offset, byte[] bytes)
	{
		offset = ArrayWriter.writeInt2(packet, offset, bytes.length);
		System.arraycopy(bytes, 0, packet, offset, bytes.length);
		return offset + bytes.length;
	}
}
