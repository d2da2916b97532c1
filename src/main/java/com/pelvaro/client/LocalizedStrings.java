package com.pelvaro.client;

import java.util.ResourceBundle;

/**
 * The engine's localized strings, read from Localization's EngineStrings bundle. A key the bundle
 * lacks, or a missing bundle, gives the key itself.
 */
public final class LocalizedStrings {
	private static final LocalizedStrings instance = new LocalizedStrings();

	public static LocalizedStrings getInstance() {
		return instance;
	}

	public static ResourceBundle getBundle() {
		if (Localization.Messages == null) {
			Localization.initResourceBundle();
		}
		return Localization.Messages;
	}

	public String getString(String key) {
		ResourceBundle bundle = getBundle();
		return bundle == null || key == null || !bundle.containsKey(key) ? key : bundle.getString(key);
	}
}
