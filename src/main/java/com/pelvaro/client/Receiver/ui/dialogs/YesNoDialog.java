/*
 * Shows a two-choice dialog from string resource ids and runs a caller-supplied action for
 * whichever button is pressed. The button handler runs the base handler first, then the caller's
 * Runnable, then dismisses the dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;

public class YesNoDialog extends BaseDialog
{
	public YesNoDialog(@NonNull final Context context, @NonNull final LayoutInflater inflater)
	{
		super(context, inflater);
	}

	public void showYesNoDialog(@StringRes int title, @StringRes int message, @StringRes int yes, @StringRes int no, @NonNull Runnable onYes, @NonNull Runnable onNo)
	{
		setIcon(title);
		setLayoutResource(message);

		setMessageResource(yes);
		setIconResource(no);
		// The handler holds this dialog through a WeakReference, so a pending listener does not by
		// itself keep the dialog reachable.
		showDialog(new ButtonClickListener(new WeakReference<>(this), onYes, onNo), true);
	}

	private class ButtonClickListener extends DialogButtonHandler
	{
		private final Runnable onPositive;
		private final Runnable onNegative;

		ButtonClickListener(WeakReference<BaseDialog> dialogRef, @NonNull Runnable onYes, @NonNull Runnable onNo)
		{
			super(dialogRef);
			onPositive = onYes;
			onNegative = onNo;
		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which)
		{
			// The caller's action runs while the dialog is still showing; dismiss comes last.
			super.onPositiveClick(dialog, which);
			onPositive.run();
			dialog.dismiss();
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which)
		{
			super.onNegativeClick(dialog, which);
			onNegative.run();
			dialog.dismiss();
		}
	}
}
