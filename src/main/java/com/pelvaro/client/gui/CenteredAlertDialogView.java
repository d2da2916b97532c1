/*
 * Builds a TextView to use as an alert dialog's message. The text can come from a string resource
 * or be given directly.
 */
package com.pelvaro.client.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The message view of an alert dialog: the text centred, with padding around it.
 */
public class CenteredAlertDialogView {
    public static View getAlertDialogMessageView(Context context, int messageId) {
        // Looks up the resource text and passes it to the CharSequence overload.
        return getAlertDialogMessageView(context, context.getString(messageId));
    }

    public static View getAlertDialogMessageView(Context context, CharSequence message) {
        TextView view = new TextView(context);
        // Turns 16 density-independent pixels into device pixels, dropping the fraction; a density
        // of 1.5 gives 24.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(message);
        return view;
    }
}
