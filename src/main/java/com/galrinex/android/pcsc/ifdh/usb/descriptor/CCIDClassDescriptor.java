package com.galrinex.android.pcsc.ifdh.usb.descriptor;

import java.io.IOException;

/**
 * Reads capability fields of a CCID class descriptor by fixed byte offset; every accessor indexes
 * the array directly, so the length check in the constructor is what keeps them in bounds.
 */
public class CCIDClassDescriptor {
	private final static String TAG = "galriNex";
	private byte[] descriptor;
	private boolean readerKnownToMishandlePPS;
	
	public CCIDClassDescriptor(byte[] bytes, boolean readerKnownToMishandlePPS) throws IOException {
		this.readerKnownToMishandlePPS = readerKnownToMishandlePPS;
		// Offsets up to 47 are read, so anything shorter than 54 bytes is rejected; longer arrays
		// are kept whole.
		if (bytes.length < 54) {
			throw new IOException("CCID Class Description must be 54 bytes in length.  Was: " + bytes.length);
		}
		descriptor = bytes;
	}
	
	@Override
	public String toString() {
		String r;
		if (supportsAPDU()) {
			r = "CCID Support: " + "[APDU]";
			if (supportsExtendedCaseAPDU()) {
				r += "[Extended Case]";
			}
		}
		else if (supportsTPDU()) {
			r = "CCID Support: "+ "[TPDU]";
		}
		else {
			r = "CCID Support: "+ "[Char Level]";
		}
		r += "[Max CCID command " + String.valueOf(maxCCIDMessageLength()) + "]";
		r += " AUTO: ";
		if (supportsAutoParametersOnATR()) {
			r+= "[Params on ATR]";
		}
		if (supportsAutoResetOnInsertion()) {
			r+= "[RESET on insert]";
		}
		if (supportsAutoBaudRateOnHostParameters()) {
			r+= "[Baud from Host]";
		}
		if (supportsAutoParameterNegotiation()) {
			r+= "[Full Negotiation]";
		}
		if (supportsAutoPPS()) {
			r+= "[PPS Negotiation]";
		}
		if (supportsAutoFirstT1_IFSD()) {
			r+= "[IFSD Request]";
		}
		return r;
	}
	
	/**
	 * A manual PPS is possible only when the reader is not known to mishandle it,
	 * changes its baud rate from the host's parameters, and negotiates neither
	 * the parameters nor the PPS by itself.
	 */
	public boolean canAcceptManualPPS() {
		// A per-reader override that wins over whatever the descriptor advertises.
		if (readerKnownToMishandlePPS) {
			return false;
		}
		if (!supportsAutoBaudRateOnHostParameters()) {
			return false;
		}
		// Offset 40 holds the low byte of dwFeatures; 0xC0 covers bits 6 and 7, automatic
		// parameter negotiation and automatic PPS.
		int NAD_OR_PCON_byte = 40;
		return ((descriptor[NAD_OR_PCON_byte] & (byte)0xC0) == 0x00);
	}
	
	public int maxCCIDMessageLength() {
		// dwMaxCCIDMessageLength, little endian
		int dwMaxCCIDMessageLength = 44;
		// Example: bytes 0x0F 0x01 0x00 0x00 at offset 44 give 0x010F = 271.
		return ((descriptor[dwMaxCCIDMessageLength] & 0xFF) 
				| (descriptor[dwMaxCCIDMessageLength + 1] & 0xFF) << 8
				| (descriptor[dwMaxCCIDMessageLength + 2] & 0xFF) << 16
				| (descriptor[dwMaxCCIDMessageLength + 3] & 0xFF) << 24);
	}

	public int maxIFSD() {
		// dwMaxIFSD, little endian
		int dwMaxIFSD = 28;
		return ((descriptor[dwMaxIFSD]  & 0xFF)
				| (descriptor[dwMaxIFSD + 1] & 0xFF) << 8
				| (descriptor[dwMaxIFSD + 2] & 0xFF) << 16
				| (descriptor[dwMaxIFSD + 3] & 0xFF) << 24);
	}

	public boolean requiresParameterSettingsFromHost() {
		// True only when neither bit 1 nor bit 6 of the dwFeatures low byte is set, so the host
		// must send SetParameters itself.
		return !(supportsAutoParametersOnATR() || supportsAutoParameterNegotiation());
	}
	
	public boolean supportsAPDU() {
		int dwFeatures_byte = 42;
		// 0x06 covers both short and extended APDU level bits of the byte at offset 42, so either
		// one counts as APDU support.
		int APDU_BITMASK = 0x06;
		return (descriptor[dwFeatures_byte] & APDU_BITMASK) != 0;
	}
	
	/**
	 * dwFeatures
	 * Bit 1 = Automatic parameter configuration based on ATR data. 
	 */
	public boolean supportsAutoParametersOnATR() {
		int dwFeatures;
		dwFeatures = 40;
		int AUTO_PARAMETERS_ON_ATR = 0x02;
		return (descriptor[dwFeatures] & AUTO_PARAMETERS_ON_ATR) != 0;
	}
	/**
	 * dwFeatures
	 *    Bit 2 = Automatic ICC activation on insert. ICC The CCID, after ICC insertion, will be powered-up
     *    with VCC, CLK and RST lines L and and will reset the ICC until an answer is received from
     *    the ICC. Reader and protocol parameters are then set automatically based on the Answer To
     *    lOC Reset.
	 */
	public boolean supportsAutoResetOnInsertion() {
		int dwFeatures;
		dwFeatures = 40;
		int AUTO_RESET_ON_INSERTION = 0x04;
		return (descriptor[dwFeatures] & AUTO_RESET_ON_INSERTION) != 0;
	}
	
	/**
	 * dwFeatures
	 * 
	 * Bit 3 = Automatic ICC voltage selection. The ATR. lCC voltage will be automatically selected by
	 * the reader based on the ATR and the reader capability. lCC_STATUS in RDR_to_PC_SlotStatus
	 * will describe the current status. The CCID forwards the ATR to the host and will automatically
	 * negotiate the protocol if the prolocot is proposed in the TA2.
	 * When an ICC command is forwarded, the host will be allowed to indicate the desired voltage
	 * level. The voltage level change will be "forced" only if this desired level does not match the
	 * "ALREADY_LOCALLY _SELECTED" voltage level.
	 * When no command is forwarded to the ICC, the host will be allowed to change the voltage level
	 * if the desired level is different from the "ALREADY_LOCALLY _SELECTED''
	 * Once a desired level has been received, the ICC is considered in "requested power" state. (see
	 * RDR_to_PC_NotifySlotChange response in USB mode).
	 * Automatic ICC RST with respect to the negotiated Fi and Fmax maximum for this new voltage
	 * level. Forwarding the ICC Answer To Reset. Automatic negotiated PPS with respect to the
	 * previously negotiated TA 1, TC1 and TC2.
	 */
	public boolean supportsAutoVoltage() {
		int dwFeatures;
		dwFeatures = 40;
		int AUTO_VOLTAGE = 0x08;
		return (descriptor[dwFeatures] & AUTO_VOLTAGE) != 0;
	}
	
	/**
	 * dwFeatures
	 * Bit 6 = Automatic parameters negotiation made by the CCID (is exclusive with bit 1 meaning
	 * automatic parameter configuration based on ATR data). 
	 */
	public boolean supportsAutoParameterNegotiation() {
		int dwFeatures;
		dwFeatures = 40;
		int AUTO_PARAMETERS_NEGOTIATION = 0x40;
		return (descriptor[dwFeatures] & AUTO_PARAMETERS_NEGOTIATION) != 0;
	}
	
	public boolean supportsAutoBaudRateOnHostParameters() {
		// Bit 5 = Automatic baud rate change according to active parameters provided by the host
		// or automatic parameters negotiation made by the CCID. 
		int dwFeatures;
		dwFeatures = 40;
		int AUTO_BAUD_RATE = 0x20;
		return (descriptor[dwFeatures] & AUTO_BAUD_RATE) != 0;
	}
	
	/**
	 * dwFeatures
	 *    Bit 7 = Automatic PPS made by the CCID.
     *    Proposes PPS parameters based on the active parameters.
	 */
	public boolean supportsAutoPPS() {
		int dwFeatures;
		dwFeatures = 40;
		int AUTO_PPS = 0x80;
		return (descriptor[dwFeatures] & AUTO_PPS) != 0;
	}
	
	/**
	 *    dwFeatures
	 *    Bit 10 = Automatic IFSD exchange as first exchange (T=1 protocol).
	 **/
	public boolean supportsAutoFirstT1_IFSD() {
		
		int dwFeatures;
		// Offset 41 is the second byte of dwFeatures, so mask 0x04 here is bit 10, not the baud
		// rate bit.
		dwFeatures = 41;
		int AUTO_BAUD_RATE = 0x04;
		return (descriptor[dwFeatures] & AUTO_BAUD_RATE) != 0;
	}
	
	/**
	 * IF the above APDU bits have been set
	 * 
	 * Bit 2: Extended APDU level exchange. CCID will indicate the support of short and
     *        extended length APDU (and receive block chaining and reception if
     *        bits 0 and 1 are set).
     *        
	 */
	public boolean supportsExtendedCaseAPDU() {
		int dwFeatures;
		dwFeatures = 42;
		int EXTENDED_CASE_APDU = 0x04;
		return (descriptor[dwFeatures] & EXTENDED_CASE_APDU) != 0;
	}
	
	public boolean supportsT0() {
		// dwProtocols
		int BMCHANNEL_PROTOCOL_OFFSET = 6;
		int BMCHANNEL_PROTOCOL_T0_BITMASK = 0x01;
		// dwProtocols starts at offset 6; bit 0 is T=0 and bit 1 is T=1.
		return (descriptor[BMCHANNEL_PROTOCOL_OFFSET] & BMCHANNEL_PROTOCOL_T0_BITMASK) != 0;
	}
	
	public boolean supportsT1() {
		// dwProtocols
		int BMCHANNEL_PROTOCOL_OFFSET = 6;
		int BMCHANNEL_PROTOCOL_T1_BITMASK = 0x02;
		return (descriptor[BMCHANNEL_PROTOCOL_OFFSET] & BMCHANNEL_PROTOCOL_T1_BITMASK) != 0;
	}
	
	/**
	 * Bit 0: TPDU level exchange.
	 */
	public boolean supportsTPDU() {
		int dwFeatures = 42;
		int TPDU_BITMASK = 0x01;
		return (descriptor[dwFeatures] & TPDU_BITMASK) != 0;
	}
}
