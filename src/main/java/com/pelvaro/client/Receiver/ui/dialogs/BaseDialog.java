/*
 * Builds an AlertDialog by feeding setter calls into a shared builder, then showDialog creates and
 * shows it with a ButtonListener, or a DismissingButtonListener when none is given. Once the
 * dialog is shown, OnShowButtonBinder sends each existing button's presses to that listener, and
 * the handlers mark the dialog as clicked. The clicked and dismissed flags let onDismissed, and
 * the optional back-key hook, report any other dismissal as a negative click. The button handlers
 * also work with TestEnvironment idling through checkIdle and restoreIfIdle. findViewById,
 * isShowing and installKeyListener use the created dialog, so showDialog must run first.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.TestEnvironment;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Wraps an AlertDialog.Builder. After show, button clicks go through a ButtonListener, and two
 * flags make a dismissal without a button press count as a negative click.
 */
public class BaseDialog {
    /**
     * Receives button presses once the dialog is shown; onClick is the View-level hook, which the
     * default handler uses to dismiss.
     */
    public interface ButtonListener {

        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onNeutralClick(DialogInterface dialog, int which);

        void onClick(View v);
    }

    /**
     * Default reaction to buttons: each press sets clicked, so the dismiss that follows is not
     * turned into a negative click, then calls restoreIfIdle. The dialog is held weakly, so the
     * flag steps are skipped once it has been collected.
     */
    public static class DialogButtonHandler implements ButtonListener {
        private final WeakReference<BaseDialog> reference;
        public DialogButtonHandler(WeakReference<BaseDialog> dialog) {
            reference = dialog;
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            AppLogger.warn("BDialog", "Negative Button click");
            BaseDialog d = reference.get();
            if(d != null) {
                d.setClicked(true);
                d.restoreIfIdle();
            }
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            AppLogger.warn("BDialog", "Positive Button click");
            BaseDialog d = reference.get();
            if(d != null) {
                d.setClicked(true);
                d.restoreIfIdle();
            }
        }

        @Override
        public void onNeutralClick(DialogInterface dialog, int which) {
            AppLogger.warn("BDialog", "Neutral Button click");
            BaseDialog d;
            d = reference.get();
            if(d != null) {
                d.setClicked(true);
                d.restoreIfIdle();
            }

            // Opens learnMoreUrl with an ACTION_VIEW intent when it is set; any exception from
            // building or starting the intent is logged instead of propagating.
            try {
                if (reference.get().learnMoreUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reference.get().learnMoreUrl));
                    reference.get().context.startActivity(intent);
                }

            } catch (Exception e) {
                AppLogger.warn("BaseDialog", "Unable to open the learnMoreUrl with following error:: " + e.getMessage());
            }
        }

        /**
         * Closes the dialog through dismissDialog, which also marks it dismissed, so no negative
         * click follows.
         */
        @Override
        public void onClick(View v) {
            AppLogger.warn("BDialog", "On Click");
            BaseDialog d = reference.get();
            if(d != null) {
                d.dismissDialog();
            }
        }
    }

    /**
     * Used when showDialog gets no listener: it runs the base handling, then dismisses, because
     * the rebound buttons no longer close the dialog on their own. Since clicked is set first,
     * that dismiss reaches onDismissed without producing a negative click.
     */
    private class DismissingButtonListener extends DialogButtonHandler {
        DismissingButtonListener( WeakReference<BaseDialog> dialog) {
            super(dialog);
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            super.onNegativeClick(dialog, which);
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            super.onPositiveClick(dialog, which);
            dialog.dismiss();
        }

        @Override
        public void onNeutralClick(DialogInterface dialog, int which) {
            super.onNeutralClick(dialog, which);
            dialog.dismiss();
        }
    }

    /**
     * Runs once the AlertDialog's buttons exist. Replacing each button's click listener overrides
     * the one the builder installed, so a press no longer dismisses by itself and instead reaches
     * the current listener with the matching BUTTON_ constant; buttons that were never configured
     * come back null and are skipped.
     */
    private class OnShowButtonBinder implements DialogInterface.OnShowListener {
        private void onPositiveClick(DialogInterface dialog, View v) {
            BaseDialog.this.listener.onPositiveClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }

        private void onNegativeClick(DialogInterface dialog, View v) {
            BaseDialog.this.listener.onNegativeClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }

        private void onNeutralClick(DialogInterface dialog, View v) {
            BaseDialog.this.listener.onNeutralClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        }

        @Override
        public void onShow(DialogInterface dialog) {
            final AlertDialog alertDialog = (AlertDialog) dialog;
            View button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setOnClickListener(v -> onPositiveClick(alertDialog, v));
            }

            button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                button.setOnClickListener(v -> onNegativeClick(alertDialog, v));
            }

            button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null) {
                button.setOnClickListener(v -> onNeutralClick(alertDialog, v));
            }
        }
    }
    /**
     * Base for item listeners that only logs the chosen item text; subclasses can override
     * onItemClick.
     */
    static abstract class ItemClickLogger implements ItemClickListener {
        public void onItemClick(String text) {
            AppLogger.warn("BDialog", "Item Clicked at index: item:" + text);
        }
    }
    interface ItemClickListener {
        void onItemClick(String text);
    }
    /**
     * Holds every setting until showDialog calls create; builder changes made after that do not
     * reach the dialog already created.
     */
    private final AlertDialog.Builder dialogBuilder;


    private ButtonListener listener;
    /**
     * clicked is set by a button press and dismissed by dismissDialog; either one stops
     * onDismissed and onBackKey from reporting a negative click. Both are read and written through
     * the synchronized accessors.
     */
    private boolean clicked = false;
    private boolean dismissed = false;
    /**
     * Whether the test idling resource was idle when the dialog was shown; restoreIfIdle compares
     * against it.
     */
    private boolean wasIdle = false;
    /**
     * Cast to Activity by dismissDialog and setButtonEnabled, so those two need an Activity
     * context.
     */
    final Context context;
    final Resources resources;
    /**
     * Opened by the neutral handler when non-null; setBodyResource clears it.
     */
    private String learnMoreUrl;
    private Dialog dialog;

    /**
     * Only creates the builder; no dialog exists until showDialog.
     */
    public BaseDialog(Context context, LayoutInflater inflater) {
        this.dialogBuilder = new AlertDialog.Builder(context);
        this.context = context;
        this.resources = context.getResources();
    }

    private synchronized boolean isClicked() {
        return clicked;
    }
    private synchronized boolean isDismissed() {
        return dismissed;
    }

    /**
     * Reports a back key release as a negative click while neither flag is set; returning false
     * leaves the key to the dialog's default handling.
     */
    private boolean onBackKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (!isClicked() && !isDismissed()) {
            if (listener != null)
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                listener.onNegativeClick(d, DialogInterface.BUTTON_NEGATIVE);
        }
        return false;
    }

    /**
     * index comes from the single-choice click and points into the array built by showItems.
     */
    private static void dispatchItemClick(ItemClickListener listener, CharSequence[] array, DialogInterface dialog, int index) {
        listener.onItemClick(array[index].toString());
    }

    /**
     * Turns a dismissal not caused by a button press or by dismissDialog, such as a touch outside,
     * into a negative click.
     */
    private void onDismissed(DialogInterface dialog) {
        if (!isClicked() && !isDismissed()) {
            if (listener != null) {
                AppLogger.warn("BDialog", "OnDissmis generates negative button effect");
                listener.onNegativeClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }

    private synchronized void setClicked(boolean flag) {
        clicked = flag;
    }

    private synchronized void setDismissed(boolean flag) {
        dismissed = flag;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        dialogBuilder.setOnCancelListener(onCancelListener);
    }

    /**
     * Sets the positive button label from a string resource; its null click listener is replaced
     * by OnShowButtonBinder after show.
     */
    public void setMessageResource(int resourceId) {
        dialogBuilder.setPositiveButton(resourceId, null);
    }

    /**
     * Sets the positive button label from literal text.
     */
    public void setMessage(String message) {
        dialogBuilder.setPositiveButton(message, null);
    }

    /**
     * Lists the items as single-choice rows in the set's iteration order, with none preselected
     * (-1); a tap passes that row's text to listener.
     */
    void showItems(Set<String> items, ItemClickListener listener) {
        final CharSequence[] array = items.toArray(new CharSequence[items.size()]);
        dialogBuilder.setSingleChoiceItems(array, -1,
                (dialog, which) -> dispatchItemClick(listener, array, dialog, which));
    }

    /**
     * Ends the idling that checkIdle began, but only when the resource was busy at show time and
     * is idle now.
     */
    void restoreIfIdle() {
        boolean isIdleNow = TestEnvironment.getIdlingResource().isIdleNow();
        if (!wasIdle && isIdleNow) {
            TestEnvironment.endIdling();
        }

    }

    /**
     * Called right after show: records the current idle state and begins idling if the resource
     * was busy.
     */
    void checkIdle() {
        wasIdle = TestEnvironment.getIdlingResource().isIdleNow();
        if (!wasIdle) {
            TestEnvironment.beginIdling();
        }
    }

    /**
     * Sets the dialog title from a string resource.
     */
    public void setIcon(int iconId) {
        dialogBuilder.setTitle(iconId);
    }

    /**
     * Sets the dialog title to the given text.
     */
    void setIconUrl(String url) {
        dialogBuilder.setTitle(url);
    }

    /**
     * Sets the title icon from a drawable resource.
     */
    void setTitleIcon(int iconId) {
        dialogBuilder.setIcon(iconId);
    }

    /**
     * Each call resets both flags, creates a fresh dialog from the builder and shows it; cancel
     * decides whether a touch outside cancels it. The listeners are attached before show, so they
     * apply to this showing.
     */
    public void showDialog(ButtonListener buttonListener, boolean cancel) {
        setDismissed(false);
        setClicked(false);
        if (dialogBuilder == null) {
            return;
        }
        this.dialog = dialogBuilder.create();
        if (this.dialog == null) {
            return;
        }

        this.dialog.setCanceledOnTouchOutside(cancel);
        this.dialog.setOnShowListener(new OnShowButtonBinder());

        listener = buttonListener;
        // With no listener given, each button press closes the dialog through
        // DismissingButtonListener.
        if (buttonListener == null) {
            listener = new DismissingButtonListener(new WeakReference<BaseDialog>(this));
        }
        this.dialog.setOnDismissListener(dialog -> onDismissed(dialog));
        this.dialog.show();
        checkIdle();
    }

    public void show(boolean cancel) {
        showDialog(null, cancel);
    }

    /**
     * Dismisses only while the Activity's window is shown and the Activity is neither finishing
     * nor destroyed; the flags are updated either way.
     */
    public void dismissDialog() {
        if (((Activity) context).getWindow().getDecorView().isShown() &&
                !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // dismissed true keeps onDismissed from reporting a negative click, and clicked is reset
        // for the next show.
        setDismissed(true);
        setClicked(false);

    }

    /**
     * Needs showDialog to have created the dialog first.
     */
    public View findViewById(int resourceId) {
        return dialog.findViewById(resourceId);
    }

    public Context getContext() {
        return context;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * which is a DialogInterface.BUTTON_ constant; the same Activity-state check as dismissDialog
     * applies.
     */
    public void setButtonEnabled(int which, Boolean enable) {
        if (((Activity) context).getWindow().getDecorView().isShown() &&
                !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            if (dialog != null && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(which).setEnabled(enable);
            }
        }
    }



    /**
     * When false, the back key and a touch outside do not cancel the dialog.
     */
    public void setCancelable(boolean cancelable) {
        dialogBuilder.setCancelable(cancelable);
    }

    void setCustomView(View view) {
        dialogBuilder.setView(view);
    }

    /**
     * Sets the dialog message from a string resource.
     */
    public void setLayoutResource(int resId) {
        dialogBuilder.setMessage(resId);
    }


    /**
     * Sets the dialog message from literal text.
     */
    public void setButtonText(String text) {
        dialogBuilder.setMessage(text);
    }

    /**
     * Sets the negative button label from a string resource.
     */
    public void setIconResource(int drawableId) {
        dialogBuilder.setNegativeButton(drawableId, null);
    }

    /**
     * Sets the negative button label from literal text.
     */
    public void setTitleText(String title) {
        dialogBuilder.setNegativeButton(title, null);
    }

    /**
     * Must follow showDialog, because it sets the key listener on the created dialog; key events
     * then go to onBackKey.
     */
    public void installKeyListener() {
        dialog.setOnKeyListener((dialog, keyCode, event) ->
                BaseDialog.this.onBackKey(dialog, keyCode, event));
    }

    /**
     * Sets the neutral button label from a string resource and clears learnMoreUrl, so a neutral
     * press only records the click.
     */
    public void setBodyResource(int viewId) {
        this.learnMoreUrl = null;
        dialogBuilder.setNeutralButton(viewId, null);
    }

}
