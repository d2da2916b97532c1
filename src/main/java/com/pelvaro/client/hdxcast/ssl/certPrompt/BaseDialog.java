/*
 * Wraps an AlertDialog.Builder so a caller first sets a title, icon, message, buttons, custom view
 * or single-choice list, and then calls showDialog. showDialog builds the dialog, sends button
 * clicks and outside-touch dismissals to one DialogClickListener, and shows the dialog centered
 * without dimming. Button handlers are attached in the show listener, replacing the builder's null
 * handlers, so a click does not close the dialog by itself and the listener decides instead. Two
 * synchronized flags, reset on each show, record whether a button was clicked or the application
 * dismissed the dialog. The dismiss listener reports any other dismissal as a negative click.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.Set;

public class BaseDialog {
    private static final String TAG = "HubScreen";
    /**
     * Set true by the DummyDialogClickListener family on any button click. The dismiss listener
     * reads it so that a click is not followed by a second, negative report.
     */
    private boolean isButtonClicked = false;
    /**
     * Set by dismiss() so that a closing the code asked for is not reported as the user declining.
     */
    private boolean isDismissedByApplication = false;
    final Context mContext;
    final Resources mRes;
    private final AlertDialog.Builder mBuilder;
    private final LayoutInflater mInflater;
    /**
     * Rebuilt from mBuilder on every showDialog, so builder settings made before that call apply
     * to the next dialog built.
     */
    private Dialog mDialog;
    /**
     * Listener for the current dialog. Button handlers and the dismiss listener read this field
     * when they fire, not when they are attached.
     */
    private DialogClickListener mClickListener;
    /**
     * Dialog Interface to control all the events on dialog
     */
    static interface DialogClickListener {

        /**
         * Callback function to notify click on dialog positive button
         */
        void onPositiveButtonClick(DialogInterface dialogInterface, int index);

        /**
         * Callback function to notify click on dialog negative button
         */
        void onNegativeButtonClick(DialogInterface dialogInterface, int index);

        /**
         * Callback function to notify click on dialog neutral button
         */
        void onNeutralButtonClick(DialogInterface dialogInterface, int index);

        /**
         * Callback function to notify on click on Dialog events.
         */
        void onClick(View textView);
    }

    static interface ItemClickListener {
        /**
         * Callback function to notify on Item click on Dialog.
         */
        void onClick(String item);
    }

    public BaseDialog(Context context, LayoutInflater inflator) {
        // The light device-default theme is fixed here, and every dialog built from this instance
        // uses it.
        mBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mContext = context;
        mRes = mContext.getResources();
        mInflater = inflator;
    }

    public Context getContext() {
        return mContext;
    }

    void setTitle(String titleString) {
        mBuilder.setTitle(titleString);
    }

    public void setTitle(int titleId) {
        mBuilder.setTitle(titleId);
    }

    void setTitleIcon(int titleIconIdentifier) {
        mBuilder.setIcon(titleIconIdentifier);
    }

    void setTitleIcon(Bitmap bitmap) {
        // A null bitmap returns early and leaves any icon set earlier in place.
        if (bitmap == null) {
            return;
        }

        Drawable iconDrawable = new BitmapDrawable(mRes, bitmap);
        mBuilder.setIcon(iconDrawable);
    }

    public void setMessage(String text) {
        mBuilder.setMessage(text);
    }

    public void setMessage(int textId) {
        mBuilder.setMessage(textId);
    }

    /**
     * The null handler is replaced once the dialog is shown: ShowDialogListener sets the button's
     * own click listener, so the click reaches mClickListener. The same holds for the negative and
     * neutral setters.
     */
    public void setPositiveButton(String text) {
        mBuilder.setPositiveButton(text, null);
    }

    public void setPositiveButton(int textId) {
        mBuilder.setPositiveButton(textId, null);
    }

    public void setNegativeButton(String text) {
        mBuilder.setNegativeButton(text, null);
    }

    public void setNegativeButton(int textId) {
        mBuilder.setNegativeButton(textId, null);
    }

    public void setNeutralButton(String text) {
        mBuilder.setNeutralButton(text, null);
    }

    public void setNeutralButton(int textId) {
        mBuilder.setNeutralButton(textId, null);
    }

    void setCustomView(int layoutId) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied
        // against a container.
        mBuilder.setView(mInflater.inflate(layoutId, null));
    }

    void setCustomView(View view) {
        mBuilder.setView(view);
    }


    void setSingleChoiceList(Set<String> items,  final ItemClickListener clickListener) {
        // The set's iteration order fixes each item's index, and the callback maps the clicked
        // index back through this same array, so the string passed on matches the row shown.
        final CharSequence[] charItems = items.toArray(new CharSequence[items.size()]);
        // -1 starts with no row checked; a row click is reported to clickListener and does not
        // close the dialog.
        mBuilder.setSingleChoiceItems(charItems, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                clickListener.onClick(charItems[item].toString());
            }
        });
    }

    /**
     * Display dialog to the user with cancel option.
     */
    public void showDialog(boolean cancelable) {
        // A null listener makes showDialog install WrapperDialogClickListener, which logs the
        // click, sets the clicked flag and closes the dialog.
        showDialog(null, cancelable);
    }


    /**
     * Display dialog to the user with cancel option.
     */
    void showDialog(DialogClickListener clickListener, boolean cancelable) {
        // Both flags are cleared first so that a result recorded for an earlier dialog from this
        // instance cannot suppress the dismiss report of this one.
        setDismissedByApplication(false);
        setButtonClicked(false);

        if(mBuilder == null) {
            return;
        }
        mDialog = mBuilder.create();
        if(mDialog == null) {
            return;
        }
        // cancelable controls only closing by an outside touch and, below, whether such a
        // dismissal is reported; it is not passed to setCancelable.
        mDialog.setCanceledOnTouchOutside(cancelable);
        mDialog.setOnShowListener(new ShowDialogListener());



        mClickListener = clickListener;
        if(mClickListener == null) {
            mClickListener = new WrapperDialogClickListener(new WeakReference<BaseDialog>(this));
        }

        if(cancelable) {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Example: the user taps outside a cancelable dialog, no button was clicked
                    // and dismiss() was not called, so the listener gets onNegativeButtonClick
                    // with BUTTON_NEGATIVE, just as if the negative button had been pressed. A
                    // caller-supplied listener that closes the dialog without extending
                    // DummyDialogClickListener never sets the clicked flag, so its closing also
                    // ends up here.
                    if(!isButtonClicked() && !isDismissedByApplication() && mClickListener != null) {
                        Log.i(TAG, "OnDissmis generates negative button effect");
                        mClickListener.onNegativeButtonClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }


        // center the dialog and don't dim the content behind it
        new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // The attributes are written back before show() so the window opens already centered.
        window.setAttributes(layoutParams);

        mDialog.show();
    }

    /**
     * Dismiss dialog from screen
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        // Marks the closing as the application's, so the dismiss listener does not turn it into a
        // negative click. When no dialog was ever built, only the flags change.
        setDismissedByApplication(true);
        setButtonClicked(false);
    }

    /**
     * Runs once the dialog is shown, when AlertDialog's buttons exist. Replacing each button's
     * View listener bypasses the builder's handler and its automatic dismissal, so mClickListener
     * alone decides whether the dialog closes.
     */
    private class ShowDialogListener implements DialogInterface.OnShowListener {
        @Override
        public void onShow(final DialogInterface dialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // getButton gives null for a button never set on the builder, so only the configured
            // buttons are wired.
            if(button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClickListener.onPositiveButtonClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }

            button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClickListener.onNegativeButtonClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                    }
                });
            }

            button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if(button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClickListener.onNeutralButtonClick(dialog, AlertDialog.BUTTON_NEUTRAL);
                    }
                });
            }
        }
    }

    /**
     * <p>
     *  Default Dialog Click listener, which only logs and records the click.
     * <p/>
     */
    static class DummyDialogClickListener implements DialogClickListener {
        /**
         * Each callback resolves this reference and does nothing beyond logging once it yields
         * null.
         */
        private final WeakReference<BaseDialog> mDialogRef;
        DummyDialogClickListener(WeakReference<BaseDialog> dialog) {
            mDialogRef = dialog;
        }

        /**
         * Callback function to notify click on dialog positive button
         */
        public void onPositiveButtonClick(DialogInterface dialogInterface, int index) {
            Log.i(TAG, "Positive Button click");
            BaseDialog baseDialog = mDialogRef.get();
            if(baseDialog != null)
                baseDialog.setButtonClicked(true);
        }

        /**
         * Callback function to notify click on dialog negative button
         */
        public void onNegativeButtonClick(DialogInterface dialogInterface, int index) {
            Log.i(TAG, "Negative Button click");
            BaseDialog baseDialog = mDialogRef.get();
            if(baseDialog != null)
                baseDialog.setButtonClicked(true);
        }

        /**
         * Callback function to notify click on dialog neutral button
         */
        public void onNeutralButtonClick(DialogInterface dialogInterface, int index) {
            Log.i(TAG, "Neutral Button click");
            BaseDialog baseDialog = mDialogRef.get();
            if(baseDialog != null)
                baseDialog.setButtonClicked(true);
        }

        /**
         * Callback function to notify on click on Dialog events.
         */
        public void onClick(View textView) {
            Log.i(TAG, "On Click");
            BaseDialog baseDialog = mDialogRef.get();
            // Closes through BaseDialog.dismiss(), so the closing counts as the application's and
            // raises no negative report.
            if(baseDialog != null)
                baseDialog.dismiss();
        }
    }


    /**
     * Records the click through the parent class, then closes the dialog. Because the flag is set
     * before dismiss(), the dismiss listener sees the click and sends no second, negative result.
     */
    private class WrapperDialogClickListener extends DummyDialogClickListener {
        WrapperDialogClickListener(WeakReference<BaseDialog> dialog) {
            super(dialog);
        }

        public void onPositiveButtonClick(DialogInterface dialogInterface, int index) {
            super.onPositiveButtonClick(dialogInterface, index);
            dialogInterface.dismiss();
        }

        public void onNegativeButtonClick(DialogInterface dialogInterface, int index) {
            super.onNegativeButtonClick(dialogInterface, index);
            dialogInterface.dismiss();
        }

        public void onNeutralButtonClick(DialogInterface dialogInterface, int index) {
            super.onNeutralButtonClick(dialogInterface, index);
            dialogInterface.dismiss();
        }
    }

    /**
     * Item listener that only logs the selected string.
     */
    static class DummyItemClickListener implements ItemClickListener {
        /**
         * Callback function to notify on Item click on Dialog.
         */
        public void onClick(String item) {
            Log.i(TAG, "Item Clicked at index: item:" + item);

        }
    }

    /**
     * All four flag accessors synchronize on this instance, so reads and writes of the two flags
     * are ordered across threads.
     */
    private synchronized void setButtonClicked(boolean val) {
        isButtonClicked = val;
    }

    private synchronized void setDismissedByApplication(boolean val) {
        isDismissedByApplication = val;
    }

    private synchronized boolean isButtonClicked() { return isButtonClicked; }



    private synchronized boolean isDismissedByApplication() { return isDismissedByApplication; }
}
