package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/** <p>The MRVCCmdNotifyUserRequest class represents MRVC Notify User Request Command.</p> */
public class MRVCCmdNotifyUserRequest implements MRVCHost2ClientCommand
{
	// Utilities:
	private final static String TAG = "MRVCCmdNotifyUserReques";

	// Instance fields:
	private VdCommandHeader m_commandHeader;
	private final static String UTF8 = PlatformUtils.getCharsetName("UTF8");
	private int m_notificationId; // uint32
	private int m_notificationFlags;
	private int m_notificationTextLen;
	private String m_notificationText;

	/** Get - MRVC Notification Identifier.
	 * @return the m_notificationId field
	 */
	public int getNotificationId() { return m_notificationId; }

	/** Get - MRVC Notification Flags.
	 * @return the m_notificationFlags field
	 */
	public int getNotificationFlags() { return m_notificationFlags; }

	/** Get - MRVC Notification Text.
	 * @return the m_notificationText field
	 */
	public String getNotificationText() { return m_notificationText; }

	/** Get - MRVC Command Header.
	 * @return the m_commandHeader field
	 */
	@Override
	public VdCommandHeader getVdCommandHeader() { return m_commandHeader; }

	/** MRVC Notify User Request Command.
	 *
	 * InputData message:
	 * 0-17 VD_COMMAND_HEADER
	 * 18-21 Notification ID
	 * 22-23 Notification flags
	 * 24-25 Notification text length in bytes
	 * 26-27 Reserved
	 *
	 * InputData2 (stream) is variable bytes.
	 * 0-? Notification text
	 *  @throws EOFException */
	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream)
			throws EOFException {
		// The fields are read in wire order, and the reserved word is still consumed so the
		// following bytes stay aligned.
		m_commandHeader = commandHeader;
		// InputData1
		m_notificationId = vStream.readInt4();
		m_notificationFlags = vStream.readInt2();
		m_notificationTextLen = vStream.readInt2();
		// Reserved
		vStream.readInt2();

		// InputData2
		byte[] buf = new byte[m_notificationTextLen];
		// Exactly the declared byte count is read; a zero length yields an empty string.
		vStream.readBytes(buf, 0, m_notificationTextLen);
		try {
			// If decoding fails, the text stays null while the stream is still fully consumed.
			m_notificationText = new String(buf, UTF8);
		}
		catch (UnsupportedEncodingException e) {
			LogFacade.logError(TAG, LogFacade.describeThrowable(e));
		}
	}
}
