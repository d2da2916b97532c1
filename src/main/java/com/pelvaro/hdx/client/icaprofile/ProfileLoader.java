package com.pelvaro.hdx.client.icaprofile;

import android.content.Intent;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.Transformer2;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.multiprocess.MultiprocessSharedPreferences;

public class ProfileLoader {

	public static final Profile DEFAULTS = new IcaProfile() {
		{
			// defaults below
			put(ICAProfile.DEFAULT_ENABLED_KEY, Boolean.toString(true));
			put(ICAProfile.DEFAULT_TWO_KEY, Integer.toString(2));
			put(ICAProfile.DEFAULT_ZERO_KEY, Integer.toString(0));
			put("HDXoverUDP", "off");
			put(ICAProfile.UDP_COMPANION_KEY, "true");
			put("EDTStackParameters", "off");
			put(ICAProfile.EDT_COMPANION_KEY, "true");
		}
	};

	@SuppressWarnings("unchecked")
	public static Profile load(String[][] iniFiles, Intent args,
			MultiprocessSharedPreferences sharedPrefs, Transformer2 logSink)
			throws IOException {
		
		// Each layer wraps the previous one, so later layers sit outside earlier ones: defaults,
		// INI files, ICA file, shared preferences, launch arguments, then wfclient overrides.
		Profile result = withLogging(DEFAULTS, (LogHelper.LogSink) logSink.apply("Profile<Defaults>."));
		
		result = withLogging(new IniProfile(result, iniFiles), (LogHelper.LogSink) logSink.apply("Profile<IniFiles>."));
		
		String content = ICAProfile.getIcaFileFromIntent(args);
		if (content != null)
			result = withLogging(ICAProfile.fromIcaContent(result, content), (LogHelper.LogSink) logSink.apply("Profile<ICAFile>."));

		if (sharedPrefs != null) {
			// Migration runs before getAll so the snapshot holds sslsdk2060 and not the legacy
			// key.
			ProfileLoader.migrateSslSdk(sharedPrefs);
			Map<String, ?> entries = sharedPrefs.getAll();
			if (entries != null)
				result = withLogging(ICAProfile.fromMap(result, entries), (LogHelper.LogSink) logSink.apply("Profile<SharedPreferences>."));
		}

		// App Flattening Args
		String appFlatExtra = args.hasExtra("IntentKeyAppFlat") ? "IntentKeyAppFlat"
				: args.hasExtra("profileFlat") ? "profileFlat"
						: args.hasExtra("proxyFlat") ? "proxyFlat"
								: null;
		List<String> appFlatArgs = new ArrayList<String>();
		if (appFlatExtra != null) {
			Serializable obj = args.getSerializableExtra(appFlatExtra);
			if (obj instanceof String[]) {
				appFlatArgs.addAll(Arrays.asList((String[]) obj));
			} else {
				throw new RuntimeException(appFlatExtra + ": Intent extra of unexpected type, was expecting String[]");
			}
		}

		// Allow SCClient to Override
		boolean scarde = args.getBooleanExtra("ScServiceDetected", false);
		// Always appended last, so this value wins over any smartcardsupportdetected line in the
		// flattened arguments.
		appFlatArgs.add("smartcardsupportdetected=" + Boolean.valueOf(scarde).toString());
		
		result = ICAProfile.parseLines(result, appFlatArgs);
		result = withLogging(result, (LogHelper.LogSink) logSink.apply("Profile<LaunchArgs>."));
		
		result = ICAProfile.wrapWithWfClientOverrides(result);

		// The last wrap is unconditional; wrap returns the profile unchanged when the sink is
		// null.
		return Profile.LoggingProfile.wrap(result, (LogHelper.LogSink) logSink.apply("Profile<Restrictions>."));
	}

	/**
	 * Queries for an SSL Proxy Host Name.
	 *
	 * @return SSL Proxy Host Name, defaulting to wild-card value.
	 */
	public static String getSslProxyHost(Profile profile) {
		String value = Profile.ProfileValues.getString3(profile, "SSLProxyHost",
				Profile.ProfileValues.getString3(profile, Profile.ProfileValues.key("user", "WFClient", "SSLProxyHost"), "*"));

		return value;
	}

	/**
	 * Migrates the legacy {@code sslsdk} shared preference to the
	 * {@code sslsdk2060} key, translating its value, and removes the legacy
	 * key.
	 *
	 * @param sprefs
	 *            {@code SharedPreferences} handle for the profile, may be null
	 * @return the value stored under {@code sslsdk2060}, or 1 if nothing was
	 *         migrated
	 */

	static int migrateSslSdk(final MultiprocessSharedPreferences sprefs) {
		int ssl20 = 1;
		if (sprefs != null && sprefs.contains("sslsdk")) {
			ssl20 = sprefs.getInt("sslsdk", 1);
			// Maps legacy values to the new encoding: 2 to 1, 4 to 2, 8 to 4, 16 stays 16,
			// anything else becomes 1.
			switch (ssl20) {
				case 2:
					ssl20 = 1;
					break;
				case 4:
					ssl20 = 2;
					break;
				case 8:
					ssl20 = 4;
					break;
				case 16:
					break;

				default:
					ssl20 = 1;
					break;
			}

			sprefs.remove("sslsdk");
			sprefs.putInt("sslsdk2060", ssl20);
		}
		return ssl20;

	}

	/**
	 * Queries for the TWI mode flag.
	 *
	 * @return Session Twi-mode setting, defaulting to false.
	 */
	public static boolean isTwiMode(final Profile profile) {
		return Profile.ProfileValues.getBoolean2(profile, "TWIMode", false);
	}

	private static Profile withLogging(Profile p, final LogHelper.LogSink l) {		
		// A null sink leaves the profile unwrapped and unlogged.
		if (l != null) {
			l.log("toString(\n" + p + ")");			
			p = Profile.LoggingProfile.wrap(p, l);
		}
		return p;
	}

}
