/*
 * Spinner progress dialog with no title that the user cannot cancel. Its message is read once at
 * construction from a string resource, which defaults to ResourceIds.defaultProgressMessage.
 */
package app.prompt;

import android.app.ProgressDialog;
import android.content.Context;

import app.resources2.ResourceIds;

/**
 * ProgressMessageDialog
 * 
 * Non-cancelable spinner dialog showing a message from a string resource.
 */
@SuppressWarnings("deprecation")
public class ProgressMessageDialog extends ProgressDialog
{

	public ProgressMessageDialog(Context context)
	{
		this(context, ResourceIds.defaultProgressMessage);
	}

	public ProgressMessageDialog(Context context, int resId)
	{
		super(context);

      String msg = context.getString(resId);

		this.setTitle(null);
		this.setMessage(msg);
		this.setCancelable(false);
		this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

}
