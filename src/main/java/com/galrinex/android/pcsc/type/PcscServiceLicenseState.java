/*
 * Carries a license check result across processes as a validity flag plus a failure message and
 * code; failure() turns an invalid state into a PcscServiceLicenseFailure.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class PcscServiceLicenseState implements Parcelable
{
	protected boolean														valid;
	protected String														failureMessage;
	protected int														failureCode;

	public static final Parcelable.Creator<PcscServiceLicenseState>	CREATOR	= new Parcelable.Creator<PcscServiceLicenseState>()
																					{
																						@Override
																						public PcscServiceLicenseState createFromParcel(final Parcel in)
																						{
																							return new PcscServiceLicenseState(
																									in);
																						}

																						@Override
																						public PcscServiceLicenseState[] newArray(final int size)
																						{
																							return new PcscServiceLicenseState[size];
																						}
																					};

	public PcscServiceLicenseState() { }

	public PcscServiceLicenseState(final boolean valid, final String failureMessage, final int failureCode)
	{
		this.valid = valid;
		this.failureMessage = failureMessage;
		this.failureCode = failureCode;
	}

	public PcscServiceLicenseState(final Parcel in)
	{
		readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public PcscServiceLicenseFailure failure()
	{
		// Returns null for a valid state, so callers check for null or call isValid() first.
		if (valid) return null;
		return new PcscServiceLicenseFailure(failureMessage, failureCode);
	}

	public boolean isValid()
	{
		return valid;
	}

	public void readFromParcel(final Parcel in)
	{
		failureMessage = in.readString();
		failureCode = in.readInt();
		// Validity is not written to the parcel but rebuilt from the code: 0 means valid and any
		// other code means invalid, whatever flag the sender held.
		valid = (0 == failureCode);
	}

	@Override
	public void writeToParcel(final Parcel out, final int arg1)
	{
		// The field order here must match readFromParcel: message first, then code.
		out.writeString(failureMessage);
		out.writeInt(failureCode);
	}
}
