/*
 * Identifies a USB smart card reader from its vendor and product IDs and from the manufacturer,
 * product and serial strings it reads from the device once, at construction. The getters prefer
 * those strings and fall back to fixed tables keyed on the IDs. A separate check flags vendors
 * whose readers are treated as mishandling PPS.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.galrinex.android.pcsc.type.ReaderID;

import java.io.UnsupportedEncodingException;

public class UsbReaderID implements ReaderID
{
	/**
	 * USB interface class code for smart card devices; the reader watcher's validateReader matches
	 * interfaces against it.
	 */
	public static final int USB_SMART_CARD_INTERFACE_CLASS = 0x0b;
	public static final int USB_SMART_CARD_INTERFACE_PROTOCOL = 0x00;	// Select the default (not needed ?)

	private int vendorID;
	private int productID;
	private String mManufacturer;
	private String mProduct;
	private String mSerialNumber;

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	private static final String TAG = "galriNex";
	@SuppressWarnings("unused")
	private static final String ObjName = "UsbReaderID::";

	// These are taken from the USB library.
	// No sense bringing in a header file just to get two defines ...
	private static final int LIBUSB_DT_STRING = 3;
	private static final int STD_USB_REQUEST_GET_DESCRIPTOR = 6;

	private static int USB_LANG_ENGLISH = 0x0409;

	/**
	 * Writes two uppercase hex digits for each of the first len bytes, and masking with 0xFF keeps
	 * negative bytes from indexing below zero: byte 0xA7 gives v 167, so the digits are 'A'
	 * (167>>>4 = 10) and '7'.
	 */
	public static String bytesToHex(byte[] bytes, int len)
	{
		char[] hexChars = new char[len * 2];
		for ( int j = 0; j < len; j++ )
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public UsbReaderID(UsbDevice reader, UsbDeviceConnection readerConnection)
	{
		vendorID = reader.getVendorId();
		productID = reader.getProductId();

		// Now get the string descriptors.
		byte[] descriptor = readerConnection.getRawDescriptors();

		// The fields start empty and stay empty when their request fails, which sends
		// manufacturer() and product() to the ID tables.
		mManufacturer = "";
		mProduct = "";
		mSerialNumber = "";
		try
		{
			byte[] data = new byte[255];
			// Offsets 14, 15 and 16 of the standard USB device descriptor, which getRawDescriptors
			// returns first, hold the string indexes of manufacturer, product and serial number.
			final byte manufacturerIdx = descriptor[14];
			final byte productIdx = descriptor[15];
			final byte serialIdx = descriptor[16];
			// GET_DESCRIPTOR puts the descriptor type in the high byte of wValue and the index in
			// the low byte, so index 2 gives 0x0302, while wIndex carries the language ID; status
			// is the byte count read, negative on failure.
			int status = readerConnection.controlTransfer(
					UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN,
					STD_USB_REQUEST_GET_DESCRIPTOR,
					(LIBUSB_DT_STRING << 8) | manufacturerIdx,
					USB_LANG_ENGLISH,
					data,
					data.length,
					0);
			// A string descriptor begins with a length byte and a type byte, so the UTF-16LE text
			// starts at offset 2 and is status-2 bytes long.
			if (status >= 0) mManufacturer = new String(data, 2, status-2, "UTF-16LE");

			status = readerConnection.controlTransfer(
					UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN,
					STD_USB_REQUEST_GET_DESCRIPTOR,
					(LIBUSB_DT_STRING << 8) | productIdx,
					USB_LANG_ENGLISH,
					data,
					data.length,
					0);
			if (status >= 0) mProduct = new String(data, 2, status-2, "UTF-16LE");

			status = readerConnection.controlTransfer(
					UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN,
					STD_USB_REQUEST_GET_DESCRIPTOR,
					(LIBUSB_DT_STRING << 8) | serialIdx,
					USB_LANG_ENGLISH,
					data,
					data.length,
					0);
			String str = "";
			if (status >= 0)
			{
				str = new String(data, 2, status-2, "UTF-16LE");
				// Unless the whole string is a single letter, digit or space, other characters are
				// dropped, and if nothing is left the serial becomes the hex of the whole reply,
				// header bytes included.
				if (!str.matches("[A-Za-z0-9 ]"))
				{
					str = str.replaceAll("[^A-Za-z0-9 ]", "");
					if (str.isEmpty()) str = bytesToHex(data, status);
				}
			}
			mSerialNumber = str;
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	private String manufacturerNameFromID()
	{
		//TODO: Add checks for other known vendors.
		String sName;
		switch ( this.vendorID )
		{
		case 2243:	// 0x08C3
			//TODO: Precise Biometrics chips differ from the others in key respects in their handling, e.g. PPS ...
			sName = "Precise Biometrics";
			break;
		case 1478:	// 0x05C6
		case 1254:	// 0x04E6
			sName = "Identive";
			break;
		case 1839:	// 0x072F
			sName = "ACS";
			break;
		case 2414:	// 0x096E
			sName = "Feitian";
			break;
		default:
			sName = "unknown";
			break;
		}
		return sName;
	}

	/**
	 * Switches on the vendor, then on the product within it, and an unknown product falls back to
	 * the vendor name: vendor 0x072F with product 0x90CC gives "ACS ACR38", any other product
	 * gives "ACS".
	 */
	private String productNameFromID()
	{
		//TODO: Add checks for other known vendors.
		String sName;
		switch ( this.vendorID )
		{
		case 2243:	// 0x08C3
			switch ( this.productID )
			{
			case 1798:	// 0x0706
				sName = "Tactivo mini for iOS";
				break;
			case 1799:	// 0x0707
				sName = "Tactivo mini for Android";
				break;
			case 1800:	// 0x0708
				sName = "Tactivo Mobile Eval Kit";
				break;
			default:
				sName = "Precise Biometrics";
				break;
			}
			break;
		case 1478:	// 0x05C6
			switch ( this.productID )
			{
			case 36940:	// 0x904C
				sName = "Identive Cloud 2910 R micro USB";
				break;
			default:
				sName = "Identive";
				break;
			}
			break;
		case 1254:	// 0x04E6
			switch ( this.productID )
			{
			case 21520:	// 0x5410
				sName = "Identive Cloud 2910 R Standard USB";
				break;
			default:
				sName = "Identive";
				break;
			}
			break;
		case 1839:	// 0x072F
			switch ( this.productID )
			{
			case 37068:	// 0x90CC
				sName = "ACS ACR38";
				break;
			default:
				sName = "ACS";
				break;
			}
			break;
		case 2414:	// 0x096E
			switch ( this.productID )
			{
			case 1561:	// 0x0619
				sName = "galriNex 301MP";
				break;
			case 1564:	// 0x061C
				sName = "galriNex 301MP";
				break;
			default:
				sName = "Feitian";
				break;
			}
			break;
		default:
			sName = "unknown";
			break;
		}
		return sName;
	}

	/**
	 * True only for vendor IDs 0x08C3 and 0x072F, and false for every other vendor.
	 */
	public boolean isKnownToMishandlePPS()
	{
		boolean bHandlingMayBreak = false;
		switch ( this.vendorID )
		{
		case 2243:	// 0x08C3
			//TODO: Precise Biometrics chips differ from the others in key respects in their handling, e.g. PPS ...
			bHandlingMayBreak = true;
			break;
		case 1478:	// 0x05C6
		case 1254:	// 0x04E6
			break;
		case 1839:	// 0x072F
			bHandlingMayBreak = true;
			break;
		default:
			break;
		}
		return bHandlingMayBreak;
	}

	@Override
	public String manufacturer()
	{
		String sName;
		// One vendor/product pair gets a fixed name ahead of the device's own string; otherwise a
		// non-empty descriptor string wins, then the vendor table.
		if ( this.vendorID == 2415 && (this.productID == 0x0619 || this.productID == 0x061c) )
		{
			// galriNex name of the month
			sName = "Biometric Associates, LP";
		}
		else if ( !mManufacturer.isEmpty() )
		{
			sName = mManufacturer;
		}
		else
		{
			sName = manufacturerNameFromID();
		}
		return sName;
	}

	@Override
	public String product()
	{
		String sName;

		if ( this.vendorID == 2415 && (this.productID == 0x0619 || this.productID == 0x061c) )
		{
			// galriNex name of the month
			sName = "galriNex 301MP";
		}
		else if ( !mProduct.isEmpty() )
		{
			sName = mProduct;
		}
		else
		{
			sName = productNameFromID();
		}
		return sName;
	}

	@Override
	public String serialNumber()
	{
		return mSerialNumber;
	}

}
