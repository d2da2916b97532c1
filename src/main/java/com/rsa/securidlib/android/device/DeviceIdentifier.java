/*
 * Supplies device identity to the token library: a fixed model string, platform and version
 * strings, a device ID created once and kept in DeviceIdStore, and the IMEI and Wi-Fi MAC read
 * from Android system services. Looked-up values sit in static fields, so every instance in the
 * process shares them, and a lookup is repeated only while its value is still null. The first IMEI
 * and MAC seen are also written to the store. getProperties later compares the current MAC with
 * the stored one and reports null instead of the MAC when they differ.
 */
package com.rsa.securidlib.android.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.android.deviceid.CachedIdType;
import com.rsa.securidlib.android.deviceid.DeviceIdStore;
import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.HashMap;

public class DeviceIdentifier implements DeviceInfo
{
	private Context context;
	/**
	 * These static caches are shared by all instances. Null means the value has not been read yet
	 * or was unavailable, so the next call tries again.
	 */
	private static String imei = null;
	private static String deviceId = null;
	private static String macAddress = null;
	private DeviceIdStore store = null;
	
	@Override
	public String getDeviceModel()
	{
		return "a01c4380-fc01-4df0-b113-7fb98ec74694";
	}

	@Override
	public String getDeviceId() throws DeviceIDInaccessibleException
	{
		if (deviceId != null)
			return deviceId;
		
		// A previously persisted ID takes precedence, so the ID stays the same across process
		// restarts.
		String stored = store.getDeviceId();
		if (stored != null && !stored.equals("")) {
			deviceId = stored;
		}
		else {
			// CryptoManager.reset is given the 12-byte buffer, which toHex then turns into a
			// 24-character ID. The ID is persisted so that later runs reuse it instead of
			// generating a new one.
			byte[] buf = new byte[12];
			try {
				CryptoManager.getInstance().reset(buf);
				deviceId = toHex(buf);
				store.setDeviceId(deviceId);
			}
			catch (InvalidParameterException e1) {
				// Both crypto failures surface as the same DeviceIDInaccessibleException.
				throw new DeviceIDInaccessibleException();
			} catch (EncryptFailException e) {
				throw new DeviceIDInaccessibleException();
			}
		}
		
		return deviceId;
	}
	
	private String toHex(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer(bytes.length*2);
		
		for (int i = 0; i < bytes.length; i++) {
			int val = bytes[i] & 0xFF;
			// Pads values below 16 to two digits. For example, 0x0A gives "0a" here and "0A" after
			// the upper-casing at the end.
			if (val < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(val));
		}
		
		return sb.toString().toUpperCase();
	}
	
	@Override
	public String getOsVersion()
	{
		return "1.2";
	}

	@Override
	public String getPlatform()
	{
		return "Android";
	}

	public DeviceIdentifier(Context ctx)
	{
		context = ctx;
		store = DeviceIdStore.getInstance(ctx);
	}
	
	public String getImei()
	{
		if (imei == null && context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				try {
					// TelephonyManager.getDeviceId can throw SecurityException when the app lacks
					// the phone-state permission. The catch below swallows it, so getImei returns
					// null in that case.
					imei = tm.getDeviceId();
					if (imei != null) {
						String temp = store.getCachedId(CachedIdType.IMEI);
						String alt = store.getCachedId(CachedIdType.AltIMEI);
						// The first IMEI seen goes into the IMEI slot. A different later IMEI is
						// stored as AltIMEI only while that slot is empty, so at most two distinct
						// IMEIs are recorded.
						if (temp == null || temp.equals(""))
							store.setCachedId(CachedIdType.IMEI, imei);
						else if (temp.compareTo(imei) != 0 && (alt == null || alt.equals("")))
							store.setCachedId(CachedIdType.AltIMEI, imei);
					}
				} catch (RuntimeException e) {
				}
			}
		}
		return imei;
	}
	
	public String getMacAddress2()
	{
		if (macAddress == null && context != null) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				macAddress = wifi.getConnectionInfo().getMacAddress();
				if (macAddress != null) {
					String temp = store.getCachedId(CachedIdType.MAC);
					// The MAC is recorded only once, and later readings never overwrite it.
					if (temp == null || temp.equals(""))
						store.setCachedId(CachedIdType.MAC, macAddress);
				}
			}
		}
		return macAddress;
	}

	@SuppressWarnings("unchecked")
	@Override
	public HashMap getProperties()
	{
		HashMap map = new HashMap();
		
		String temp = getImei();
		// Keys are DeviceIdType ordinals boxed as Integer, and the value may be null. CtfToken
		// reads the IMEI back with the same key.
		map.put(new Integer(DeviceIdType.DEVID_IMEI.ordinal()), temp);
		
		temp = getMacAddress2();
		String storedMac = store.getCachedId(CachedIdType.MAC);
		// When both the current and the stored MAC are non-empty and differ, the MAC is withheld.
		// For example, a stored "AA:…" and a current "BB:…" produce a null MAC entry.
		if (temp != null && storedMac != null && !temp.equals("") && !storedMac.equals("") &&
			!temp.equals(storedMac))
			temp = null;

		map.put(new Integer(DeviceIdType.DEVID_MAC.ordinal()), temp);
		return map;
	}

}
