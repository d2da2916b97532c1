/*
 * Looks up localized UI strings from the Android Resources given at construction. A switch maps
 * each ResourceProvider.Id constant to its matching string resource, whose name is the Id name
 * with an AUTHMAN_ prefix. Any Id without a case gives null, so adding a constant needs both a
 * case here and a string resource.
 */
package com.pelvaro.auth;

import android.content.res.Resources;

/** Provides default UI strings. */
public final class DefaultResourceProvider implements ResourceProvider
{
	/**
	 * Every lookup reads from this Resources object, so it must be set before getString is called.
	 */
	public DefaultResourceProvider(Resources resources) { m_resources = resources; }
	private Resources m_resources;

	/**
	 * Switching on a null id throws NullPointerException. For example, IDS_OK_BUTTON_LABEL
	 * resolves to R.string.AUTHMAN_IDS_OK_BUTTON_LABEL.
	 */
	public String getString(ResourceProvider.Id id)
	{
		String str;
		switch (id) {
		case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING:
			str = m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_WARNING);
			break;
		case IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING:
			str = m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING);
			break;
		case IDS_INVALID_USERNAME_OR_PASSCODE_WARNING:
			str = m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSCODE_WARNING);
			break;
		case IDS_LOGON_BUTTON_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL);
			break;
		case IDS_OK_BUTTON_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_OK_BUTTON_LABEL);
			break;
		case IDS_PASSWORD1_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD1_LABEL);
			break;
		case IDS_PASSWORD2_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD2_LABEL);
			break;
		case IDS_PASSWORD_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD_LABEL);
			break;
		case IDS_PASSCODE_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_PASSCODE_LABEL);
			break;
		case IDS_USERNAME_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_USERNAME_LABEL);
			break;
		case IDS_CHALLENGE_HEADING:
			str = m_resources.getString(R.string.AUTHMAN_IDS_CHALLENGE_HEADING);
			break;
		case IDS_CANCEL_BUTTON_LABEL:
			str = m_resources.getString(R.string.AUTHMAN_IDS_CANCEL_BUTTON_LABEL);
			break;
		case IDS_TRANSFER_SESSION_HEADING:
			str = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SESSION_HEADING);
			break;
		case IDS_TRANSFER_SINGLE_SESSION :
			str = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SINGLE_SESSION);
			break;
		case IDS_TRANSFER_MULTIPLE_SESSIONS :
			str = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_MULTIPLE_SESSIONS);
			break;
		case IDS_TRANSFER_BUTTON_LABEL :
			str = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_BUTTON_LABEL);
			break;
		// Ids with no case here, including any constants added later, return null, and callers
		// must handle that.
		default:
			str = null;
			break;
		}
		return str;
	}
}
