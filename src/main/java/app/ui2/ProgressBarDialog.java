/*
 * Collects progress dialog settings and, in showDialog, either hands off to CalraNiaDialogHelper
 * when DeviceType reports ready or builds and shows a ProgressDialog. Buttons are wrapped so a
 * press dismisses the progress dialog before the caller's listener runs. The dismiss listener
 * clears the inherited showing state and tells a DialogActivity host. updateMessage can change the
 * text afterward, but only once a ProgressDialog has been built.
 */
package app.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.calrania.CalraNiaDialogHelper;
import app.inspect.DeviceType;

import com.pelvaro.util.LogFacade;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogActivity;

import java.util.HashMap;

import app.dialog.BaseDialog;

/**
 * The ProgressBarDialog class is a wrapper for the ProgressDialog class.
 */
public class ProgressBarDialog extends BaseDialog {

    /**
     * Zero means no message is set and is skipped in showDialog.
     */
    private int messageResId = 0;
    private DialogInterface.OnCancelListener cancelListener = null;
    /**
     * Boxed so that null can mean never set.
     */
    private Boolean cancelable = null;
    private Boolean indeterminate = null;
    /**
     * Raw map from the boxed button constant to its ProgressButton; a repeated constant replaces
     * the earlier button.
     */
    private HashMap buttons = new HashMap();
    /**
     * Stays null, or keeps its earlier value, when showDialog takes the CalraNiaDialogHelper path.
     */
    private ProgressDialog progressDialog = null;

    class ProgressButton {
        int labelResId = 0;
        private DialogInterface.OnClickListener listener;

        /**
         * The field is shadowed by the parameter, so the wrapper calls the caller's listener, not
         * itself.
         */
        void wrapListener(final DialogInterface.OnClickListener listener) {
            this.listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getProgressDialog().dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            };
        }
    }

    private DialogInterface.OnDismissListener dismissListener = null;

    public void showDialog(final Activity activity) {

        // On this path no ProgressDialog is built and showing is not changed. The activity must be
        // a FragmentActivity here, or the cast throws ClassCastException.
        if (DeviceType.isReady()) {
            LogFacade.logVerbose("ProgressBarSeamless", "Inspect Connection is enabled, Showing Inspect Connection dialog");
            CalraNiaDialogHelper.getInstance().show(((FragmentActivity) activity).getSupportFragmentManager());
            return;
        }
        LogFacade.logVerbose("ProgressBarSeamless", "Inspect Connection is Disabled, Showing ProgressBarSeamless dialog");
        progressDialog = new ProgressDialog(activity);

        ProgressButton buttonPos = (ProgressButton) buttons.get(ProgressDialog.BUTTON_POSITIVE);
        ProgressButton buttonNeu = (ProgressButton) buttons.get(ProgressDialog.BUTTON_NEUTRAL);
        ProgressButton buttonNeg = (ProgressButton) buttons.get(ProgressDialog.BUTTON_NEGATIVE);

        if (messageResId != 0) {
            // Resolves the message string through the activity's resources at show time.
            progressDialog.setMessage(activity.getResources().getString(messageResId));
        }
        // A button with label id 0 is skipped even if registered.
        if (buttonPos != null && buttonPos.labelResId != 0) {
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, activity.getResources().getString(buttonPos.labelResId),
                    buttonPos.listener);
        }
        if (buttonNeg != null && buttonNeg.labelResId != 0) {
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getResources().getString(buttonNeg.labelResId),
                    buttonNeg.listener);
        }
        if (buttonNeu != null && buttonNeu.labelResId != 0) {
            progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, activity.getResources().getString(buttonNeu.labelResId),
                    buttonNeu.listener);
        }
        if (cancelable != null) {
            progressDialog.setCancelable(cancelable);
        }

        if (indeterminate != null) {
            progressDialog.setIndeterminate(indeterminate);
        }

        // Set even when null, which leaves no cancel callback.
        progressDialog.setOnCancelListener(cancelListener);

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                showing = false;
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                if (activity instanceof DialogActivity) {
                    ((DialogActivity) activity).onDialogDismissed();
                }
            }
        });
        progressDialog.setCancelable(cancelable);
        progressDialog.setIndeterminate(indeterminate);
        // Shows only when the activity is not finishing and the dialog is not already showing;
        // showing becomes true only after show is called.
        if (progressDialog != null && !activity.isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
            showing = true;
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void setButton(int which, int labelResId, DialogInterface.OnClickListener listener) {
        ProgressButton button = new ProgressButton();
        button.labelResId = labelResId;
        button.wrapListener(listener);
        buttons.put(which, button);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.cancelListener = onCancelListener;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    /**
     * Does nothing when resId is 0, context is null, or no ProgressDialog has been built yet, for
     * example after the CalraNiaDialogHelper path. The string is resolved twice, once for the
     * dialog and once for the log line.
     */
    public void updateMessage(Context context, int resId) {
        if(resId == 0 || context == null){return;}
        if(progressDialog != null) {
            progressDialog.setMessage(context.getResources().getString(resId));
            LogFacade.logVerbose("LaunchExperience", "Update Message: " + context.getResources().getString(resId));
        }
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    /**
     * Gives code in this package the caller's dismiss listener, separate from the listener
     * installed in showDialog.
     */
    static DialogInterface.OnDismissListener getUserDismissListener(ProgressBarDialog dialog) {
        return dialog.dismissListener;
    }
}
