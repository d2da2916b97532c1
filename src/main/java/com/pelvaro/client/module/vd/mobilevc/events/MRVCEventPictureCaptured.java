/*
 * Reports the result of a picture capture request. The reply reuses the request's transaction id
 * and capture id, adds the caller's status and status component, then copies the picture's
 * properties and the captured file path. The packet is sized once from the encoded path and filled
 * field by field, each write returning the offset for the next; writeUtf8 ends it with the
 * length-prefixed path.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

/**
 * A picture was captured: capture id (8), status (2), status component (2), file size (4), width, height (4 each), encoding, quality, camera (2 each), thumbnail type (2), thumbnail width, height (4 each), the file path in UTF-8 (length (2), bytes). Event 63509.
 */
public class MRVCEventPictureCaptured
{
	private MRVCEventPictureCaptured()
	{
	}

	public static void send(VirtualStream vStream, MRVCCmdCapturePictureRequest request, int statusCode, int statusComponent, CapturedFiles files, CapturedPictureProperties properties) throws UnsupportedEncodingException
	{
		// With no files, or no path in them, an empty path is sent: a length of 0 and no bytes.
		String path = files != null && files.getCaptureFilePath() != null ? files.getCaptureFilePath() : "";
		byte[] pathBytes = path.getBytes("UTF-8");
		// 40 is the fixed fields: 8 for the capture id, 2+2 for the two statuses, 4+4+4 for file
		// size, width and height, 2 each for encoding, quality, camera and thumbnail type, and 4+4
		// for the thumbnail size. The extra 2 is the path's length prefix.
		final int size = VdCommandHeader.HEADER_SIZE + 40 + 2 + pathBytes.length;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63509, request.getVdCommandHeader().getTransactionId());
		offset = ArrayWriter.writeLong8(packet, offset, request.getCaptureId());
		offset = ArrayWriter.writeInt2(packet, offset, statusCode);
		offset = ArrayWriter.writeInt2(packet, offset, statusComponent);
		// properties must not be null; unlike files, it is read with no check.
		offset = ArrayWriter.writeInt4(packet, offset, properties.getFileSize());
		offset = ArrayWriter.writeInt4(packet, offset, properties.getWidth());
		offset = ArrayWriter.writeInt4(packet, offset, properties.getHeight());
		offset = ArrayWriter.writeInt2(packet, offset, properties.getEncoding());
		offset = ArrayWriter.writeInt2(packet, offset, properties.getQuality());
		offset = ArrayWriter.writeInt2(packet, offset, properties.getCameraSelection());
		offset = ArrayWriter.writeInt2(packet, offset, properties.getThumbnailType());
		offset = ArrayWriter.writeInt4(packet, offset, properties.getThumbnailWidth());
		offset = ArrayWriter.writeInt4(packet, offset, properties.getThumbnailHeight());
		offset = writeUtf8(packet, offset, pathBytes);
		vStream.writeBytes(packet, 0, size);
	}

	private static int writeUtf8(byte[] packet, int offset, byte[] bytes)
	{
		offset = ArrayWriter.writeInt2(packet, offset, bytes.length);
		System.arraycopy(bytes, 0, packet, offset, bytes.length);
		return offset + bytes.length;
	}
}
