/*
 * Intent extra keys, plus one action, shared by PNAgent components. Senders and receivers match on
 * the string values, not on the constant names, so changing a value breaks any side that still
 * uses the old string.
 */
package com.pelvaro.client.pnagent;

public class PNAgentConstants
{
	/*
	 * Shared intent keys and actions
	 */

	public static final String PROFILE_ROW_ID_KEY = "DatabaseRowIdKey";

	/**
	 * The value "intentKeyFavoriteApp" does not follow the constant name, and the value is what
	 * both sides must match.
	 */
	public static final String INTENT_KEY_START_APP_BY_ROW_ID = "intentKeyFavoriteApp";

	public static final String INTENT_EDIT_EXISTING_ACCOUNT = "editExistingAccount";
	public static final String INTENT_LOGOFF_AND_RELOGIN = "profileLogOffAndReLogin";
	public static final String INTENT_CREATE_NEW_ACCOUNT_ACTIVITY = "createNewAccountActivity";

	// Info related to the current profile / session
	public static final String INTENT_PASSWORD_KEY = "IntentPasswordKey";
	public static final String INTENT_AGINFO_AG_AUTH_MODE_KEY = "agAuthModeKey";
	public static final String INTENT_AGINFO_AG_AUTH_RESULT_KEY = "agAuthResultKey";
	public static final String INTENT_COOKIES_KEY = "webUiCookies";

	public static final String INTENT_RSAPIN_KEY = "RsaPinKey";
	public static final String INTENT_RSAPASSCODE_KEY = "RsaPasscodeKey";

	/**
	 * Keys with a DSINFO segment hold flags, a token and a result for the current session.
	 */
	public static final String INTENT_DSINFO_IS_USING_AG_KEY = "bUsingAGKey";
	public static final String INTENT_DSINFO_IS_USING_SF_SC_KEY = "bUsingSFSCsKey";
	public static final String INTENT_DSINFO_PRIMARY_TOKEN_KEY = "primaryTokenKey";
	public static final String INTENT_DSINFO_SF_ADDR_RESULT_KEY = "sfAuthResultKey";

	/**
	 * The launcher broadcast action for adding a home-screen shortcut.
	 */
	public static final String INTENT_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
}
