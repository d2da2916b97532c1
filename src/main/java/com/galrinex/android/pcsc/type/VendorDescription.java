/*
 * Describes a reader's vendor by model name, manufacturer and unique ID, passed between processes
 * as a Parcelable. The three strings are written and read in the same order (model, manufacturer,
 * ID). equals and hashCode use the same three fields, so equal objects hash alike.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class VendorDescription implements Parcelable
{
	public String													modelName;
	public String													manufacturer;
	public String													uniqueID;

	public static final Parcelable.Creator<VendorDescription>	CREATOR	= new Parcelable.Creator<VendorDescription>()
																			{
																				@Override
																				public VendorDescription createFromParcel(final Parcel source)
																				{
																					VendorDescription.class.getClassLoader();
																					return new VendorDescription(source);
																				}

																				@Override
																				public VendorDescription[] newArray(final int size)
																				{
																					VendorDescription.class.getClassLoader();
																					return new VendorDescription[size];
																				}
																			};

	public VendorDescription()
	{}

	/**
	 * Any argument may be null; equals, hashCode and the parcel methods all accept null fields.
	 */
	public VendorDescription(final String modelName, final String manufacturer, final String uniqueID)
	{
		this.modelName = modelName;
		this.manufacturer = manufacturer;
		this.uniqueID = uniqueID;
	}

	public VendorDescription(Parcel in)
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
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof VendorDescription)) return false;
		VendorDescription other = (VendorDescription) obj;
		// Fields are compared in manufacturer, model, ID order, and null matches only null.
		if (manufacturer == null)
		{
			if (other.manufacturer != null) return false;
		}
		else if (!manufacturer.equals(other.manufacturer)) return false;
		if (modelName == null)
		{
			if (other.modelName != null) return false;
		}
		else if (!modelName.equals(other.modelName)) return false;
		if (uniqueID == null)
		{
			if (other.uniqueID != null) return false;
		}
		else if (!uniqueID.equals(other.uniqueID)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Null fields add 0; for example, with all three null the result is 31*(31*(31*1+0)+0)+0 =
		// 29791.
		result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
		result = prime * result + ((modelName == null) ? 0 : modelName.hashCode());
		result = prime * result + ((uniqueID == null) ? 0 : uniqueID.hashCode());
		return result;
	}

	public void readFromParcel(final Parcel in)
	{
		// The order must stay model, manufacturer, ID to match writeToParcel, because strings are
		// read back by position.
		modelName = in.readString();
		manufacturer = in.readString();
		uniqueID = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int arg1)
	{
		out.writeString(modelName);
		out.writeString(manufacturer);
		out.writeString(uniqueID);
	}
}
