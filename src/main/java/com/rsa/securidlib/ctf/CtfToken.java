/*
 * Decodes an 81-character token string and recovers its 128-bit seed. The constructor keeps only
 * letters and digits, requires a leading '2' and exactly 81 characters, checks a 15-bit CMAC over
 * the first 76 characters against the last five, and expands characters 13 to 75 into a bit array.
 * The getters read policy fields at fixed bit positions, written one-based minus one. decryptSeed
 * tries the device ID, the model and the IMEI in turn: each candidate goes with the password and
 * TAG into a CMAC-derived AES key, and the decrypted seed is accepted once it matches a verifier.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.util.BitArray;
import com.rsa.securidlib.util.SecureBytes;
import com.rsa.securidlib.crypto2.AesBlockCipher;
import com.rsa.securidlib.crypto2.CmacGenerator;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Map;

public class CtfToken implements CtfConstants
{
	private DeviceInfo deviceInfo;
	/**
	 * This stays empty until checkDeviceBinding finds a match. It then holds the candidate ID that
	 * matched.
	 */
	private String matchedDeviceId;
	private SecureBytes secret;
	private String rawInput;
	/** Cleaned input characters as bytes.  Still contains the header and checksum */
	private byte[] decoded;
	/** All except the header and checksum */
	private BitArray bits;
	
	private BitArray extractPayload(byte[] bytes) throws InvalidCtfFormatException
	{
		// Layout of the 81 characters: index 0 is the version, 1 to 12 the serial, 13 to 75 the
		// payload (63 characters), and 76 to 80 the checksum. The 18 removed characters are 13 in
		// front and 5 at the end.
		byte[] copy = new byte[bytes.length-18];
		System.arraycopy(bytes, 13, copy, 0, bytes.length-18);
		return CtfUtils.expandToBits(copy);
	}

	public int getPinFlag()
	{
		int retval = 0;
		if (bits.get(130 - 1))
			retval = 1;
		return retval;
	}
	
	public String getMatchedDeviceId()
	{ return matchedDeviceId; }
	
	public int getPinLength()
	{
		int retval = 9;
		if (bits.get(135 - 1))
			retval = 0;
		return retval;
	}
	
	private boolean matchesDeviceId(String id)
	{
		// Fifteen bits from position 175 hold the check value for the bound ID. The cleaned
		// candidate is placed in a zero-filled 40-byte buffer, and CtfUtils.macsMatch compares the
		// two.
		byte[] send = bits.toBytes(175 - 1, 15);
		byte[] temp = new byte[40];
		if (id == null) return false;

		String cand = cleanInput(id);
		int len = temp.length;
		for (int i = 0; i < len; i++)
			temp[i] = 0;
		
		for (int i = 0; i < cand.length(); i++)
			temp[i] = (byte) cand.charAt(i);
		
		return CtfUtils.macsMatch(temp, send);
	}

	private byte[] deriveKey(String deviceId) throws DeviceIDInaccessibleException, CtfPasswordIncorrectException, InvalidParameterException, EncryptFailException, DecryptFailException  
	{
		byte[] sec = secret.getBytes();
		String cand = cleanInput(deviceId);
		
		// The key material is the password bytes when flag 131 is set, then the cleaned ID when
		// flag 132 is set, then TAG. For example, an 8-byte password and a 15-character ID give 23
		// bytes plus TAG.length.
		int totalLength = (usesSecret() ? sec.length : 0) +
							(usesDeviceId() ? cand.length() : 0) +
							TAG.length;

		byte[] fullKey = new byte[totalLength];
		
		int index = 0;
		if (usesSecret()) {
			System.arraycopy(sec, 0, fullKey, 0, sec.length);
			index += sec.length;
		}
		
		// The array from secret.getBytes() is wiped right after copying, even when the password
		// was not included.
		SecureBytes.wipe(sec);
	
		if (usesDeviceId()) {
			// cand contains only A–Z and 0–9, so each character becomes one byte.
			System.arraycopy(cand.getBytes(), 0, fullKey, index, cand.length());
			index += cand.length();
		}
		
		for (int i = 0; i < 6; i++)
			fullKey[index++] = TAG[i];
		
		CmacGenerator cmac = new CmacGenerator();
		byte[] mac = cmac.computeCmac(fullKey);
		
		AesBlockCipher aes = new AesBlockCipher();
		// The first 16 bytes of the CMAC over the key material key the AES cipher.
		aes.init(mac, 0, 16, false);

		byte[] decSeed = new byte[128/8];
		// The first 128 payload bits are the encrypted seed, decrypted as a single block.
		aes.decryptBlock(getSeedBytes(), 0, decSeed, 0);
		
		// A wrong password and a wrong ID both fail here. decryptSeed relies on this exception to
		// move on to the next candidate.
		if (!CtfUtils.macsMatch(decSeed, getVerifier()))
			throw new CtfPasswordIncorrectException();
		
		return decSeed;
	}
	
	private String cleanInput(String ui)
	{
		// Upper-casing comes first so lowercase letters survive the filter. For example, "ab-12
		// cd" becomes "AB12CD".
		ui = ui.toUpperCase();
		String retval = "";
		
		for (int i = 0; i < ui.length(); i++) {
			char ch = ui.charAt(i);
			if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
				retval += ch;
		}
		
		return retval;
	}
	
	public String getSerialNumber()
	{
		int index = 0;
		String retval = "";
		
		// the first byte is the format version, the serial follows it
		for (int i = 0; i < 12; i++)
			retval += (char) decoded[++index];

		return retval;
	}
	
	private boolean verifyChecksum(byte[] input) throws InvalidCtfFormatException
	{
		byte[] copy = new byte[5];
		// The last five characters are expanded to bits, and their first 15 bits are compared with
		// the first 15 bits of the CMAC over the preceding 76 characters.
		System.arraycopy(input, input.length-5, copy, 0, 5);
		BitArray ba1 = CtfUtils.expandToBits(copy);
		boolean retval = true;
		final int cmacLength = 15;
		
		CmacGenerator cmac = new CmacGenerator();
		
		copy = new byte[input.length-5];
		System.arraycopy(input, 0, copy, 0, input.length-5);
		
		BitArray ba2 = BitArray.fromBytes(cmac.computeCmac(copy), cmacLength);
		
		// Every bit is checked, and any single mismatch makes the result false.
		for (int i = 0; i < cmacLength; i++)
			if (ba2.get(i) != ba1.get(i))
				retval = false;
		
		return retval;
	}
	
	private byte[] toDigitBytes(String input) throws InvalidCtfFormatException, InvalidParameterException
	{
		if (input == null) throw new InvalidParameterException();
		
		input = input.trim().toUpperCase();
		
		StringBuffer buffer = new StringBuffer(input);
		
		// The index advances only when a character is kept, because deleting a character shifts
		// the next one into position i.
		for (int i = 0; i < buffer.length(); ) {
			if (!Character.isUpperCase(buffer.charAt(i)) && !Character.isDigit(buffer.charAt(i)))
				buffer.deleteCharAt(i);
			else
				i++;
		}

		
		byte[] retval = new byte[buffer.length()];
		
		for (int i = 0; i < buffer.length(); i++)
			retval[i] = (byte) buffer.charAt(i);
		
		if (retval[0] != 0x32)  // 2
			throw new InvalidCtfFormatException();
		
		return retval;
	}
	
	public CtfToken(String rawInput, SecureBytes secret, DeviceInfo deviceInfo) throws InvalidCtfFormatException, InvalidParameterException, CtfTypoChecksumException
	{
		final int tokenLength = 81;
		
		if (rawInput == null || secret == null || deviceInfo == null)
			throw new InvalidParameterException();

		// This raw length check is made before cleaning. Separators are allowed, but the cleaned
		// result must still be exactly 81 characters.
		if (rawInput.length() < tokenLength)
			throw new InvalidCtfFormatException();
		
		this.rawInput = rawInput;
		this.secret = secret;
		this.deviceInfo = deviceInfo;
		this.matchedDeviceId = "";
		
		// Convert to digit bytes
		decoded = toDigitBytes(rawInput);
		if (decoded.length != tokenLength)
			throw new InvalidCtfFormatException();
		
		// A failed checksum gets its own exception, which keeps typing errors apart from a
		// malformed format.
		if (!verifyChecksum(decoded))
			throw new CtfTypoChecksumException();

		bits = extractPayload(decoded);

	}
	
	
	private byte[] getSeedBytes()
	{
		return bits.toBytes(1 - 1, 128);
	}
	
	private boolean usesDeviceId()
	{
		return bits.get(132 - 1);
	}
	
	private boolean usesSecret()
	{
		return bits.get(131 - 1);
	}
	
	private byte[] getVerifier()
	{
		// These 15 bits are compared with the decrypted seed to accept or reject a candidate key.
		return bits.toBytes(160 - 1, 15);
	}
	
	public boolean checkDeviceBinding() throws DeviceIDInaccessibleException
	{
		boolean retval = true;
		
		// An unbound token passes without any device info being read. A bound token tries the
		// device ID, the model and the IMEI in that order, and records the first one that matches.
		if (usesDeviceId()) {
			String[] ids = new String[3];
			
			ids[0] = deviceInfo.getDeviceId();
			ids[1] = deviceInfo.getDeviceModel();

			Map props = deviceInfo.getProperties();
			ids[2] = (String) props.get(new Integer(DeviceIdType.DEVID_IMEI.ordinal()));
			
			// Null entries are skipped, and the exception is thrown only when all three are null.
			if (ids[0] == null && ids[1] == null && ids[2] == null)
				throw new DeviceIDInaccessibleException();

			retval = false;
			for (int i = 0; i < 3; i++) {
				if (ids[i] == null) continue;
				
				if (matchesDeviceId(ids[i])) {
					retval = true;
					matchedDeviceId = ids[i];
					break;
				}
			}
		}

		return retval;
	}
	
	public int getOtpLength()
	{
		int retval;
		boolean bit1 = bits.get(140 - 1);
		boolean bit2 = bits.get(141 - 1);
		boolean bit3 = bits.get(142 - 1);
		
		if (bit3)
			retval = 32;
		else if (bit1)
			retval = 33;
		else
			retval = 31;
		
		return retval;
	}
	
	public int getIntervalSeconds()
	{
		int retval = 0;
		// Bits 143 and 144 form a two-bit number, high bit first: 00 gives 30, 01 gives 60, 10
		// gives 90, and 11 gives 0.
		boolean bit1 = bits.get(143 - 1);
		boolean bit2 = bits.get(144 - 1);
		
		if (bit1)
			retval += 2;
		
		if (bit2)
			retval += 1;
		
		switch (retval) {
			case 0: retval = 30; break;
			case 1: retval = 60; break;
			case 2: retval = 90; break;
			default: retval = 0; break;
		}
		
		return retval;
	}
	
	public int getCheckWindow()
	{
		// Bits 136 to 138 are read as a three-bit number plus one, giving 1 to 8. For example, 101
		// gives 5 + 1 = 6.
		int retval = 1;
		
		if (bits.get(136 - 1))
			retval += 4;
		
		if (bits.get(137 - 1))
			retval += 2;
		
		if (bits.get(138 - 1))
			retval += 1;
		
		return retval;
	}
	
	public long getExpiryDate()
	{
		final int numBits = 14;
		int retval = 0;
		// Fourteen bits from position 145 are read most significant first, giving a day number
		// from 0 to 16383. For example, only the last bit set gives 1. CtfUtils converts the day
		// number to milliseconds.
		int base = 0x2000;  /* 2^13 */
		int index = 145 - 1;
		
		for (int i = numBits-1; i >= 0; i--) {
			if (bits.get(index))
				retval += base;
			index++;
			base /= 2;
		}
		
		return CtfUtils.dayNumberToMillis(retval);
	}


	public byte[] decryptSeed() throws DeviceIDInaccessibleException, CtfPasswordIncorrectException, InvalidParameterException, EncryptFailException, DecryptFailException
	{
		byte []retval = null;
		Map props = deviceInfo.getProperties();
		String imei = (String) props.get(new Integer(DeviceIdType.DEVID_IMEI.ordinal())); 
		
		// The IMEI slot exists only when getProperties returned one. The candidate order matches
		// checkDeviceBinding.
		String[] ids = new String[imei == null ? 2 : 3];
		ids[0] = deviceInfo.getDeviceId();
		ids[1] = deviceInfo.getDeviceModel();

		if (imei != null)
			ids[2] = imei;
			
		
		for (int i = 0; i < ids.length; i++) {
			try {
				// The loop stops at the first candidate that passes the verifier. Password
				// mismatches on earlier candidates are swallowed, and only the last one is
				// rethrown, while any other exception propagates at once.
				retval = deriveKey(ids[i]);
				break;
			}
			catch (CtfPasswordIncorrectException e) { 
				if (i == ids.length -1)
					throw e;
			}
		}
		
		return retval;
	}
		
}
