/*
 * Mirrors a reader-state record (reader name, optional user data, current and event state words,
 * and ATR bytes) as a Parcelable. writeToParcel and readFromParcel share one layout: name, a 0/1
 * presence flag, the user data when present, both state ints, then the ATR length and bytes. toLog
 * writes a one-line summary.
 */
package com.galrinex.android.pcsc.type;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SCARD_READERSTATE implements Parcelable
{
	private static final String										SIG		= "SCARD_READERSTATE ";
	private static final String										TAG		= "galriNex";

	public String														szReader;
	public Parcelable													pvUserData;
	public int														dwCurrentState;
	public int														dwEventState;
	public byte[]														rgbAtr;

	public static final Parcelable.Creator<SCARD_READERSTATE>	CREATOR	= new Parcelable.Creator<SCARD_READERSTATE>()
																			{
																				@Override
																				public SCARD_READERSTATE createFromParcel(final Parcel source)
																				{
																					return new SCARD_READERSTATE(source);
																				}

																				@Override
																				public SCARD_READERSTATE[] newArray(final int size)
																				{
																					return new SCARD_READERSTATE[size];
																				}
																			};


	/**
	 * The defaults use an empty name and an empty ATR rather than null, so toLog and writeToParcel
	 * can read their lengths.
	 */
	public SCARD_READERSTATE()
	{
		szReader = "";
		pvUserData = null;
		dwCurrentState = 0;
		dwEventState = 0;
		rgbAtr = new byte[0];
	}

	public SCARD_READERSTATE(final Parcel in)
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
		szReader = in.readString();
		len = in.readInt();
		// The presence flag decides whether a parcelable follows; a zero flag reads nothing, so
		// the later fields stay aligned.
		pvUserData = (len == 0) ? null : in.readParcelable(getClass().getClassLoader(), getClass());
		if (null == pvUserData && len != 0) Log.w(TAG, SIG + "pvUserData could not be successfully reconstructred.  It will be NULL !!!");
		dwCurrentState = in.readInt();
		dwEventState = in.readInt();
		final int cbAtr = in.readInt();
		// Rejects a negative ATR length, or one beyond the unread bytes, before allocating.
		if (cbAtr < 0 || cbAtr > in.dataAvail())
			throw new BadParcelableException("ATR length out of range: " + cbAtr);
		rgbAtr = new byte[cbAtr];
		in.readByteArray(rgbAtr);
	}

	public void toLog()
	{
		String dbg = String.format("szReader = %s dwCurrentState[0x%08x] dwEventState[0x%08x] ATR",
			szReader.length() > 0 ? szReader : "(empty)",
			dwCurrentState, dwEventState);
		// Only the first ATR byte is printed; for example, a 20-byte ATR starting with 3b logs "
		// (20 bytes) [3b]...".
		dbg += rgbAtr.length > 0 ? String.format(" (%d bytes) [%02x]...", rgbAtr.length, rgbAtr[0]) : ": (empty)";
		Log.i(TAG, dbg);
	}

	@Override
	public void writeToParcel(Parcel out, int arg1)
	{
		out.writeString(szReader);
		boolean inst = (null != pvUserData);
		out.writeInt(inst ? 1 : 0);
		if (inst) out.writeParcelable(pvUserData, 0);
		out.writeInt(dwCurrentState);
		out.writeInt(dwEventState);
		out.writeInt(rgbAtr.length);
		out.writeByteArray(rgbAtr);
	}
}
