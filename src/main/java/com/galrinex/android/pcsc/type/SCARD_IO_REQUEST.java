/*
 * Holds a protocol identifier and optional protocol control data for Parcelable transfer. The data
 * is written as a length followed by the bytes, and a length of -1 marks a null array.
 */
package com.galrinex.android.pcsc.type;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class SCARD_IO_REQUEST implements Parcelable
{
	public int											dwProtocol;
	public byte[]										pciData;

	public static final Parcelable.Creator<SCARD_IO_REQUEST>	CREATOR	= new Parcelable.Creator<SCARD_IO_REQUEST>()
																			{
																				@Override
																				public SCARD_IO_REQUEST createFromParcel(final Parcel source)
																				{
																					return new SCARD_IO_REQUEST(source);
																				}

																				@Override
																				public SCARD_IO_REQUEST[] newArray(final int size)
																				{
																					return new SCARD_IO_REQUEST[size];
																				}
																			};

	public SCARD_IO_REQUEST()
	{
		dwProtocol = 0;
		pciData = null;
	}

	/**
	 * Stores the given array itself, not a copy.
	 */
	public SCARD_IO_REQUEST(final int protocol, final byte[] data)
	{
		dwProtocol = protocol;
		pciData = data;
	}
	
	public SCARD_IO_REQUEST(final Parcel in)
	{
		readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public void readFromParcel(final Parcel in)
	{
		int len;
		// Cleared first, so a negative length leaves the array null rather than keeping an earlier
		// value.
		pciData = null;
		dwProtocol = in.readInt();
		len = in.readInt();
		if (len >= 0)
		{
			// Bounds the length by the unread bytes before allocating; a zero length gives an
			// empty array, not null.
			if (len > in.dataAvail())
				throw new BadParcelableException("pciData length out of range: " + len);
			pciData = new byte[len];
			in.readByteArray(pciData);
		}
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeInt(dwProtocol);
		if (null == pciData)
			dest.writeInt(-1);
		else
		{
			dest.writeInt(pciData.length);
			dest.writeByteArray(pciData);
		}
	}
}
