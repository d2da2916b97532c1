/*
 * Boxes a single int so it can pass through Binder as a Parcelable and be filled in by the
 * receiver; it is written and read as one int.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class LPDWORD implements Parcelable
{
	public int											dwValue;

	public static final Parcelable.Creator<LPDWORD>	CREATOR	= new Parcelable.Creator<LPDWORD>()
																{
																	@Override
																	public LPDWORD createFromParcel(final Parcel source)
																	{
																		return new LPDWORD(source);
																	}

																	@Override
																	public LPDWORD[] newArray(final int size)
																	{
																		return new LPDWORD[size];
																	}
																};

	public LPDWORD()
	{
		dwValue = 0;
	}

	public LPDWORD(final int dwVal)
	{
		dwValue = dwVal;
	}

	public LPDWORD(final Parcel in)
	{
		readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Reads exactly one int, matching writeToParcel, so it can refill an existing instance in
	 * place.
	 */
	public void readFromParcel(final Parcel in)
	{
		dwValue = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(dwValue);
	}
}
