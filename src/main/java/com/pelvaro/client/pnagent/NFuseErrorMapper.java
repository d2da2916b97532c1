package com.pelvaro.client.pnagent;

import android.content.res.Resources;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.pnagent.contenthandlers.NFuseErrorInformation;

/**
 * This class provides utility to map errors to their respective Title and Message for App Error Display
 * 
 * 
 */

public class NFuseErrorMapper
{

	/**
	 * This utility method takes NFuse error information, extracts its error string and maps it to its respective message. It is
	 * used for all NFuse Errors.
	 * 
	 * @param res
	 *            : resources to load the message from
	 * @param errorInformation
	 *            : the NFuse error information whose message is wanted
	 * @return : the relevant/string error message
	 */
	public static String getMessageForNFuseError(Resources res, NFuseErrorInformation errorInformation)
	{
		String message;

		// A null error string would throw NullPointerException on the first equals call.
		String errorString = errorInformation.getErrorString();

		// Each known error string has a matching title in getTitleForNFuseError; keep both chains
		// in step when adding a case.
		if (errorString.equals("failed-credentials"))
		{
			message = res.getString(R.string.NFuseFailedCredentialsErrorMessage);
		}
		else if (errorString.equals("no-server"))
		{
			message = res.getString(R.string.NFuseNoServerAvailableMessage);
		}
		else if (errorString.equals("must-change-credentials"))
		{
			message = res.getString(R.string.NFuseMustChangeCredentialsMessage);
		}
		else if (errorString.equals("expired-credentials"))
		{
			message = res.getString(R.string.NFuseCredentialsExpiredMessage);
		}
		else if (errorString.equals("account-locked-out"))
		{
			message = res.getString(R.string.NFuseAccountLockedOutMessage);
		}
		else if (errorString.equals("invalid-logon-hours"))
		{
			message = res.getString(R.string.NFuseInvalidLogonHoursMessage);
		}
		else if (errorString.equals("account-disabled"))
		{
			message = res.getString(R.string.NFuseAccountDisabledMessage);
		}
		else if (errorString.equals("service-unavailable"))
		{
			message = res.getString(R.string.NFuseServiceUnavailableMessage);
		}
		else if (errorString.equals("not-licensed"))
		{
			message = res.getString(R.string.NFuseNotLicensedMessage);
		}
		else if (errorString.equals("no-available-workstation"))
		{
			message = res.getString(R.string.NFuseNoWorkstationMessage);
		}
		else if (errorString.equals("connection-refused"))
		{
			message = res.getString(R.string.NFuseConnectionRefusedMessage);
		}
		else if (errorString.equals("not-trusted"))
		{
			message = res.getString(R.string.NFuseClientNotTrustedMessage);
		}
		else
		{
			// Any unrecognised error string, including an empty one, gets the generic message.
			message = res.getString(R.string.NFuseCatchAllErrorMessage);
		}
		return message;
	}

	/**
	 * This utility method takes NFuse error information, extracts its error string and maps it to its respective title. It is used
	 * for all NFuse errors.
	 * 
	 * @param res
	 *            : resources to load the title from
	 * @param errorInformation
	 *            : the NFuse error information whose title is wanted
	 * @return : the relevant/applicable error title
	 */
	public static String getTitleForNFuseError(Resources res, NFuseErrorInformation errorInformation)
	{
		String title;

		// Keys here must match those in getMessageForNFuseError so that a title and its message
		// describe the same error.
		String errorString = errorInformation.getErrorString();

		if (errorString.equals("failed-credentials"))
		{
			title = res.getString(R.string.NFuseFailedCredentialsErrorTitle);
		}
		else if (errorString.equals("no-server"))
		{
			title = res.getString(R.string.NFuseNoServerAvailableTitle);
		}
		else if (errorString.equals("must-change-credentials"))
		{
			title = res.getString(R.string.NFuseMustChangeCredentialsTitle);
		}
		else if (errorString.equals("expired-credentials"))
		{
			title = res.getString(R.string.NFuseCredentialsExpiredTitle);
		}
		else if (errorString.equals("account-locked-out"))
		{
			title = res.getString(R.string.NFuseAccountLockedOutTitle);
		}
		else if (errorString.equals("invalid-logon-hours"))
		{
			title = res.getString(R.string.NFuseInvalidLogonHoursTitle);
		}
		else if (errorString.equals("account-disabled"))
		{
			title = res.getString(R.string.NFuseAccountDisabledTitle);
		}
		else if (errorString.equals("service-unavailable"))
		{
			title = res.getString(R.string.NFuseServiceUnavailableTitle);
		}
		else if (errorString.equals("not-licensed"))
		{
			title = res.getString(R.string.NFuseNotLicensedTitle);
		}
		else if (errorString.equals("no-available-workstation"))
		{
			title = res.getString(R.string.NFuseNoWorkstationTitle);
		}
		else if (errorString.equals("connection-refused"))
		{
			title = res.getString(R.string.NFuseConnectionRefusedTitle);
		}
		else if (errorString.equals("not-trusted"))
		{
			title = res.getString(R.string.NFuseClientNotTrustedTitle);
		}
		else
		{
			// Unrecognised error strings fall back to the generic title.
			title = res.getString(R.string.NFuseCatchAllErrorTitle);
		}
		return title;
	}
}
