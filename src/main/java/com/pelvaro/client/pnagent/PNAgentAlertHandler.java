/*
 * Builds and shows an AlertDialog tied to the stored Context. The dialog has a centered message
 * view, an optional platform icon, and optional positive, negative and cancel handlers. The
 * resource-id overload resolves the title and message strings, then delegates to the string
 * overload, which does all the building.
 */
package com.pelvaro.client.pnagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;

import com.pelvaro.client.gui.CenteredAlertDialogView;

public class PNAgentAlertHandler
{
	/**
	 * These values select the icon in handle; any other value, ICON_NONE included, leaves the
	 * dialog without an icon.
	 */
	public static final int		ICON_NONE			= 0;
	public static final int		ICON_ALERT			= 1;
	public static final int		ICON_INFORMATION	= 2;

	private Context				m_context;

	public PNAgentAlertHandler(Context context)
	{
		m_context = context;
	}

	public void handle(final int titleId, final int messageId, OnClickListener positiveBtnListener, int positiveBtnStrId,
			OnClickListener negativeBtnListner, int negativeBtnStrId, OnCancelListener cancelListener, int iconId)
	{
		String title = m_context.getString(titleId);
		String message = m_context.getString(messageId);

		handle(title, message, positiveBtnListener, positiveBtnStrId, negativeBtnListner, negativeBtnStrId, cancelListener,
				iconId);
	}

	public void handle(final String title, final String message, OnClickListener positiveBtnListener, int positiveBtnStrId,
			OnClickListener negativeBtnListner, int negativeBtnStrId, OnCancelListener cancelListener, int iconId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		// The dialog comes from an unconfigured builder, so title, view, icon and buttons are all
		// set on the dialog itself before show.
		AlertDialog dialog = builder.create();
		dialog.setTitle(title);
		dialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, message));

		if (iconId == ICON_ALERT)
		{
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
		}
		else if (iconId == ICON_INFORMATION)
		{
			dialog.setIcon(android.R.drawable.ic_dialog_info);
		}

		// A button is added only when its listener is non-null, and its string id is resolved only
		// then; a null listener with id 0 adds no button and never looks up 0.
		if (positiveBtnListener != null)
		{
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, m_context.getString(positiveBtnStrId), positiveBtnListener);
		}

		if (negativeBtnListner != null)
		{
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, m_context.getString(negativeBtnStrId), negativeBtnListner);
		}

		if (cancelListener != null)
		{
			dialog.setOnCancelListener(cancelListener);
		}

		dialog.show();
	}
}
