/*
 * Builds a spinner ProgressDialog that cannot be cancelled, has no title and shows the welcome
 * progress message. The themed constructor applies none of these settings.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.pelvaro.Receiver_Classic.R;

public class BusyDialog extends ProgressDialog {
    public BusyDialog(Context context) {
        super(context);
        context.getString(R.string.welcome_progess_dialog_title);
        String message = context.getString(R.string.welcome_progess_dialog_message);
        setTitle(null);
        setMessage(message);
        setCancelable(false);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public BusyDialog(Context context, int theme) {
        super(context, theme);
    }
}
