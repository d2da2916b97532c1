/*
 * Wraps a byte array and an int field so they can cross Binder as a Parcelable. The length, the
 * bytes and the int are written in that order and read back in the same order. toString gives a
 * hex dump for logging.
 */
package com.galrinex.android.pcsc.type;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BYTE_ARRAY implements Parcelable
{
	public byte[]				bytes;

	public int					autoAllocatedMem	= 0;

	public static final Creator<BYTE_ARRAY>	CREATOR				= new Creator<BYTE_ARRAY>()
															{
																@Override
																public BYTE_ARRAY createFromParcel(final Parcel source)
																{
																	return new BYTE_ARRAY(source);
																}

																@Override
																public BYTE_ARRAY[] newArray(final int size)
																{
																	return new BYTE_ARRAY[size];
																}
															};

	public BYTE_ARRAY()
	{
		bytes = new byte[0];
	}

	public BYTE_ARRAY(final int cBytes)
	{
		bytes = new byte[cBytes];
		Arrays.fill(bytes, (byte) 0);
	}

	/**
	 * Keeps the caller's array itself rather than a copy, so later changes through either
	 * reference are shared.
	 */
	public BYTE_ARRAY(final byte[] rgbBytes)
	{
		bytes = rgbBytes;
	}

	public BYTE_ARRAY(final Parcel in)
	{
		readFromParcel(in);
	}

	public int describeContents()
	{
		return 0;
	}

	public void readFromParcel(final Parcel in)
	{
		int len = in.readInt();
		// Rejects a negative length, or one larger than the unread parcel bytes, before
		// allocating, so a bad length cannot cause a huge allocation.
		if (len < 0 || len > in.dataAvail())
			throw new BadParcelableException("byte array length out of range: " + len);
		bytes = new byte[len];
		in.readByteArray(bytes);
		autoAllocatedMem = in.readInt();
	}

	public String toString()
	{
		String debug = "empty";
		String size = "";
		if (bytes.length > 0)
		{
			int i;
			size = String.format("%d ", bytes.length);
			// At most 33 bytes are dumped; for example, a 40-byte array shows 33 bracketed bytes
			// and then "...".
			int cDump = (bytes.length > 33) ? 33 : bytes.length;
			debug = "";
			for (i = 0; i < cDump; ++i)
				debug += String.format("[%02x]", bytes[i]);
			if (bytes.length > 33) debug += "...";
		}
		String address = String.format("0x%08x", autoAllocatedMem);
		return getClass().getName() + "[" + size + "bytes: " + debug + ", auto-allocated address = " + address + "]";
	}

	public void writeToParcel(final Parcel out, final int flag)
	{
		out.writeInt(bytes.length);
		out.writeByteArray(bytes);
		out.writeInt(autoAllocatedMem);
	}
}
