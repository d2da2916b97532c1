package com.pelvaro.client;

/**
 * Conversions of the text values read from ICA files and profiles.
 */
public final class CasUtils {

	private CasUtils() {
	}

	/** The value as a number in the given base; def when it is absent or not a number. */
	public static long parseLong(String value, int base, long def) {
		if (value == null)
			return def;
		try {
			return Long.parseLong(value.trim(), base);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The value as a boolean; def when it is absent or not one of the words that name one. */
	public static boolean toBoolean(String value, boolean def) {
		Boolean b = toBooleanOrNull(value);
		return b != null ? b : def;
	}

	/** On/Off, True/False, Yes/No, Enabled/Disabled or 1/0 in any case; null for anything else. */
	public static Boolean toBooleanOrNull(String value) {
		if (value == null)
			return null;
		String v = value.trim();
		if (v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("enabled") || v.equals("1"))
			return Boolean.TRUE;
		if (v.equalsIgnoreCase("off") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("disabled") || v.equals("0"))
			return Boolean.FALSE;
		return null;
	}
}
