package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/** <p>The MRVCCmdPhoneCallRequest class represents MRVC Phone Call Request Command.</p> */
public class MRVCCmdPhoneCallRequest implements MRVCHost2ClientCommand
{
	// Instance fields:
	private VdCommandHeader m_commandHeader;
	private int m_phoneCallId; // uint32
	private String m_phoneNumber;

	/** Get - MRVC Phone ID.
	 * @return the m_phoneCallId field
	 */
	public int getPhoneCallId () { return m_phoneCallId; }

	/** Get - Telephone Number.
	 * @return the m_phoneNumber field
	 */
	public String getPhoneNumber() { return m_phoneNumber; }

	/** Get - MRVC Command Header.
	 * @return the m_commandHeader field
	 */
	@Override
	public VdCommandHeader getVdCommandHeader() { return m_commandHeader; }

	/** MRVC Phone Call Request Command.
	 *
	 * InputData message:
	 * 0-17 VD_COMMAND_HEADER
	 * 18-21 Phone call ID
	 * 22-23 Phone Number length
	 * 24-25 Reserved
	 *
	 * InputData2 (stream) is variable-sized array of characters of size InputData(22-23).
	 * 0-length Telephone number
	 *@throws IOException */
	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream)	throws IOException {
		m_commandHeader = commandHeader;

		// InputData1
		m_phoneCallId = vStream.readInt4();
		// The length is in bytes as sent; the reserved word that follows must still be read.
		int phoneNumberLength = vStream.readInt2();
		// Reserved
		vStream.readInt2();

		// InputData2
		m_phoneNumber = MrVcUtil.readUtf8(vStream, phoneNumberLength);
		// Holds the full string length; one trailing NUL is stripped, and an empty number is left
		// as is.
		int phoneNumberLengthMinus1 = m_phoneNumber.length();
		if (phoneNumberLengthMinus1 > 0 && m_phoneNumber.charAt(phoneNumberLengthMinus1 - 1) == '\0')
			m_phoneNumber = m_phoneNumber.substring(0, phoneNumberLengthMinus1 - 1);
	}
}
