package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/** <p>The MRVCCmdMessageSmsSendRequest class represents MRVC Message SMS Send Request Command.</p> */
public class MRVCCmdMessageSmsSendRequest implements MRVCHost2ClientCommand
{
	// Instance fields:
	private VdCommandHeader m_commandHeader;
	/**
	 * Read as a signed int; values above 0x7FFFFFFF appear negative.
	 */
	private int m_smsId; // uint32
	private String m_phoneNumber;
	private String m_smsText;

	/** Get - MRVC SMS Identifier.
	 * @return the m_smsId field
	 */
	public int getSmsId() { return m_smsId; }

	/** Get - Telephone Number.
	 * @return the m_phoneNumber field
	 */
	public String getPhoneNumber() { return m_phoneNumber; }

	/** Get - SMS Text.
	 * @return the m_smsText field
	 */
	public String getSmsText() { return m_smsText; }

	/** Get - MRVC Command Header.
	 * @return the m_commandHeader field
	 */
	@Override
	public VdCommandHeader getVdCommandHeader() { return m_commandHeader; }

	/** MRVC Message SMS Send Request Command.
	 *
	 * InputData message:
	 *  0-17 VD_COMMAND_HEADER
	 * 18-21 SMS ID
	 * 22-23 Phone number length
	 * 24-25 Message type
	 * 26-27 Message text length
	 * 28-29 Unicode Flag
	 *
	 * InputData2( stream ) is variable length.
	 * 0 - ? Phone number
	 * ?-lengh  Message text
	 *@throws IOException */
	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream)	throws IOException {
		// InputData1
		m_commandHeader = commandHeader;
		// The fields must be read in wire order; the unused ones are still consumed to keep the
		// stream aligned.
		m_smsId = vStream.readInt4();
		int phoneNumberLength = vStream.readInt2();
		// Message type (unused)
		vStream.readInt2();
		int smsTextLength = vStream.readInt2();
		// Unicode flag (unused)
		vStream.readInt2();

		// InputData2
		m_phoneNumber = MrVcUtil.readUtf8(vStream, phoneNumberLength);
		// Despite the name, this holds the full length; one trailing NUL is dropped, so "555\0"
		// becomes "555".
		int phoneNumberLengthMinus1 = m_phoneNumber.length();
		if (phoneNumberLengthMinus1 > 0 && m_phoneNumber.charAt(phoneNumberLengthMinus1 - 1) == '\0')
			m_phoneNumber = m_phoneNumber.substring(0, phoneNumberLengthMinus1 - 1);

		// The text is read straight after the number with no padding; only one trailing NUL is
		// removed.
		m_smsText = MrVcUtil.readUtf8(vStream, smsTextLength);
		int smsTextLengthMinus1 = m_smsText.length();
		if (smsTextLengthMinus1 > 0 && m_smsText.charAt(smsTextLengthMinus1 - 1) == '\0')
			m_smsText = m_smsText.substring(0, smsTextLengthMinus1 - 1);
	}
}
