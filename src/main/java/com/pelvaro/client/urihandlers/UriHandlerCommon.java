/*
 * Shared dialog and toast helpers for the URI handler activities. displayUriError ends the calling
 * activity once the user dismisses the error, so a handler can show it and stop without calling
 * finish itself.
 */
package com.pelvaro.client.urihandlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.gui.ReceiverAlertHandler;

public class UriHandlerCommon
{

    public static void displayUriError(final Activity activity, int stringId)
    {
        // The same string id serves as both the dialog's title and its message.
        ReceiverAlertHandler.showDialog(activity,
                                        stringId,
                                        stringId,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Both the OK button and cancelling the dialog
                                                // finish the activity, so neither way of closing the
                                                // dialog leaves the activity open.
                                                activity.finish();
                                            }
                                        },
                                        R.string.strOk,
                                        null,
                                        0,
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                activity.finish();
                                            }
                                        },
                                        android.R.drawable.ic_dialog_alert);
    }

    public static void displayUriToast(Activity activity, int stringId)
    {
        // Unlike displayUriError, this short toast leaves the activity running.
        Toast t = Toast.makeText(activity, stringId, Toast.LENGTH_SHORT);
        t.show();
    }
}
