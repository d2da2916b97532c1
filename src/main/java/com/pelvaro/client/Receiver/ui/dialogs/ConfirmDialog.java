/*
 * A yes/no dialog that runs one of two Runnables, chosen by the button pressed. showConfirm sets
 * the title icon, layout, message and message icon, then shows the dialog with a
 * ConfirmClickListener. That listener lets the base DialogButtonHandler act first, then runs the
 * matching action, then dismisses the dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;

public class ConfirmDialog  extends BaseDialog
{
    /**
     * Each button handler runs the base handler first, then its action, then dismisses; neither
     * action may be null.
     */
    private class ConfirmClickListener extends DialogButtonHandler
    {
        private final Runnable positiveAction;
        private final Runnable negativeAction;

        ConfirmClickListener(WeakReference<BaseDialog> dlg, Runnable positiveAction, Runnable negativeAction)
        {
            super(dlg);
            this.positiveAction = positiveAction;
            this.negativeAction = negativeAction;
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            super.onNegativeClick(dialog, which);
            negativeAction.run();
            dialog.dismiss();
        }
        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            super.onPositiveClick(dialog, which);
            positiveAction.run();
            dialog.dismiss();
        }
    }

    public ConfirmDialog(Context hostContext,LayoutInflater factory)
    {
        super(hostContext, factory);
    }

    public void showConfirm(int icon,int layout, int msg, int msgIcon, Runnable okayAction, Runnable cancelAction)
    {
        setIcon(icon);
        setLayoutResource(layout);
        setMessageResource(msg);
        setIconResource(msgIcon);
        // The listener holds the dialog only through a WeakReference, so it does not keep the
        // dialog reachable by itself.
        showDialog(new ConfirmClickListener(new WeakReference<BaseDialog>(this),
                okayAction,cancelAction),true);
    }
}
