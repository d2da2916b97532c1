/*
 * Shows welcome-screen errors. Four error types map to their own strings with a single positive
 * button, and every other type falls back to ErrorDialog's own handling. Plain messages are shown
 * under the generic MESSAGE title.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.config.ErrorType;

public class WelcomeErrorDialog extends ErrorDialog
{
	public WelcomeErrorDialog(Context context, LayoutInflater inflater)
	{
		super(context, inflater);
	}

	@Override
	public void showError(ErrorType type)
	{
		switch (type)
		{
			case ERROR_WELCOME_DEMO_REQUIRES_EMAIL_ADDRESS:
				showErrorWithPositiveButton(R.string.ERROR_WELCOME_DEMO_REQUIRES_EMAIL_ADDRESS, type);
				break;

			case ERROR_NO_NETWORK:
				showErrorWithPositiveButton(R.string.ERROR_DETECTION_NO_NETWORK, type);
				break;

			case ERROR_DETECTION_CANNOT_DETECT_SERVER:
				showErrorWithPositiveButton(
					R.string.ERROR_DETECTION_CANNOT_DETECT_SERVER, type);
				break;

			case ERROR_DETECTION_MALFORMED_URL:
				showErrorWithPositiveButton(
					R.string.ERROR_DETECTION_MALFORMED_URL, type);
				break;

			// Delegating keeps the parent's mapping for all types not handled here.
			default:
				super.showError(type);
		}
	}

	@Override
	public void showMessage(String message)
	{
		// The title is set before showing so it appears on this message dialog.
		setTitle(R.string.MESSAGE);
		showDialogMessageWithPositiveButton(message);
	}
}
