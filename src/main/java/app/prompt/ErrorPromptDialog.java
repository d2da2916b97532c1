/*
 * Shows a dialog for an ErrorType. No-network, undetectable-server and malformed-URL errors map to
 * this app's own message resources through showErrorResource, and every other type falls back to
 * the ErrorDialog behaviour.
 */
package app.prompt;

import android.content.Context;
import android.view.LayoutInflater;

import app.resources2.ResourceIds;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;

/**
 * ErrorPromptDialog
 * 
 * Error dialog with own messages for network and server detection errors.
 */
public class ErrorPromptDialog extends ErrorDialog
{
	public ErrorPromptDialog(Context context, LayoutInflater inflater)
	{
		super(context, inflater);
	}

	@Override
	public void showErrorForType(ErrorType aErrorType)
	{
		switch (aErrorType)
		{
		case ERROR_NO_NETWORK:
         showErrorResource(ResourceIds.noNetworkError, aErrorType);
			break;
		case ERROR_DETECTION_CANNOT_DETECT_SERVER:
         showErrorResource(ResourceIds.cannotDetectServerError, aErrorType);
			break;
		case ERROR_DETECTION_MALFORMED_URL:
         showErrorResource(ResourceIds.malformedUrlError, aErrorType);
			break;
		// Unlisted types keep the parent's handling, so adding a case here overrides only that one
		// type.
		default:
			super.showErrorForType(aErrorType);
		}
	}
}
