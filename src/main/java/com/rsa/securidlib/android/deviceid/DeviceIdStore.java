/*
 * Persists device identifiers in the private SharedPreferences file "DataKeySetting": one device
 * ID string, three cached IDs selected by CachedIdType, and one boolean blob flag per type.
 * getInstance creates one shared instance on its first call and keeps the Context given then;
 * later Context arguments are ignored. Each setter writes its key and calls commit(), which writes
 * synchronously, so a getter called afterwards sees the new value.
 */
package com.rsa.securidlib.android.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceIdStore
{
	private Context context;
	/**
	 * Shared process-wide and never replaced once created; it holds the first Context passed to
	 * getInstance.
	 */
	private static DeviceIdStore instance = null;

	public static DeviceIdStore getInstance(Context context)
	{
		if (instance == null)
			instance = new DeviceIdStore(context);
		return instance;
	}

	public String getDeviceId()
	{
		SharedPreferences mSetting = this.context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		return mSetting.getString("AppSetting_DevIDValue", "");
	}

	public String getCachedId(CachedIdType type)
	{
		String result = "";
		SharedPreferences mSetting = this.context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		// A null type, or any type other than the three listed, returns the "" default; so does a
		// key that was never written.
		if (type == null)
			result = "";
		else if (type == CachedIdType.IMEI)
			result = mSetting.getString("AppSetting_CachedIMEI", "");
		else if (type == CachedIdType.MAC)
			result = mSetting.getString("AppSetting_CachedMAC", "");
		else if (type == CachedIdType.AltIMEI)
			result = mSetting.getString("AppSetting_CachedAltIMEI", "");
		return result;
	}

	public void setCachedId(CachedIdType type, String value)
	{
		// Null is stored as "", so a later getCachedId cannot tell a cleared value from one that
		// was never set.
		if (value == null)
			value = "";
		// A null type returns before an editor is opened, so nothing is written.
		if (type == null)
			return;

		SharedPreferences mSetting = this.context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSetting.edit();
		if (type == CachedIdType.IMEI)
			editor.putString("AppSetting_CachedIMEI", value);
		else if (type == CachedIdType.MAC)
			editor.putString("AppSetting_CachedMAC", value);
		else if (type == CachedIdType.AltIMEI)
			editor.putString("AppSetting_CachedAltIMEI", value);
		// Runs even when no branch matched, in which case the file is left unchanged; the boolean
		// result of commit is not checked.
		editor.commit();
	}

	/**
	 * Flags use keys separate from the cached values, so setting a flag leaves the cached ID
	 * untouched.
	 */
	public void setBlobFlag(CachedIdType type, boolean b)
	{
		if (type == null)
			return;

		SharedPreferences mSetting = this.context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSetting.edit();
		if (type == CachedIdType.IMEI)
			editor.putBoolean("AppSetting_IMEI_Blob", b);
		else if (type == CachedIdType.MAC)
			editor.putBoolean("AppSetting_MAC_Blob", b);
		else if (type == CachedIdType.AltIMEI)
			editor.putBoolean("AppSetting_AltIMEI_Blob", b);
		editor.commit();
	}

	/**
	 * Null is saved as "", the same default that getDeviceId returns for a missing key.
	 */
	public void setDeviceId(String value)
	{
		if (value == null)
			value = "";
		SharedPreferences mSetting = this.context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSetting.edit();
		editor.putString("AppSetting_DevIDValue", value);
		editor.commit();
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private DeviceIdStore(Context context)
	{
		this.context = context;
	}
}
