/*
 * Shows a non-cancelable dialog that offers to clear the app's data. Its positive button opens a
 * ConfirmDialog on the current activity, and confirming there clears all application user data
 * through ActivityManager.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import resources.ResourceIds;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.lang.ref.WeakReference;

public class ClearDataDialog extends BaseDialog {
    public ClearDataDialog(Context context, LayoutInflater inflater) { super(context, inflater);
    }

    /**
     * Sets the title, message and positive button label, then shows the dialog;
     * setCancelable(false) and the false touch-outside flag leave the button as the way forward.
     */
    public void showClearDataDialog(){

        setIcon(ResourceIds.clearDataTitle);
        setLayoutResource(ResourceIds.clearDataMessage);
        setMessageResource(ResourceIds.clearDataLabel);
        setCancelable(false);
        showDialog(new ClearDataButtonListener(new WeakReference<BaseDialog>(this)), false);



    }

    /**
     * A positive press marks this dialog clicked but does not dismiss it, then asks for
     * confirmation; other buttons keep the base handling.
     */
    private class ClearDataButtonListener extends DialogButtonHandler
    {
        ClearDataButtonListener( WeakReference<BaseDialog> dialog) {
            super(dialog);
        }


        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            super.onPositiveClick(dialog, which);
            //showing the confirmation dialog
            new ConfirmDialog(CitrixApplication.getInstance().getCurrentActivity(), CitrixApplication.getInstance().getCurrentActivity().getLayoutInflater()).
                    showConfirm(ResourceIds.clearDataLabel, ResourceIds.clearDataConfirmMessage, settings.Defaults.positiveLabel, settings.Defaults.negativeLabel, () ->{clearAppData();}, () -> {doNothing();});
        }

        /**
         * clearApplicationUserData erases the app's data and stops the app.
         */
        private static void clearAppData()
        {
            ActivityManager am = (ActivityManager) CitrixApplication.getInstance().getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData();
        }

        /**
         * Cancel action of the confirmation, which leaves everything unchanged.
         */
        private static void doNothing()
        {
        }

    }

}
