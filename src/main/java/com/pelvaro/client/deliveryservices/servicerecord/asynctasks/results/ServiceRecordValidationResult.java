/*
 * Carries the outcome of validating a service record, meaning which server kind passed and why
 * validation ended, and flattens it into a Parcel as two enum ordinals so it can cross Android
 * component boundaries.
 */
package com.pelvaro.client.deliveryservices.servicerecord.asynctasks.results;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceRecordValidationResult implements Parcelable
{
	public enum ValidatedServer
	{
		ValidatedDefaultGateway, ValidatedStore, ValidatedNeither
	};

	public enum ValidationResult
	{
		ValidationSucceeded, ValidationFailedUntrustedCert, ValidationFailedNotHttps, ValidationFailedIoException, ValidationFailedOther, ValidationFailedNoDiscoveryDocument
	};

	/**
	 * A newly built result reports no validated server and a generic failure until a task
	 * overwrites these fields.
	 */
	public ValidatedServer validatedServer = ValidatedServer.ValidatedNeither;
	public ValidationResult validationResult = ValidationResult.ValidationFailedOther;

	public ServiceRecordValidationResult()
	{
	}

	/**
	 * Reads the two ints in the same order that writeToParcel writes them and indexes values() by
	 * ordinal, so reordering or removing enum constants changes what an already written parcel
	 * decodes to.
	 */
	private ServiceRecordValidationResult(Parcel inParcel)
	{
		validatedServer = ValidatedServer.values()[inParcel.readInt()];
		validationResult = ValidationResult.values()[inParcel.readInt()];
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(validatedServer.ordinal());
		dest.writeInt(validationResult.ordinal());
	}

	public static final Parcelable.Creator<ServiceRecordValidationResult> CREATOR = new Parcelable.Creator<ServiceRecordValidationResult>()
	{
		public ServiceRecordValidationResult createFromParcel(Parcel in)
		{
			return new ServiceRecordValidationResult(in);
		}

		public ServiceRecordValidationResult[] newArray(int size)
		{
			return new ServiceRecordValidationResult[size];
		}
	};
}
