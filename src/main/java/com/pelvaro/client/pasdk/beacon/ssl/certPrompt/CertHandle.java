/*
 * Runs the certificate warning prompt on the main looper. The constructor builds a CertDialog and
 * requests the warning dialog at once. Each request or answer becomes a Message whose what is a
 * MessageTypes ordinal, and dispatchMessage handles it synchronously on the calling thread. Only
 * showDialog is posted to the main thread. A button click becomes a PromptResponseType, which goes
 * back through CHECK_WARNING_RESPONSE to IResponse.receiveResponse.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;


import app.resources4.StringIds;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class CertHandle extends Handler {

    private final CountDownLatch latch = new CountDownLatch(1);
    private final Context context;
    private final LayoutInflater inflater;
    private final IResponse callback;
    private final CertDialog dialog;

    public CertHandle(Context context, LayoutInflater inflater, IResponse callback) {
        // Binding to the main looper makes posted runnables, including showDialog, run on the UI
        // thread.
        super(context.getMainLooper());

        this.context = context;
        this.inflater = inflater;
        this.callback = callback;

        this.dialog = new CertDialog(context, inflater);

        // The prompt is requested as soon as the handler is built, so callback must be ready
        // before construction.
        requestWarningDialog();
    }

    public void requestWarningDialog(){
        // dispatchMessage calls handleMessage directly instead of queueing the message. what is
        // the ordinal, which is 0 for SHOW_WARNING_DIALOG.
        dispatchMessage(Message.obtain(this, MessageTypes.SHOW_WARNING_DIALOG.ordinal()));
    }

    /**
     * handleMessage maps what back with values()[ordinal], so the declaration order decides the
     * mapping and type is never read. For example, SHOW_WARNING_DIALOG has ordinal 0 but type 1.
     */
    private enum MessageTypes {
        SHOW_WARNING_DIALOG(1),
        CHECK_WARNING_RESPONSE(2),
        SHOW_CERT_DETAIL_DIALOG(3);

        private int type;

        MessageTypes(int val) {
            this.type = val;
        }
    }

    /**
     * Each click marks the dialog answered, reports one response type and then dismisses: positive
     * gives USER_OK, negative gives USER_CANCEL and neutral gives USER_NETUAL.
     */
    private class DialogClickListener extends CertDialog.WeakButtonListener {
        public DialogClickListener(WeakReference<CertDialog> ownerRef) {
            super(ownerRef);
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
            super.onNegative(dialog, which);
            handleCancel();
            dialog.dismiss();
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
            super.onPositive(dialog, which);
            handleTrusted();
            dialog.dismiss();
        }

        @Override
        public void onNeutral(DialogInterface dialog, int which) {
            super.onNeutral(dialog, which);
            handleNeutral();
            dialog.dismiss();
        }
    }

    private void handleCancel() {
        Log.i("BeaconRanger", "CertHandle.clickCancelled");
        sendResponse(PromptResponse.PromptResponseType.USER_CANCEL);
    }

    private void handleTrusted() {
        Log.i("BeaconRanger", "CertHandle.clickTrusted");
        sendResponse(PromptResponse.PromptResponseType.USER_OK);
    }

    private void handleNeutral() {
        Log.i("BeaconRanger", "CertHandle.clickNetual");
        sendResponse(PromptResponse.PromptResponseType.USER_NETUAL);
    }

    private void sendResponse(PromptResponse.PromptResponseType responseType) {
        // The response is delivered through the same synchronous dispatch path, with the type
        // carried in obj.
        Message msg = Message.obtain(CertHandle.this, MessageTypes.CHECK_WARNING_RESPONSE.ordinal());
        msg.obj = responseType;
        dispatchMessage(msg);
    }

    private void showDialog() {
        dialog.setTitle(StringIds.dialogTitle);
        String message = context.getResources().getString(StringIds.dialogMessage);
        dialog.setMessage(message);
        dialog.setPositiveButton(StringIds.positiveButtonText);
        dialog.setNeutralButton(StringIds.neutralButtonText);
        dialog.setNegativeButton(StringIds.negativeButtonText);
        // Non-cancelable: outside touches do not close it and no dismiss listener is set, so a
        // response comes only from a button click.
        dialog.show(new DialogClickListener(new WeakReference<>(dialog)), false);
    }

    public void dismiss(){
        // Drops a showDialog runnable that is still queued, so the prompt cannot appear after
        // dismiss.
        this.removeCallbacksAndMessages(null);
        dialog.dismiss();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Log.i("BeaconRanger", "msg is null");
            return;
        }

        // A what outside 0..2 throws ArrayIndexOutOfBoundsException here.
        MessageTypes msgType = MessageTypes.values()[msg.what];

        switch (msgType) {
            case SHOW_WARNING_DIALOG: {
                Log.i("BeaconRanger", "handleMessage.SHOW_WARNING_DIALOG");
                // Posting moves dialog creation onto the main thread even when the request came
                // from another thread.
                this.post(new Runnable() {
                    @Override public void run() {
                        showDialog();
                    }
                });
            }
            break;
            case SHOW_CERT_DETAIL_DIALOG: {
            }
            break;
            case CHECK_WARNING_RESPONSE: {
                // A message without obj is reported as APPLICATION_ERROR_OCCURRED.
                PromptResponse.PromptResponseType defaultValue = PromptResponse.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                Object rawObj = msg.obj;

                PromptResponse.PromptResponseType returnValue = defaultValue;
                if (rawObj != null) {
                    PromptResponse.PromptResponseType obj = (PromptResponse.PromptResponseType) rawObj;
                    returnValue = obj;
                }
                callback.receiveResponse(returnValue);
            }
            break;
            default:
                Log.i("BeaconRanger", "Cannot run Message type:" + msgType);
                sendResponse(PromptResponse.PromptResponseType.APPLICATION_ERROR_OCCURRED);
                break;
        }
    }
}
