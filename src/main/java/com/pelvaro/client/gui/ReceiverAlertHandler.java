package com.pelvaro.client.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvaro.Receiver.R;

public class ReceiverAlertHandler {

	/**
     * This shows a dialog with icon, title, message and an OK button. <br>
     * This method is same as {@link #showDialogWithOkButtonAndAlertIcon(Context context, int titleResId, int messageResId)}, 
     * except that the parameters here supply the title and message directly as String, instead of integer resourceIds.
     * 
     * @param context
     * @param title
     * @param message
     */
    public static void showDialogWithOkButtonAndAlertIcon(Context context, String title, String message) {
        // The no-op listener is needed because showDialog adds the positive button only when its
        // listener is non-null.
        showDialog(context, title, message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do here
                }
            }, R.string.strOk, null, 0, null, android.R.drawable.ic_dialog_alert);
    }
	
	/**
	 * This shows a dialog with icon, title, message and an OK button.
	 * 
	 * @param context
	 * @param titleResId
	 * @param messageResId
	 */
	public static void showDialogWithOkButtonAndAlertIcon(Context context, int titleResId, int messageResId) {
		showDialogWithOkButtonAndAlertIcon(context, context.getString(titleResId), context.getString(messageResId));
	}

	/**
     * This shows a dialog with icon, title, message and an OK button handled by the given listener.
     * 
     * @param context
     * @param titleResId
     * @param messageResId
     * @param okBtnListener
     */
	public static void showDialogWithOkButtonAndAlertIcon(Context context, int titleResId, int messageResId, DialogInterface.OnClickListener okBtnListener) {
	    showDialog(context, titleResId, messageResId, okBtnListener, R.string.strOk, null, 0, null, android.R.drawable.ic_dialog_alert);
	}

	/**
     * This shows a dialog with a title, message and an OK button and aligment to non-centered.
     * 
     * @param context
     * @param titleResId
     * @param messageResId
     */
	public static void showDialogWithNonCenteredMessage(Context context, int titleResId, int messageResId) {
        // The message is plain setMessage text, not the centered view that showDialog uses.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(titleResId);
        dialog.setMessage(context.getString(messageResId));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.strOk),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do here
                }
            });

        // A no-op cancel listener. Dismissing with back or an outside touch has no effect beyond
        // closing the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // nothing to do here
            }
        });
        dialog.show();
    }

    /**
	 * shows a dialog with message given by resource id and a OK button.
	 * 
	 * @param context
	 * @param titleResId
	 *            resource id of title of the dialog
	 * @param messageResId
	 *            resource id of message of the dialog
	 * @param okBtnListener
	 *            OK button listener. This can be null. In that case, default handling code will be used.
	 */
	public static void showDialogWithOkButton(Context context, int titleResId, int messageResId, DialogInterface.OnClickListener okBtnListener) {
	    // A null listener is replaced by a no-op so the OK button is still shown.
	    showDialog(context, titleResId, messageResId, (okBtnListener==null)? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }:okBtnListener, R.string.strOk, null, 0, null, 0);
    }
	/**
	 * shows a dialog with message given by resource id and a OK button.
	 * 
	 * @param context
	 * @param titleResId
	 *            resource id of title of the dialog
	 * @param messageResId
	 *            resource id of message of the dialog
	 */
	public static void showDialogWithOkButton(Context context, int titleResId, int messageResId) {
	    showDialog(context, titleResId, messageResId, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    }, R.string.strOk, null, 0, null, 0);
	}

	/**
	 * shows a dialog with message given by resource id, a OK button, a CANCEL button and a listener. User's OK / CANCEL decision is notified to the
	 * listener.
	 * 
	 * @param context
	 * @param titleResId no title is set if the value is 0
	 * @param messageResId
	 * @param positiveBtnListener 
	 * @param positiveButtonTextResId
	 * @param negativeBtnListner
	 * @param negativeButtonTextRes
	 * @param cancelListener
	 * @param iconBitmapRes nothing will be shown if the value is 0
	 */
    public static void showDialog(Context context, int titleResId, int messageResId, DialogInterface.OnClickListener positiveBtnListener,
        int positiveButtonTextResId, DialogInterface.OnClickListener negativeBtnListner, int negativeButtonTextRes, DialogInterface.OnCancelListener cancelListener,
        int iconBitmapRes) {
        // The title resource 0 maps to a null title, so no title is set. The message resource is
        // always resolved and must be valid.
        showDialog(context, (titleResId !=0)? context.getString(titleResId):null, context.getString(messageResId), positiveBtnListener,
            positiveButtonTextResId, negativeBtnListner, negativeButtonTextRes, cancelListener, iconBitmapRes);
    }
	   
	/**
     * shows a dialog with the given message, a OK button, a CANCEL button and a listener. User's OK / CANCEL decision is notified to the
     * listener.
     * 
     * @param context
     * @param title is optional
     * @param message 
     * @param positiveBtnListener 
     * @param positiveButtonTextResId
     * @param negativeBtnListner
     * @param negativeButtonTextRes
     * @param cancelListener
     * @param iconBitmapRes nothing will be shown if the value is 0
     */
    public static void showDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveBtnListener,
        int positiveButtonTextResId, DialogInterface.OnClickListener negativeBtnListner, int negativeButtonTextRes, DialogInterface.OnCancelListener cancelListener,
        int iconBitmapRes) {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        if(title != null)
            dialog.setTitle(title);
        // The message goes in through a custom view, not setMessage, which gives it centered
        // alignment.
        dialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(context, message));
        if(iconBitmapRes!=0){
        	dialog.setIcon(iconBitmapRes);
        }

        // Each button appears only when its listener is non-null. Its text resource id is resolved
        // only in that case.
        if (positiveBtnListener != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positiveButtonTextResId), positiveBtnListener);
        }

        if (negativeBtnListner != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negativeButtonTextRes), negativeBtnListner);
        }

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        dialog.show();
    }
}
