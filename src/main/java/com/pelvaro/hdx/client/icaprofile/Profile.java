/*
 * Profile exposes one string lookup by key, and the nested classes build on it. ProfileValues
 * turns lookups into booleans, numbers and strings, returns the caller's default when the profile
 * itself is null, and logs every other result through one shared sink. LoggingProfile wraps a
 * profile so each raw lookup is logged too. key builds dotted qualified names such as
 * "user.WFClient.SSLProxyHost" that other readers use.
 */
package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.LogHelper;

public interface Profile {
	
	String getProperty(String key);

	public static class ProfileValues {

		/**
		 * Unlike the other readers, a null profile yields null here rather than a default, and no
		 * log line is written in that case.
		 */
		public static Boolean getBooleanOrNull(final Profile profile, final String key) {
			if (profile == null) {
				return null;
			}
			final Boolean result = ClientUtil.parseBooleanOrNull(profile.getProperty(key));
			
			LogHelper.LogSink log = LogHolder.getLog();
			log.log("getBoolean(" + key + ") returned " + result);
			
			return result;
		}

		public static boolean getBoolean2(final Profile profile, final String key, final boolean defValue) {
			if (profile == null) {
				return defValue;
			}
			final boolean result = ClientUtil.parseBoolean(profile.getProperty(key), defValue);
			
			LogHolder.getLog().log("getBoolean(" + key + "," + " " + defValue + ") returned " + result);

			return result;
		}

		public static int getInt(final Profile profile, final String key, int radix, int defValue) {
			// The long result is narrowed by a plain cast, so out-of-range values wrap rather than
			// fail; 4294967295 becomes -1.
			return (int) getLong2(profile, key, radix, defValue);
		}

		public static long getLong2(final Profile profile, final String key, int radix, long defValue) {
			if (profile == null) {
				return defValue;
			}
			final long result = ClientUtil.parseLongOrDefault(profile.getProperty(key), radix, defValue);
			
			LogHolder.getLog().log("getLong(" + key + "," + " " + radix + "," + " " + defValue + ")" + " returned " + result);
			
			return result;
		}

		public static String getString3(final Profile profile, final String key, final String defValue) {
			if (profile == null) {
				return defValue;
			}
			String value = profile.getProperty(key);
			// Only an absent key (null) falls back to the default; any value the profile returns,
			// even an empty one, is passed through.
			final String result = (value != null)? value : defValue;

			LogHolder.getLog().log("getString(" + key + "," + " " + defValue + ")" + " returned " + result);
			
			return result;
		}

		// Other names that callers use for the readers above.
		public static boolean getBoolean(final Profile profile, final String key, final boolean defValue) {
			return getBoolean2(profile, key, defValue);
		}

		public static long getLong(final Profile profile, final String key, int radix, long defValue) {
			return getLong2(profile, key, radix, defValue);
		}

		public static String getString(final Profile profile, final String key, final String defValue) {
			return getString3(profile, key, defValue);
		}

		public static boolean getBooleanOrDefault(final Profile profile, final String key, final boolean defValue) {
			return getBoolean2(profile, key, defValue);
		}

		public static String getStringOrDefault(final Profile profile, final String key, final String defValue) {
			return getString3(profile, key, defValue);
		}

		public static String key(String child, String scope, String item) {
			// Each part is trimmed before joining, so key("user", " WFClient ", "SSLProxyHost")
			// gives "user.WFClient.SSLProxyHost"; a null part throws NullPointerException.
			return child.trim() + "." + scope.trim() + "." + item.trim();
		}

		private static abstract class LogHolder {
			/**
			 * Keeping the sink in a nested holder class means it is created only when a reader
			 * first calls getLog.
			 */
			private static final LogHelper.LogSink LOG = LogHelper.createLoggerOrNoop(4, 256L, "Property.");
			
			static LogHelper.LogSink getLog() {
				return LOG;
			}
		}
		
	}


	public static class LoggingProfile {
		
		public static Profile wrap(final Profile profile, final LogHelper.LogSink log) {
			// A null log returns the profile unwrapped. The wrapper's toString delegates, so it
			// prints the same as the profile it wraps.
			return (log != null) ? new Profile() {
				@Override
				public String getProperty(String key) {
					String value = profile.getProperty(key);
					log.log("getProperty(" + key + ")" + " returned " + value);
					return value;
				}
				@Override
				public String toString() {
					return profile.toString();
				}
			} : profile;
		}
		
	}

}
