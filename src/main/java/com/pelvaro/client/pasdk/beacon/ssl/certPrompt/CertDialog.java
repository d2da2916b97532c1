/*
 * Builds and shows a certificate prompt from an AlertDialog.Builder and sends clicks on up to
 * three buttons to a ButtonCallback. Callers set the title, message and buttons through the
 * setters, then call show, which creates the dialog and attaches the click handlers once it
 * appears. Two synchronized flags record whether a button answered the prompt and whether
 * dismiss() closed it. A cancelable dialog uses these flags to turn any other dismissal into a
 * negative click.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Certificate prompt dialog.
 */
public class CertDialog {
    /**
     * Holds every setting; each show call creates a new dialog from it.
     */
    private final AlertDialog.Builder builder;
    final Context context;
    final Resources resources;

    private final LayoutInflater inflater;
    private Dialog dialog;

    /**
     * responded is set by any button click through WeakButtonListener, and closed is set by
     * dismiss(). The dismiss listener in show reads both flags.
     */
    private boolean responded = false;
    private boolean closed = false;

    /**
     * The flags are read and written only through these synchronized accessors, so each access
     * holds this object's lock.
     */
    private synchronized boolean isResponded() {
        return responded;
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private synchronized void setResponded(boolean responded) {
        this.responded = responded;
    }

    private synchronized void setClosed(boolean closed) {
        this.closed = closed;
    }

    private ButtonCallback listener;

    public CertDialog(Context context, LayoutInflater inflater) {
        this.builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.context = context;
        this.resources = context.getResources();
        this.inflater = inflater;
    }

    /**
     * @param messageText Set the message text
     */
    public void setMessage(String messageText) {
        builder.setMessage(messageText);
    }

    public void setNegativeButton(int negativeButtonText) {
        // The click listener is null because DialogShowListener attaches the real handlers to the
        // button views after the dialog is shown.
        builder.setNegativeButton(negativeButtonText, null);
    }

    public void setNeutralButton(int neutralButtonText) {
        builder.setNeutralButton(neutralButtonText, null);
    }

    public void setPositiveButton(int positiveButtonText) {
        builder.setPositiveButton(positiveButtonText, null);
    }

    public void setTitle(int titleId) {
        builder.setTitle(titleId);
    }

    /**
     * Resets both flags so a second show of the same CertDialog starts without an earlier answer.
     */
    void show(ButtonCallback callback, boolean cancelable) {
        setClosed(false);
        setResponded(false);
        if (builder == null)
            return;

        dialog = builder.create();
        if (dialog == null)
            return;

        // cancelable also decides below whether a dismissal counts as a negative answer.
        dialog.setCanceledOnTouchOutside(cancelable);

        // When dialog shown, setup the buttons to use button listener
        dialog.setOnShowListener(new DialogShowListener());

        // Stored in a field because the button handlers and the dismiss listener read it only when
        // their events fire.
        this.listener = callback;

        // Use a default one that marks the response and dismisses if callback not set
        if (callback == null) {
            // The default listener marks the prompt answered and then dismisses it.
            listener = new DefaultButtonListener(new WeakReference<CertDialog>(this));
        }

        // If not cancelable, no dismiss listener needed
        if (cancelable) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Example: the user taps outside the dialog, so responded and closed are both
                    // false and a negative click is generated. A button click sets responded
                    // before its dismiss, so it does not also produce a negative click.
                    if (!isResponded() && !isClosed() && listener != null) {
                        Log.i("BeaconRanger", "OnDissmis generates negative button effect");
                        listener.onNegative(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }

        // Set the flags before the dialog is shown
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        Window dialogWindow = dialog.getWindow();
        // Replaces the fresh LayoutParams with the window's own attributes, so the changes below
        // keep all other window settings.
        layout = dialogWindow.getAttributes();

        int gravity = Gravity.CENTER;
        layout.gravity = gravity;
        // Clearing this flag removes the darkness behind the dialog.
        layout.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.setAttributes(layout);

        // Showing fires DialogShowListener, which attaches the button handlers.
        dialog.show();
    }

    /**
     * Closes the current dialog
     */
    public void dismiss() {
        // Only a dialog that is showing is dismissed, but the flags are always updated.
        // closed=true makes the dismiss listener skip its negative click.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        setClosed(true);
        setResponded(false);
    }

    /**
     * Receives the shown DialogInterface and the AlertDialog button constant for each click.
     */
    interface ButtonCallback {
        void onNegative(DialogInterface dialog, int which);
        void onPositive(DialogInterface dialog, int which);
        void onNeutral(DialogInterface dialog, int which);
    }

    /**
     * Marks the owning dialog as responded when a button is clicked.
     */
    abstract static class WeakButtonListener implements ButtonCallback {
        /**
         * A weak reference, so the listener does not keep its CertDialog reachable. If the owner
         * has been collected, a click only logs.
         */
        private final WeakReference ownerRef;

        WeakButtonListener(WeakReference ownerRef) {
            this.ownerRef = ownerRef;
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
            Log.i("BeaconRanger", "Negative Button click");
            CertDialog owner = (CertDialog) ownerRef.get();

            if (owner != null)
                owner.setResponded(true);
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
            Log.i("BeaconRanger", "Positive Button click");
            CertDialog owner = (CertDialog) ownerRef.get();

            if (owner != null)
                owner.setResponded(true);
        }

        @Override
        public void onNeutral(DialogInterface dialog, int which) {
            Log.i("BeaconRanger", "Neutral Button click");
            CertDialog owner = (CertDialog) ownerRef.get();

            if (owner != null)
                owner.setResponded(true);
        }
    }

    /**
     * Marks a response and then dismisses
     */
    private class DefaultButtonListener extends WeakButtonListener {
        DefaultButtonListener(WeakReference ownerRef) {
            super(ownerRef);
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
            super.onNegative(dialog, which);
            // Dismissing after super marks the prompt answered, so the dismiss listener sees
            // responded=true.
            dialog.dismiss();
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
            super.onPositive(dialog, which);
            dialog.dismiss();
        }

        @Override
        public void onNeutral(DialogInterface dialog, int which) {
            super.onNeutral(dialog, which);
            dialog.dismiss();
        }
    }

    /**
     * The listener fired when the dialog is shown
     * Use to set custom button handlers
     */
    private class DialogShowListener implements DialogInterface.OnShowListener {
        @Override
        public void onShow(final DialogInterface dialogShown) {
            // The dialog comes from AlertDialog.Builder.create, so the cast holds.
            AlertDialog dialog = (AlertDialog) dialogShown;
            // Buttons are numbered: -1 = positive, -2 = negative, -3 = neutral

            View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // listener is read at click time, so this uses the callback from the most
                        // recent show.
                        listener.onPositive(dialogShown, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }

            View negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onNegative(dialogShown, AlertDialog.BUTTON_NEGATIVE);
                    }
                });
            }

            View neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onNeutral(dialogShown, AlertDialog.BUTTON_NEUTRAL);
                    }
                });
            }
        }
    }
}
