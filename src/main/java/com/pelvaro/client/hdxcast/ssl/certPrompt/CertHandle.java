/*
 * Shows a certificate warning dialog on the main thread and reports the user's button choice to a
 * CertPromptCallback. The constructor binds the handler to the main looper, builds the dialog and
 * requests it at once; the request is handled synchronously and the dialog setup is posted to the
 * looper. Each button in WarningClickListener maps to a response type, which sendResponse delivers
 * as a CHECK_WARNING_RESPONSE message that handleMessage forwards to onPromptClosed before the
 * dialog is dismissed. release drops pending messages and frees the dialog.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.hdxcast.CertPromptStrings;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Shows the certificate warning dialog and passes the user's response to the prompt callback.
 * <p/>
 * In case of user cancellation, a user_cancelled response is passed to the onPromptClosed callback.
 */

public class CertHandle extends Handler {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final CertPromptCallback responseCallback;
    private final CertWarningDialog warningDialog;
    
    public CertHandle(final Context androidContext, final LayoutInflater layoutInflater, final CertPromptCallback responseCallback){

        // Binding to the main looper makes post() run the dialog setup on the UI thread, whatever
        // thread calls the constructor.
        super(androidContext.getMainLooper());
        @SuppressWarnings("unused")
        final CountDownLatch signal = new CountDownLatch(1);

        this.context              = androidContext;
        this.layoutInflater       = layoutInflater;
        this.responseCallback = responseCallback;
        warningDialog = new CertWarningDialog(this.context, this.layoutInflater);
        // Called last, so the dialog and callback fields are already set when handleMessage reads
        // them.
        requestWarningDialog();

    }

    private void onCancelClicked() {

        final String TAG = "HubScreen";
        Log.i(TAG, "CertHandle.clickCancelled");

        sendResponse(PromptResponse.PromptResponseType.USER_CANCEL);
    }

    private void onTrustClicked() {
        final String TAG = "HubScreen";
        Log.i(TAG, "CertHandle.clickTrusted");

        sendResponse(PromptResponse.PromptResponseType.USER_OK);
    }

    private void onNeutralClicked() {
        final String TAG = "HubScreen";
        Log.i(TAG, "CertHandle.clickNetual");

        sendResponse(PromptResponse.PromptResponseType.USER_NETUAL);
    }

    private void sendResponse(PromptResponse.PromptResponseType reponseType) {
        final Message msgResponse = Message.obtain(this, MessageTypes.CHECK_WARNING_RESPONSE.ordinal());
        msgResponse.obj = reponseType;
        // dispatchMessage calls handleMessage on the current thread instead of queueing, so
        // onPromptClosed runs before the click listener dismisses the dialog.
        dispatchMessage(msgResponse);
    }

    private void configureWarningDialog() {
        this.warningDialog.setTitle(CertPromptStrings.warningTitle);
        this.warningDialog.setMessage(context.getResources().getString(CertPromptStrings.warningMessage));
        this.warningDialog.setTrustButton(CertPromptStrings.trustButtonText);
        this.warningDialog.setCancelButton(CertPromptStrings.cancelButtonText);
        this.warningDialog.setNeutralButton(CertPromptStrings.neutralButtonText);
        // The listener receives only a weak reference to the dialog.
        this.warningDialog.show(new WarningClickListener(new WeakReference<CertWarningDialog>(this.warningDialog)), false);
    }

    /**
     * call this to release allocated resources
     */
    public void release() {
        // A null token clears every pending message and posted Runnable, so a queued
        // configureWarningDialog that has not yet run never shows the dialog.
        removeCallbacksAndMessages(null);
        this.warningDialog.release();
    }

    private enum MessageTypes {
        SHOW_WARNING_DIALOG     (0x01),
        CHECK_WARNING_RESPONSE  (0x02),
        SHOW_CERT_DETAIL_DIALOG (0x03);

        private int type;
        MessageTypes(int type){
            this.type = type;
        }
    }

    @Override
    public void handleMessage(Message msg) {

        final String TAG = "HubScreen";

        if (msg == null) { Log.i(TAG, "msg is null"); return; }

        // Messages carry ordinal() in what, so 0 is SHOW_WARNING_DIALOG, 1 is
        // CHECK_WARNING_RESPONSE and 2 is SHOW_CERT_DETAIL_DIALOG; the type field plays no part in
        // the lookup, and any other what value cannot index values().
        final MessageTypes type = MessageTypes.values()[msg.what];
        switch (type) {
            case SHOW_WARNING_DIALOG: {
                Log.i(TAG, "handleMessage.SHOW_WARNING_DIALOG");

                // This branch may run on the constructor's thread through dispatchMessage, so the
                // setup is posted to reach the main looper.
                post(new Runnable() { @Override   public void run() {  configureWarningDialog();}  });

                break;
            }
            case SHOW_CERT_DETAIL_DIALOG:
                break;
            case CHECK_WARNING_RESPONSE: {
                // A response message without an obj is reported as APPLICATION_ERROR_OCCURRED.
                final PromptResponse.PromptResponseType result = (msg.obj != null) ? ((PromptResponse.PromptResponseType) msg.obj) : PromptResponse.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                this.responseCallback.onPromptClosed(result);
                break;
            }
            default: {
                Log.i(TAG, "Cannot run Message type:" + type);
                sendResponse(PromptResponse.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            }
        }
    }
    
    public void requestWarningDialog() {
        // Dispatched directly rather than sent, so the post to the looper happens during this
        // call.
        dispatchMessage(Message.obtain(this, MessageTypes.SHOW_WARNING_DIALOG.ordinal()));


    }
    
    /**
     * handle user clicks
     */
    private class WarningClickListener extends CertWarningDialog.CertDialogClickListener{
        public WarningClickListener(WeakReference<CertWarningDialog> dialogRef) {
            super(dialogRef);

        }

        @Override
        public void onNeutralButton(DialogInterface dialog, int which) {
            // The base handler runs first, then the response is delivered, then the dialog is
            // dismissed.
            super.onNeutralButton(dialog, which);
            CertHandle.this.onNeutralClicked();
            dialog.dismiss();
        }

        @Override
        public void onCancelButton(DialogInterface dialog, int which) {
            super.onCancelButton(dialog, which);
            CertHandle.this.onCancelClicked();
            dialog.dismiss();
        }

        @Override
        public void onTrustButton(DialogInterface dialog, int which) {
            super.onTrustButton(dialog, which);
            CertHandle.this.onTrustClicked();
            dialog.dismiss();
        }
    }
}
