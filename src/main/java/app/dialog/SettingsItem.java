/*
 * Template for building and showing an AlertDialog: subclasses supply the view, title and buttons,
 * and show calls them in a fixed order. Dismissal updates BaseDialog's flags and wakes a thread
 * waiting on its lock.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public abstract  class SettingsItem extends BaseDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    public AlertDialog getDialog() {
        return dialog;
    }

    public int getThemeResId() {
        return 0;
    }

    public abstract View createView(LayoutInflater inflater);

    public abstract void setupTitle(AlertDialog dialog);

    public abstract void bindView(View view, Activity activity);

    public abstract void setupButtons(AlertDialog dialog);

    public void onDialogShown(AlertDialog dialog) {
    }

    /**
     * bindView runs before the dialog exists, so getDialog cannot be used there. Buttons are set
     * before show, and a finishing activity skips showing, which leaves showing false.
     */
    public final void show(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = createView(inflater);
        bindView(view, context);

        dialogBuilder = new AlertDialog.Builder(context, getThemeResId());
        dialog = dialogBuilder.setView(view).create();
        dialog.setOnDismissListener(d -> onDismissed(d));
        setupTitle(dialog);
        setupButtons(dialog);

        if (!context.isFinishing()) {
            dialog.show();
            showing = true;
            onDialogShown(dialog);
        }

    }

    /**
     * notify needs the lock's monitor, hence the synchronized block; it wakes one waiter and only
     * when initialized is true.
     */
    private void onDismissed(DialogInterface d) {
        dismissed = true;
        showing = false;
        if (isInitialized()) {
            synchronized (getLock()) {
                getLock().notify();
            }
        }
    }
}
