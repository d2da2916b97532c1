/*
 * Collects alert settings through setters and, in showDialog, builds and shows one AlertDialog
 * from them through AlertDialog.Builder. Button listeners are wrapped so that a press first
 * dismisses the built dialog and then calls the caller's listener. A dismiss listener created in
 * showDialog clears the showing state, wakes any thread waiting on the inherited lock, and tells a
 * DialogActivity host. Setters must be called before showDialog, since the dialog is built only
 * there and later changes do not reach it.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogActivity;

import java.util.HashMap;

import app.dialog.BaseDialog;

public class AlertDialogWrapper extends BaseDialog {
    /**
     * Null until showDialog builds it, so getDialog and the wrapped button listeners depend on
     * showDialog having run.
     */
    private AlertDialog dialog = null;
    private AlertDialog.Builder builder = null;
    /**
     * Boxed so that null means never set, in which case the builder or dialog default is left
     * alone.
     */
    private Boolean cancelable = null;
    private Boolean canceledOnTouchOutside = null;
    private View customView = null;
    private int titleResId = 0;
    private String title = null;
    private int iconResId = 0;
    private String message = null;
    private int messageResId = 0;
    private DialogInterface.OnCancelListener cancelListener = null;
    private DialogInterface.OnDismissListener dismissListener = null;
    /**
     * Rebuilt on each showDialog call because it captures that call's activity.
     */
    private DialogInterface.OnDismissListener internalDismissListener = null;
    private CharSequence[] items = null;
    private DialogInterface.OnClickListener itemListener = null;
    /**
     * Passed to the builder only when items is non-null, so its default of 0 matters only after
     * setItems.
     */
    private int checkedItem;

    class AlertButton {
        int labelResId = 0;

        private DialogInterface.OnClickListener wrappedListener;

        /**
         * The wrapper dismisses before calling the caller, so the caller's listener runs after
         * dismiss has been requested. A null listener still gives a button that only dismisses.
         */
        void wrapListener(final DialogInterface.OnClickListener listener) {
            wrappedListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            };
        }
    }

    /**
     * Raw map from the boxed button constant to its AlertButton. Calling setButton twice with the
     * same constant replaces the first button.
     */
    private HashMap buttons = new HashMap();

    public void showDialog(final Activity activity) {
        builder = new AlertDialog.Builder(activity);

        AlertButton buttonPos = (AlertButton) buttons.get(AlertDialog.BUTTON_POSITIVE);
        AlertButton buttonNeu = (AlertButton) buttons.get(AlertDialog.BUTTON_NEUTRAL);
        AlertButton buttonNeg = (AlertButton) buttons.get(AlertDialog.BUTTON_NEGATIVE);

        if (getTitleResId() != 0) {
            builder.setTitle(getTitleResId());
        }
        // Applied after the resource title, so a string title wins when both are set.
        if (title != null) {
            builder.setTitle(title);
        }
        if (getIconResId() != 0) {
            builder.setIcon(getIconResId());
        }
        if (getMessage() != null) {
            builder.setMessage(getMessage());
        }
        // Applied after the string message, so the resource message wins when both are set.
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        // A button whose label id is 0 is skipped, even if it was registered with setButton.
        if (buttonPos != null && buttonPos.labelResId != 0) {
            builder.setPositiveButton(buttonPos.labelResId, buttonPos.wrappedListener);
        }
        if (buttonNeg != null && buttonNeg.labelResId != 0) {
            builder.setNegativeButton(buttonNeg.labelResId, buttonNeg.wrappedListener);
        }
        if (buttonNeu != null && buttonNeu.labelResId != 0) {
            builder.setNeutralButton(buttonNeu.labelResId, buttonNeu.wrappedListener);
        }
        if (cancelable != null) {
            builder.setCancelable(cancelable);
        }
        // Set even when null, which leaves the dialog with no cancel callback.
        builder.setOnCancelListener(cancelListener);

        internalDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                showing = false;
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }

                // Wake up a thread that is blocked until this dialog is dismissed.
                if (isInitialized()) {
                    synchronized (getLock()) {
                        getLock().notify();
                    }
                }
                if (activity instanceof DialogActivity) {
                    ((DialogActivity) activity).onDialogDismissed();
                }
            }
        };

        builder.setOnDismissListener(internalDismissListener);
        if (items != null) {
            builder.setSingleChoiceItems(items, checkedItem, itemListener);
        }

        dialog = builder.create();
        // Set on the created dialog rather than the builder, after all builder calls are done.
        if (customView != null) {
            dialog.setView(customView);
        }
        if (canceledOnTouchOutside != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }

        // When the activity is null or finishing, the dialog is built but not shown and showing is
        // not set to true.
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
            showing = true;
        }
    }

    public AlertDialog getDialog() {
        return dialog;
    }



    public void setButton(int which, int labelResId, DialogInterface.OnClickListener listener) {
        AlertButton button = new AlertButton();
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

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setCustomView(View view) {
        this.customView = view;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener itemListener) {
        this.items = items;
        this.checkedItem = checkedItem;
        this.itemListener = itemListener;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private int getIconResId() {
        return iconResId;
    }
    private String getMessage() {
        return message;
    }

    private int getTitleResId() {
        return titleResId;
    }

    /**
     * Gives code in this package the caller's dismiss listener, which is separate from the
     * internal listener installed on the dialog.
     */
    static DialogInterface.OnDismissListener getUserDismissListener(AlertDialogWrapper alertDialog) {
        return alertDialog.dismissListener;
    }
}
