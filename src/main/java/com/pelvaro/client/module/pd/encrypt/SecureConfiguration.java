/*
 * Chooses which encryption protocol driver class a session loads, based on profile settings. It
 * first rebuilds and decodes the numbered VdaAuthInfo properties and sets a static flag when they
 * mark SecureIca20. That flag overrides everything else. Otherwise it resolves a numeric
 * encryption level from several profile keys and normalizes it to 0, 1, 2 or 5. Levels 0 and 1
 * select the basic driver and higher levels select the SecureICA driver. It also supplies crypto
 * options, falling back to XOR options when the DHRC5 ones cannot be created.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.module.pd.encrypt.SecureICA.DHRC5Options;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;
import com.rsa.jsafe.JSAFE_SecureRandom;

public final class SecureConfiguration
{
	private static final String PACKAGE_PREFIX = "com.pelvaro.client.module.pd.encrypt.SecureICA.";
	private static final String CRYPTO_OPTIONS = "DHRC5Options";
	private static final String CRYPTO_COMPONENT = "com.rsa.jsafe.JSAFE_SecureRandom";
	private static final String VDAAUTHINFO = "VdaAuthInfo";
	private static final String TAG = "SecureConfiguration";
	/**
	 * Written only by checkSecureICA20Enabled and read by isSecureICA20Enabled, so a read reflects
	 * the last profile checked, for every caller in the process.
	 */
	private static boolean secureICA20Enabled = false;

	/**
	 * Upper bound of the numbered properties read, VdaAuthInfo001 through VdaAuthInfo020.
	 */
	private static final int VDAAUTHINFO_SPLIT = 20;

	private SecureConfiguration()
	{
	}

	/*
	 * Determines if SecureHDX is enabled in the VDA policies.
	 */
	public static void checkSecureICA20Enabled(Profile profile)
	{
		// The match is an exact substring test on the decoded text, so a value written with a
		// space after the colon counts as disabled.
		String authJSON = getVdaAuthInfo(profile);

		if (authJSON == null)
		{
			secureICA20Enabled = false;
		}
		else if (authJSON.contains("\"SecureIca20\":1"))
		{
			secureICA20Enabled = true;
		}
		else
		{
			secureICA20Enabled = false;
		}

		LogFacade.info(TAG, "SecureICA20 check: VDA side enforcement=" + secureICA20Enabled
				+ ". If VDA supports SecureHDX but client doesn't support SecureHDX, session will be terminated by VDA. Please update the client or turn off Secure HDX policy.");
	}

	// one place to take a string and turn it into an int
	private static int decodeEncryptionLevelSessionValue(String encryptionLevelSessionString)
	{
		int level;

		// Unknown strings, including case variants such as "basic", map to 1 like "Basic"; each
		// keyed RC5 variant maps to 5 while "EncRC5-0" stays 2.
		if ("None".equals(encryptionLevelSessionString))
		{
			level = 0;
		}
		else if ("Basic".equals(encryptionLevelSessionString))
		{
			level = 1;
		}
		else if ("EncRC5-0".equals(encryptionLevelSessionString))
		{
			level = 2;
		}
		else if ("EncRC5-40".equals(encryptionLevelSessionString) || "EncRC5-56".equals(encryptionLevelSessionString) || "EncRC5-128".equals(encryptionLevelSessionString))
		{
			level = 5;
		}
		else
		{
			// If no match, then the basic level
			level = 1;
		}

		return level;
	}

	// Decodes the VDA auth info string
	public static String decodeVdaAuthInfo(String encodedInfo)
	{
		StringBuilder sb = new StringBuilder();
		if (!encodedInfo.isEmpty())
		{
			// Each output value comes from two characters, each read as a nibble counted from 'A'
			// with the high nibble first, so an odd trailing character is ignored; "AB" gives
			// 0x01.
			int[] res = new int[encodedInfo.length() / 2];
			for (int i = 0; i < res.length; i++)
			{
				res[i] = encodedInfo.charAt(2 * i) - 'A';
				res[i] <<= 4;
				res[i] += encodedInfo.charAt(2 * i + 1) - 'A';
			}

			// Each value is XORed with 0xA5 and, after the first, with the previous encoded value,
			// not the decoded one; for "AB" the single output char is 0x01 ^ 0xA5 = 0xA4.
			sb.append((char) (res[0] ^ 0xA5));

			for (int i = 1; i < res.length; i++)
			{
				sb.append((char) ((res[i] ^ res[i - 1]) ^ 0xA5));
			}
		}

		return sb.toString();
	}

	private static int findEncryptionLevel(Profile profile, Boolean usingDefault)
	{
		int level = -1;
		String encryptionLevelSessionString = null;

		// usingDefault has three states. Null tries the top-level number, then user/WFClient
		// session name and number, then the top-level session name, and ends at 1. True reads only
		// user/WFClient keys; false reads only top-level keys.
		if (usingDefault == null)
		{
			level = Profile.ProfileValues.getInt(profile, "EncryptionLevel", 10, level);
			if (level == -1)
			{
				// Missing EncryptionLevel, try the session level under user/WFClient

				encryptionLevelSessionString = profile.getProperty(Profile.ProfileValues.key(
						"user", "WFClient", "EncryptionLevelSession"));

				if (encryptionLevelSessionString != null)
				{
					level = decodeEncryptionLevelSessionValue(encryptionLevelSessionString);
				}
			}

			if (level == -1)
			{
				level = Profile.ProfileValues.getInt(profile, Profile.ProfileValues.key("user",
						"WFClient", "EncryptionLevel"), 10, level);
			}

			if (level == -1)
			{
				// Still missing, try the plain session level

				encryptionLevelSessionString = profile.getProperty("EncryptionLevelSession");

				if (encryptionLevelSessionString != null)
				{
					level = decodeEncryptionLevelSessionValue(encryptionLevelSessionString);
				}
			}

			if (level == -1)
			{
				level = 1;
			}
		}
		else if (usingDefault.booleanValue() == true)
		{
			level = Profile.ProfileValues.getInt(profile,
					Profile.ProfileValues.key("user", "WFClient", "EncryptionLevel"), 10, level);
		}
		else
		{
			level = Profile.ProfileValues.getInt(profile, "EncryptionLevel", 10, level);
		}

		// Only the true and false branches can still hold -1 here, because the null branch already
		// ended at 1, so unboxing usingDefault never sees null.
		if (level == -1)
		{
			// Missing EncryptionLevel, fall back to the session level

			if (usingDefault)
			{
				encryptionLevelSessionString = profile.getProperty(Profile.ProfileValues.key("user",
						"WFClient", "EncryptionLevelSession"));
			}
			else
			{
				encryptionLevelSessionString = profile.getProperty("EncryptionLevelSession");
			}

			if (encryptionLevelSessionString != null)
			{
				level = decodeEncryptionLevelSessionValue(encryptionLevelSessionString);
			}
		}

		if (level == -1)
		{
			// Missing in profile
			level = 1;
		}

		// Levels 3 and 4 are folded into 5. An out-of-range number like 9 passes through here and
		// is replaced later by getEncryptionLevel.
		if (level == 3 || level == 4)
		{
			level = 5;
		}

		return level;
	}

	public static CryptoOptions getCryptoOptions()
	{
		CryptoOptions options;
		try
		{
			int level = DHRC5Options.DEFAULT_LEVEL;
			int seedQuality = JSAFE_SecureRandom.f;
			options = DHRC5Options.class.newInstance();
		}
		catch (IllegalAccessException e)
		{
			// Reached when creating DHRC5Options fails with an access, instantiation or
			// class-format error.
			options = new XOROptions();
		}
		catch (InstantiationException e)
		{
			options = new XOROptions();
		}
		catch (ClassFormatError cfe)
		{
			options = new XOROptions();
		}
		return options;
	}

	public static String getEncryptionDriverClassName(Profile profile)
	{
		String requiredDriverClass;

		// The flag must be refreshed from this profile before it is read; otherwise a result left
		// by an earlier profile would pick the driver.
		checkSecureICA20Enabled(profile);
		if (isSecureICA20Enabled())
		{
			requiredDriverClass = "pd.encrypt.SecureICA20.SecureICA20ProtocolDriver";
		}
		else
		{
			// Levels 0 and 1 both select EncryptProtocolDriver; 2 and 5 select the SecureICA
			// driver.
			int level = getEncryptionLevel(profile);

			if (level == 0 || level == 1)
			{
				requiredDriverClass = "pd.encrypt.EncryptProtocolDriver";
			}
			else
			{
				requiredDriverClass = "pd.encrypt.SecureICA.SecureICAProtocolDriver";
			}
		}
		return requiredDriverClass;
	}

	public static int getEncryptionLevel(Profile profile)
	{
		Boolean usingDefault = Profile.ProfileValues.getBooleanOrNull(profile, "UseDefaultEncryption");

		int level = findEncryptionLevel(profile, usingDefault);
		// Anything outside 0 to 5, such as 9 or -2 read from the profile, becomes 5.
		if (!isValid(level))
		{
			// The encryption level is out of range: use level 5
			level = 5;
		}
		return level;
	}

	public static String getVdaAuthInfo(Profile profile)
	{
		StringBuilder encodedInfo = new StringBuilder();
		for (int index = 1; index <= VDAAUTHINFO_SPLIT; ++index)
		{
			// Keys are zero-padded to three digits, as in VdaAuthInfo007. Missing parts are
			// skipped without ending the loop, so later parts still join in index order.
			String info = profile.getProperty(VDAAUTHINFO + String.format("%03d", index));
			if (info != null)
			{
				encodedInfo.append(info);
			}
		}
		return decodeVdaAuthInfo(encodedInfo.toString());
	}

	public static boolean isSecureICA20Enabled()
	{
		return secureICA20Enabled;
	}

	private static boolean isValid(int level)
	{
		return level == 0 || level == 1 || level == 2 || level == 3 || level == 4
				|| level == 5;
	}
}
