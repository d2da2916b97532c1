package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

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

/**
 * BaseClass for providing the basic interface methods to the Dialog It uses
 * AlertDialog sdk to perform all the actions
 */
public class BaseDialog {
    private static final String TAG = "BeaconRanger";
    final Context mContext;

    final Resources mRes;
    private final LayoutInflater mInflater;
    private Dialog mDialog;

    private final AlertDialog.Builder mBuilder;
    private DialogClickListener mClickListener;

    private boolean isButtonClicked = false;
    private boolean isDismissedByApplication = false;

    /**
     * Initialize the super class
     *
     * @param mContext
     *            - android context
     * @param inflater
     *            - inflater used for custom content views
     */
    public BaseDialog(Context mContext, LayoutInflater inflater) {
        mBuilder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.mContext = mContext;
        mRes = this.mContext.getResources();
        mInflater = inflater;
    }

    /**
     * Returns the context associated with dialog
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the Title of the Dialog
     *
     * @param title
     *            - Dialog title to be set
     */
    void setTitle(String title) {
        mBuilder.setTitle(title);
    }

    /**
     * Sets the Title of the Dialog
     *
     * @param titleResID
     *            - Resource id for the title to be set
     */
    public void setTitle(int titleResID) {
        mBuilder.setTitle(titleResID);
    }

    /**
     * Sets the icon of the dialog.
     *
     * @param iconResID
     *            - Resource id for the icon to be set
     */
    void setTitleIcon(int iconResID) {
        mBuilder.setIcon(iconResID);
    }

    /**
     * Sets the icon of the dialog.
     *
     * @param iconBitmap
     *            - Bitmap icon to be set
     */
    void setTitleIcon(Bitmap iconBitmap) {
        if (iconBitmap == null) {
            return;
        }

        Drawable iconDrawable = new BitmapDrawable(mRes, iconBitmap);
        mBuilder.setIcon(iconDrawable);
    }

    /**
     * Sets the message which will be shown as part of the dialog.
     *
     * @param message
     *            - message string to be set
     */
    public void setMessage(String message) {
        mBuilder.setMessage(message);
    }

    /**
     * Sets the message which will be shown as part of the dialog.
     *
     * @param messageResID
     *            - message string resource id to be set
     */
    public void setMessage(int messageResID) {
        mBuilder.setMessage(messageResID);
    }

    /**
     * Sets the positive button text of the dialog
     * Note:- Once clicked it will not do any action
     *
     * @param text
     *            - Positive button text
     */
    public void setPositiveButton(String text) {
        mBuilder.setPositiveButton(text, null);
    }

    /**
     * Sets the positive button text of the dialog
     * Note:- Once clicked it will not do any action
     *
     * @param positiveResId
     *            - Resource Id of text for positive button
     */
    public void setPositiveButton(int positiveResId) {
        mBuilder.setPositiveButton(positiveResId, null);
    }

    /**
     * Sets the negative button text of the dialog
     * Note:- Once clicked it will not do any action
     *
     * @param text
     *            - negative button text
     */
    public void setNegativeButton(String text) {
        mBuilder.setNegativeButton(text, null);
    }

    /**
     * Sets the negative button text of the dialog
     * Note:- Once clicked it will not do any action
     *
     * @param negativeResId
     *            - Resource Id of text for negative button
     */
    public void setNegativeButton(int negativeResId) {
        mBuilder.setNegativeButton(negativeResId, null);
    }

    /**
     * Sets the netural button text of the dialog
     * Note:- Once clicked it will not do any action
     *
     * @param text
     *            - neutral button text
     */
    public void setNeutralButton(String text) {
        mBuilder.setNeutralButton(text, null);
    }

    /**
     * Sets the neutral button text of the dialog
     * Note:- Once clicked it will not do any action
     *
     * @param neutralResId
     *            - Resource Id of text for neutral button
     */
    public void setNeutralButton(int neutralResId) {
        mBuilder.setNeutralButton(neutralResId, null);
    }

    /**
     * Sets a custom content of the dialog
     *
     * @param layoutResId
     *            - resource id of the xml for the custom content view
     */
    void setCustomView(int layoutResId) {
        mBuilder.setView(mInflater.inflate(layoutResId, null));
    }

    /**
     * Sets a custom content of the dialog
     *
     * @param view
     *            - custom content view
     */
    void setCustomView(View view) {
        mBuilder.setView(view);
    }

    /**
     * Sets the Single choice list in the dialog where the user can select only
     * one option at one time.
     *
     * @param items
     *            - Items list to be displayed.
     * @param itemClickListener
     *            - click listener for click event on item.
     */
    void setSingleChoiceList(final Set<String> items, final ItemClickListener itemClickListener) {
        // Note that toArray is called on the typed set so that an Object[] is
        // not created
        final CharSequence[] dataSources = items.toArray(new CharSequence[items.size()]);

        mBuilder.setSingleChoiceItems(dataSources, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                itemClickListener.onClick(dataSources[which].toString());
            }
        });
    }

    /**
     * Shows the AlertDialog with the details as set to the builder.
     * <br>
     * The display options can be changed before calling this. if the display
     * options are not set then the default options are applied.
     */
    public void showDialog(boolean isCancellable) {
        // default dialog click listener
        this.showDialog(null, isCancellable);
    }

    /**
     * Shows the AlertDialog with the details as set to the builder,
     * centered on the screen without dimming the background.
     * <br>
     * The display options can be changed before calling this. if the display
     * options are not set then the default options are applied.
     *
     * @param dialogClickListener
     *            {@link DialogClickListener}
     */
    void showDialog(DialogClickListener dialogClickListener, boolean isCancellable) {
        setDismissedByApplication(false);
        setButtonClicked(false);
        if (mBuilder == null) {
            return;
        }

        mDialog = mBuilder.create();
        if (mDialog == null) {
            return;
        }

        mDialog.setCanceledOnTouchOutside(isCancellable);
        mDialog.setOnShowListener(new ShowDialogListener());
        mClickListener = dialogClickListener;
        if (mClickListener == null) {
            // sets the default listener
            mClickListener = new WrapperDialogClickListener(new WeakReference<BaseDialog>(this));
        }
        // android OnDismiss listener is invoked when the alert dialog gets
        // dismissed
        // either by application or user action. onButtonClick(Neutral, Negative
        // or true) this case is handled.
        if (isCancellable) {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    // invoke the action for onDismiss case only when the event
                    // is raised as part of user
                    // action on the dialog box otherwise it gets invoked even
                    // when the dialog is dismissed
                    // as part of application through dismiss() method.
                    if (!isButtonClicked() && !isDismissedByApplication()) {
                        if (mClickListener != null) {
                            Log.i(TAG, "OnDissmis generates negative button effect");
                            mClickListener.onNegativeButtonClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                }
            });
        }

        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        param = window.getAttributes();
        param.gravity = Gravity.CENTER;

        param.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(param);
        mDialog.show();
    }

    /**
     * Dismisses the dialog if it is showing and marks it as dismissed by the
     * application
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        setDismissedByApplication(true);
        setButtonClicked(false);
    }

    /**
     * Sets whether any of the BUTTONs is clicked
     */
    private synchronized void setButtonClicked(boolean isClicked) {
        isButtonClicked = isClicked;
    }

    /**
     * Sets whether the dialog was dismissed by the application
     */
    private synchronized void setDismissedByApplication(boolean dismissed) {
        isDismissedByApplication = dismissed;
    }

    /**
     * Returns if any of the BUTTON is clicked or not
     */
    private synchronized boolean isButtonClicked() {
        return isButtonClicked;
    }

    /**
     * Returns if the dimiss was called or not
     */
    private synchronized boolean isDismissedByApplication() {
        return isDismissedByApplication;
    }

    /**
     * Routes the dialog's button clicks to the dialog click listener
     */
    private class ShowDialogListener implements DialogInterface.OnShowListener {
        @Override
        public void onShow(final DialogInterface dialog) {
            final AlertDialog alertDialog = (AlertDialog) dialog;

            // Every button's click method gets handled by predefined
            // dialogClickListener
            Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickListener.onPositiveButtonClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }

            btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickListener.onNegativeButtonClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                    }
                });
            }

            btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickListener.onNeutralButtonClick(dialog, AlertDialog.BUTTON_NEUTRAL);
                    }
                });
            }
        }
    }

    /**
     * Wrapper class to hook up the click listener and dismiss the dialog once
     * the action is performed
     */
    private class WrapperDialogClickListener extends DummyDialogClickListener {

        WrapperDialogClickListener(WeakReference<BaseDialog> dialogRef) {
            super(dialogRef);
        }

        @Override
        public void onPositiveButtonClick(DialogInterface dialogInterface, int which) {
            super.onPositiveButtonClick(dialogInterface, which);
            dialogInterface.dismiss();
        }

        @Override
        public void onNegativeButtonClick(DialogInterface dialogInterface, int which) {
            super.onNegativeButtonClick(dialogInterface, which);
            dialogInterface.dismiss();
        }

        @Override
        public void onNeutralButtonClick(DialogInterface dialogInterface, int which) {
            super.onNeutralButtonClick(dialogInterface, which);
            dialogInterface.dismiss();
        }
    }

    /**
     * Dummy item click listener that only logs the clicked item
     */
    static class DummyItemClickListener implements ItemClickListener {
        @Override
        public void onClick(String item) {
            Log.i(TAG, "Item Clicked at index: item:" + item);
        }
    }

    /**
     * Dummy dialog click listener that records button clicks
     */
    static class DummyDialogClickListener implements DialogClickListener {
        private final WeakReference<BaseDialog> mDialogRef;

        DummyDialogClickListener(WeakReference<BaseDialog> dialogRef) {
            mDialogRef = dialogRef;
        }

        @Override
        public void onPositiveButtonClick(DialogInterface dialogInterface, int which) {
            Log.i(TAG, "Positive Button click");
            BaseDialog dialog = mDialogRef.get();
            if (dialog != null) {
	            dialog.setButtonClicked(true);
            }
        }

        @Override
        public void onNegativeButtonClick(DialogInterface dialogInterface, int which) {
            Log.i(TAG, "Negative Button click");
            BaseDialog dialog = mDialogRef.get();
            if (dialog != null) {
                dialog.setButtonClicked(true);
            }
        }

        @Override
        public void onNeutralButtonClick(DialogInterface dialogInterface, int which) {
            Log.i(TAG, "Neutral Button click");
            BaseDialog dialog = mDialogRef.get();
            if (dialog != null) {
                dialog.setButtonClicked(true);
            }
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "On Click");
            BaseDialog dialog = mDialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * ClickListener for the dialog which gets triggered on BUTTON click
     */
    interface DialogClickListener {
        public void onPositiveButtonClick(DialogInterface dialogInterface, int which);

        public void onNegativeButtonClick(DialogInterface dialogInterface, int which);

        public void onNeutralButtonClick(DialogInterface dialogInterface, int which);

        public void onClick(View view);
    }

    /**
     * ClickListener for the dialog which gets triggered on LIST item
     * click
     */
    interface ItemClickListener {
        public void onClick(String item);
    }
}
