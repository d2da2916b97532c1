package com.pelvaro.client.Receiver.ui.dialogs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.lang.ref.WeakReference;

/**
 * Shows a dialog that cannot be cancelled, built from the encryption-unsuccessful string
 * resources. Its positive button first runs the base handling. It then opens a yes/no dialog on
 * the current activity that asks about deleting data. Yes clears all of the application's user
 * data through ActivityManager, and No does nothing.
 */
public class EncryptionUnsuccessfulDialog extends BaseDialog
{
	public EncryptionUnsuccessfulDialog(@NonNull Context context, @NonNull LayoutInflater inflater)
	{
		super(context, inflater);
	}

	public void showEncryptionUnsuccessfulDialog()
	{
		this.setIcon(R.string.encryption_unsuccessful_dialog_title);
		this.setLayoutResource(R.string.encryption_unsuccessful_dialog_body_message);
		this.setMessageResource(R.string.encryption_unsuccessful_dialog_delete_title);
		this.setCancelable(false);
		// The handler holds this dialog only through a WeakReference.
		showDialog(new ButtonClickListener(new WeakReference<BaseDialog> (this)), false);
	}

	private class ButtonClickListener extends DialogButtonHandler
	{
		ButtonClickListener(WeakReference<BaseDialog> dialog)
		{
			super(dialog);

		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which)
		{
			// The base positive handling runs before the follow-up dialog is built.
			super.onPositiveClick(dialog, which);

			// The current activity is fetched again from the application and supplies both the
			// context and the inflater.
			new YesNoDialog(CitrixApplication.getInstance().getCurrentActivity(),
					CitrixApplication.getInstance().getCurrentActivity().getLayoutInflater())
					.showYesNoDialog(R.string.encryption_unsuccessful_dialog_delete_title,
							R.string.encryption_unsuccessful_dialog_delete_message,
							R.string.DefaultYes,
							R.string.DefaultNo,
							new Runnable()
							{
								@Override
								public void run()
								{
									ActivityManager am = (ActivityManager) CitrixApplication.getInstance().getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
									// clearApplicationUserData erases all of the app's data and
									// stops the app.
									am.clearApplicationUserData();
								}
							},
							new Runnable()
							{
								@Override
								public void run()
								{
									// no action necessary
								}
							});
		}
	}
}
