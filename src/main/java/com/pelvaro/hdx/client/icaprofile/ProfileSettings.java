/*
 * Derives session settings from a Profile. It keeps the client name in step with the DeviceId
 * singleton and joins a command line from numbered pieces. It also decides whether the window is
 * full screen and records a transaction id in static state. getTransactionId returns whatever the
 * last captureTransactionId call stored.
 */
package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.DeviceId;

public abstract class ProfileSettings {
	/**
	 * Shared by all callers; null until captureTransactionId runs.
	 */
	private static String transactionId;

	public static String clientName(final Profile profile) {
		String result = profile.getProperty("ClientName");
		// A missing or empty ClientName falls back to the stored device id, while a non-empty name
		// replaces that stored id.
		if (result == null || (result.isEmpty())) {
			result = DeviceId.getInstance().getValue();
		}
		else {
			DeviceId.getInstance().setValue(result);
		}
		return result;
	}

	public static String longCommandLine(final Profile profile) {
		String result = profile.getProperty("LongCommandLine");
		if (result != null) {
			// Append numbered continuations LongCommandLine000, LongCommandLine001, ...
			for (int i = 0; true; i++) {
				String is = Integer.toString(i);
				// The index is left-padded to three digits: for i = 7, is is "7", the prefix is
				// "00", and the key is "LongCommandLine007". The first missing index ends the
				// loop.
				String item = profile.getProperty("LongCommandLine" + "000".substring(is.length()) + is);
				if (item == null)
					break;
				result += item;
			}
		} else {
			result = profile.getProperty("param");
		}
		return result;
	}

	public static String getTransactionId() {
		return transactionId;
	}

    public static boolean isFullScreenResolution(final Profile profile) {
        if (Profile.ProfileValues.getBoolean2(profile, "TWIMode", false)) {
            return false;
        }
        // DesiredWinType 7 counts as full screen whatever the resolution.
        if (Profile.ProfileValues.getInt(profile, "DesiredWinType", 10, -1) == 7) {
            return true;
        }
        // Resolution falls back from DesiredH/VRes to the system and global
        // Thinwire3.0 keys and finally to width/height.
        final long width = Profile.ProfileValues.getLong2(profile, "width", 10, -1);
        final long hres = Profile.ProfileValues.getLong2(profile, "DesiredHRes", 10, Profile.ProfileValues.getLong2(profile, Profile.ProfileValues.key("system", "Thinwire3.0", "DesiredHRes"), 10, Profile.ProfileValues.getLong2(profile, Profile.ProfileValues.key("global", "Thinwire3.0", "DesiredHRes"), 10, width)));
        final long height = Profile.ProfileValues.getLong2(profile, "height", 10, -1);
        final long vres = Profile.ProfileValues.getLong2(profile, "DesiredVRes", 10, Profile.ProfileValues.getLong2(profile, Profile.ProfileValues.key("system", "Thinwire3.0", "DesiredVRes"), 10, Profile.ProfileValues.getLong2(profile, Profile.ProfileValues.key("global", "Thinwire3.0", "DesiredVRes"), 10, height)));
        // Both resolved values must equal 4294967295, so the -1 that missing keys produce gives
        // false.
        return (hres == 4294967295l) && (vres == 4294967295l);
    }


	  public static void captureTransactionId(final Profile profile) {
	    	transactionId = profile.getProperty("Citrix-TransactionId");
	    }
}
