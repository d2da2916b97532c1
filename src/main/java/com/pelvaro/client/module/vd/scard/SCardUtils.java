/*
 * Converts strings to and from two-bytes-per-character, low-byte-first arrays ended by a zero
 * pair, plus a multi-string form in which every string ends with a zero pair and the list with one
 * more, and formats bytes as hex. The writers fill arrays sized exactly by the matching size
 * methods, so each writer and its size method must stay in step.
 */
package com.pelvaro.client.module.vd.scard;

import java.util.Vector;

public class SCardUtils
{
	static public byte[] StringToByteArray(String str)
	{
		// Example: "A" gives 41 00 00 00, a four-byte array (1 * 2 + 2).
		byte[] result = new byte[StringToByteArraySize(str)];
		int arrayOffset = 0;

		for (int i = 0; i < str.length(); i++)
		{
			short uchar = (short)str.charAt(i);
			result[arrayOffset++] = (byte)uchar;
			result[arrayOffset++] = (byte)(uchar >>> 8);
		}

		// Add the 2 byte zero terminator.
		result[arrayOffset++] = 0;
		result[arrayOffset++] = 0;

		return result;
	}

	static public int StringToByteArraySize(String str)
	{
		return str.length() * 2 + 2;  // The extra 2 bytes are for the two 0 terminator bytes.
	}

	static public String ByteArrayToString(byte[] byteArray)
	{
		StringBuilder result = new StringBuilder(byteArray.length / 2);
		
		for (int i = 0; i < (byteArray.length / 2); i++)
		{
			int byteArrayOffset = i * 2;
			// The low byte is masked with 0xFF to stop sign extension; the loop rounds the length
			// down, so an odd trailing byte is ignored and parsing stops at the first zero pair.
			short uchar = (short)((byteArray[byteArrayOffset] & 0xFF) | (byteArray[byteArrayOffset + 1] << 8));
			if (uchar == 0)
			{
				break;
			}
			result.append((char)uchar);
		}

		return result.toString();
	}

	static public byte[] MultiStringToByteArray(String[] arr)
	{
		// Example: {"ab"} gives 61 00 62 00 00 00 00 00, size 2 * 2 + 2 + 2 = 8.
		byte[] result = new byte[MultiStringToByteArraySize(arr)];
		int arrayOffset = 0;

		// Convert every string in arr to a byte array.
		for (int i = 0; i < arr.length; i++)
		{
			String str = arr[i];
			for (int j = 0; j < str.length(); j++)
			{
				short uchar = (short)str.charAt(j);
				result[arrayOffset++] = (byte)uchar;
				result[arrayOffset++] = (byte)(uchar >>> 8);
			}
			// Add the 2 byte zero terminator for every extracted string.
			result[arrayOffset++] = 0;
			result[arrayOffset++] = 0;
		}
		// Add the 2 byte zero terminator for arr itself.
		result[arrayOffset++] = 0;
		result[arrayOffset++] = 0;

		return result;
	}

	static public int MultiStringToByteArraySize(String[] arr)
	{
		int result = 0;
		for (int i = 0; i < arr.length; i++)
		{
			String str = arr[i];
			result = result + str.length() * 2 + 2; // The extra 2 bytes are for the string 0 terminator.
		}
		result += 2; // The extra 2 bytes are for the multi string 0 terminator.
		return result;
	}

	static public String[] ByteArrayToMultiString(byte[] byteArray)
	{
		String[] result = null;
		Vector<String> tempVector = new Vector<String>();

		StringBuilder tempStr = new StringBuilder(byteArray.length / 2);

		// A zero pair with no characters pending ends the parse, so an empty string inside the
		// list stops reading at that point.
		for (int i = 0; i < (byteArray.length / 2); i++)
		{
			int byteArrayOffset = i * 2;
			short uchar = (short)((byteArray[byteArrayOffset] & 0xFF) | (byteArray[byteArrayOffset + 1] << 8));
			if (uchar != 0)
			{
				tempStr.append((char)uchar);
			}
			else if (tempStr.length() > 0)
			{
				tempVector.add(tempStr.toString());
				tempStr.delete(0, tempStr.length());
			}
			else
			{
				break;
			}
		}

		result = new String[tempVector.size()];
		for (int i = 0; i < tempVector.size(); i++)
		{
			result[i] = tempVector.elementAt(i);
		}

		return result;
	}

	static public String ByteArrayToHexString(byte[] byteArray)
	{
		StringBuilder result = new StringBuilder(byteArray.length * 2);

		for (int i = 0; i < byteArray.length; i++)
		{
			// For a negative byte, %02X prints the unsigned value, so (byte)0xA1 becomes "A1".
			result.append(String.format("%02X",byteArray[i]));
		}

		return result.toString();
	}
}
