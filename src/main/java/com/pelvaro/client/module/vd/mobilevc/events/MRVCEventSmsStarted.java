/*
 * Sends a text-message-started event: the message id, the status and the phone number as a
 * length-prefixed UTF-8 string. send sizes the packet from the encoded number, and writeUtf8
 * writes the prefix and the bytes.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

/**
 * A text message was started: message id (4), status (2), the number in UTF-8 (length (2), bytes). Event 63497.
 */
public class MRVCEventSmsStarted
{
	private MRVCEventSmsStarted()
	{
	}

	public static void send(VirtualStream vStream, int transactionId, int smsId, String phoneNumber, int statusCode) throws UnsupportedEncodingException
	{
		// A null number is sent as an empty string, so the length is 0 and no bytes follow.
		byte[] phoneNumberBytes = (phoneNumber != null ? phoneNumber : "").getBytes("UTF-8");
		// 4-byte message id plus 2-byte status gives 6, plus the 2-byte prefix, plus the number's
		// UTF-8 byte count.
		final int size = VdCommandHeader.HEADER_SIZE + 6 + 2 + phoneNumberBytes.length;
		byte[] packet = new byte[size];
		int offset = VdCommandHeader.serialize(packet, 0, size, 63497, transactionId);
		offset = ArrayWriter.writeInt4(packet, offset, smsId);
		offset = ArrayWriter.writeInt2(packet, offset, statusCode);
		offset = writeUtf8(packet, offset, phoneNumberBytes);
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
