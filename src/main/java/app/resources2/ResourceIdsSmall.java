/*
 * Collects Android resource identifiers as public static int fields, either as fixed hexadecimal
 * literals or as copies of the generated R.xml preference-screen identifiers.
 */
package app.resources2;

import com.pelvaro.Receiver.R;

public abstract class ResourceIdsSmall {
	public static int res_7f170001 = 0x7F170001;
	public static int res_7f170007 = 0x7F170007;
	public static int res_7f17000b = 0x7F17000B;
	public static int res_7f17000e = 0x7F17000E;
	public static int res_7f17000f = 0x7F17000F;
	public static int res_7f170010 = 0x7F170010;
	public static int res_7f170011 = 0x7F170011;
	public static int res_7f170013 = 0x7F170013;
	public static int res_7f170015 = 0x7F170015;
	/**
	 * Each alias below copies its value from the generated R class when this class initializes, so
	 * it follows the build's resource table instead of a fixed literal.
	 */
	public static int displayPreferences = R.xml.display_preferences;
	public static int displaySettingsPreferences = R.xml.display_settings_preferences;
	public static int keyboardPreferences = R.xml.keyboard_preferences;
	public static int preferencesXml = R.xml.preferences_xml;
	public static int receiverPreferences = R.xml.receiver_preferences;
	public static int softKeyboardPreferences = R.xml.soft_keyboard_preferences;
	public static int storePreferences = R.xml.store_preferences;
}
