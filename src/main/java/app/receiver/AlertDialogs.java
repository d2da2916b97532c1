/*
 * Builds and shows Android alert dialogs with up to two buttons, an optional title, an optional
 * icon and an optional cancel listener. The resource-ID variants resolve their strings and hand
 * off to showDialog, which does all of the dialog construction. The ok-dialog helpers pass a
 * listener that does nothing, so the positive button only closes the dialog.
 */
package app.receiver;

import settings.Defaults;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogs {
    public static void showTitledDialog(Context context, final int titleId, final int messageId, DialogInterface.OnClickListener listener1, final int textId1, DialogInterface.OnClickListener listener2, final int textId2, final DialogInterface.OnCancelListener cancelListener, final int resIdIcon) {
        // A titleId of 0 means no title, but messageId is always resolved, so it must name a real
        // string resource.
        String title = titleId!=0 ? context.getString(titleId) : null;
        String message = context.getString(messageId);
        showDialog(context,title, message, listener1, textId1, listener2,textId2,cancelListener,resIdIcon);
    }
    public static void showDialog(Context context, final String title, final String message, DialogInterface.OnClickListener listener1, final int textId1, DialogInterface.OnClickListener listener2, final int textId2, final DialogInterface.OnCancelListener cancelListener, final int resIdIcon) {
        // create() returns a dialog that is not yet shown; it is configured below and shown at the
        // end.
        AlertDialog ad= new AlertDialog.Builder(context).create();
        if(title!=null)
            ad.setTitle(title);
        ad.setMessage(message);
        if(resIdIcon!=0)
            ad.setIcon(resIdIcon);
        // A button is added only when its listener is non-null, and only then is its text ID
        // resolved, so textId1 or textId2 may be 0 when the matching listener is null.
        if(listener1!=null)
            ad.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(textId1), listener1);
        if(listener2!=null)
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(textId2), listener2);
        if(cancelListener!=null)
            ad.setOnCancelListener(cancelListener);
        ad.show();
    }

    /**
     * Shows a 'ok' dialog, using Res String IDs
     */
    public static void showOkDialog(Context context, final int titleId, final int messageId) {
        // No icon is passed (0), unlike showOkDialogText, and there is no negative button or
        // cancel listener.
        showTitledDialog(context, titleId, messageId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do, the dialog will close
            }}, Defaults.okButtonLabel,null, 0, null, 0);
    }

    /**
     * Shows a 'ok' dialog, using Res String IDs
     */
    public static void showOkDialogRes(Context context, final int titleId, final int messageId) {
        // Both IDs are resolved here, so unlike showOkDialog a titleId of 0 is not treated as "no
        // title".
        showOkDialogText(context, context.getString(titleId), context.getString(messageId));
    }

    /**
     * Shows a 'ok' dialog, using Java Strings
     */
    public static void showOkDialogText(Context context, final String title, final String message) {
        showDialog(context, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do, the dialog will close
            }}, Defaults.okButtonLabel,null, 0, null, android.R.drawable.ic_dialog_alert);
    }

}
