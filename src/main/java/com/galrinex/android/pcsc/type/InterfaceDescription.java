/*
 * Describes a reader interface by three names and two flags and passes it between processes as a
 * Parcelable. writeToParcel and readFromParcel use the same field order (friendly, interface and
 * reader names, then wireless, then embedded) and must stay in step. equals and hashCode use the
 * same five fields, so equal objects hash alike.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class InterfaceDescription implements Parcelable
{
	public String											friendlyName;
	public String											interfaceName;
	public boolean											isEmbedded;
	public String											readerName;
	public boolean											isWireless;

	public static final Parcelable.Creator<InterfaceDescription>	CREATOR	= new Parcelable.Creator<InterfaceDescription>()
																			{
																				@Override
																				public InterfaceDescription createFromParcel(final Parcel source)
																				{
																					InterfaceDescription.class.getClassLoader();
																					return new InterfaceDescription(source);
																				}

																				@Override
																				public InterfaceDescription[] newArray(final int size)
																				{
																					InterfaceDescription.class.getClassLoader();
																					return new InterfaceDescription[size];
																				}
																			};

	public InterfaceDescription()
	{}

	/**
	 * The parameter order differs from the field order: readerName comes before the two flags, and
	 * isWireless comes before isEmbedded.
	 */
	public InterfaceDescription(final String friendlyName, final String interfaceName, final String readerName, final boolean isWireless, final boolean isEmbedded)
	{
		this.friendlyName = friendlyName;
		this.interfaceName = interfaceName;
		this.readerName = readerName;
		this.isWireless = isWireless;
		this.isEmbedded = isEmbedded;
	}

	public InterfaceDescription(Parcel in)
	{
		readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (!(obj instanceof InterfaceDescription)) { return false; }
		InterfaceDescription other = (InterfaceDescription) obj;
		// Each string field is compared so that null is equal only to null.
		if (friendlyName == null)
		{
			if (other.friendlyName != null) { return false; }
		}
		else if (!friendlyName.equals(other.friendlyName)) { return false; }
		if (interfaceName == null)
		{
			if (other.interfaceName != null) { return false; }
		}
		else if (!interfaceName.equals(other.interfaceName)) { return false; }
		if (readerName == null)
		{
			if (other.readerName != null) { return false; }
		}
		else if (!readerName.equals(other.readerName)) { return false; }
		if (this.isEmbedded != other.isEmbedded) return false;
		return this.isWireless == other.isWireless;
	}

	@Override
	public int hashCode()
	{
		// Combines the fields with the usual multiply-by-31 scheme, in the same order that equals
		// checks them.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((friendlyName == null) ? 0 : friendlyName.hashCode());
		result = prime * result + ((interfaceName == null) ? 0 : interfaceName.hashCode());
		result = prime * result + ((readerName == null) ? 0 : readerName.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (isEmbedded ? 1231 : 1237);
		result = prime * result + (isWireless ? 1231 : 1237);
		return result;
	}

	public void readFromParcel(final Parcel in)
	{
		friendlyName = in.readString();
		interfaceName = in.readString();
		readerName = in.readString();
		// Booleans travel as ints, and any non-zero value reads back as true.
		isWireless = (0 != in.readInt());
		isEmbedded = (0 != in.readInt());
	}

	@Override
	public String toString()
	{
		// Example: friendly name "Reader A" with reader name "usb0" prints "Reader A (usb0)"; with
		// no reader name, only the friendly name is returned, and that may itself be null.
		if (null != readerName)
			return String.format("%s (%s)", friendlyName, readerName);
		else
			return friendlyName;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1)
	{
		out.writeString(friendlyName);
		out.writeString(interfaceName);
		out.writeString(readerName);
		out.writeInt(isWireless ? 1 : 0);
		out.writeInt(isEmbedded ? 1 : 0);
	}
}
