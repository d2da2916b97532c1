package com.pelvaro.client.gui;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the indeterminate progress dialog of the store screens; the caller shows it.
 */
public class ProgressDialog
{
	public static android.app.ProgressDialog createProgressDialog(Context context, String message,
			DialogInterface.OnCancelListener onCancelListener, boolean isCancellable)
	{
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setCancelable(isCancellable);
		dialog.setOnCancelListener(onCancelListener);
		return dialog;
	}
}
