/*
 * Shows a terms-of-use dialog with agree and disagree buttons and reports the choice as a
 * DialogResponse to the callback given in its params. showTcDialog dispatches a show message whose
 * handler posts the dialog onto the main looper. Button clicks become check-response messages that
 * notifyResponse forwards, USER_OK for agree and USER_CANCEL for disagree. A null message or one
 * with no case of its own is reported as APPLICATION_ERROR_OCCURRED through the same path.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.contracts.ResponseCallback;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.Logger;

import java.lang.ref.WeakReference;

import prompt.DialogParams;
import prompt.DialogResources;
import prompt.DialogResponse;

public class DemoTCHandler extends Handler {

    private enum MessageTypes{
        /**
         * what carries the ordinal, so SHOW_TC_DIALOG travels as 0 and ERROR_RESPONSE as 2;
         * handleMessage decodes it with values()[what].
         */
        SHOW_TC_DIALOG(1), CHECK_RESPONSE(2), ERROR_RESPONSE(3);
        private int type;
        MessageTypes(int t) {
            type = t;
        }
    }

    private final DialogBuilder dialog;
    private final LayoutInflater inflater;
    private final Context context;
    private final ResponseCallback responseCallback;

    public DemoTCHandler(DialogParams<DialogResources> params) {
        // Binding to the main looper makes the posted runShowTc run on the UI thread.
        super(params.getContext().getMainLooper());
        context = params.getContext();
        inflater = params.getInflater();
        dialog = new DialogBuilder(context, inflater);
        responseCallback = params.getCallback();
        DialogResources resources = params.getResources();
    }

    private void runShowTc() {
        showTermsDialog();
    }

    private void sendCheckResponse(PromptParams.PromptResponseType type) {
        Message msg = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
        msg.obj = type;
        // Handled synchronously, so the callback runs before this returns.
        dispatchMessage(msg);
    }
    private void notifyResponse(PromptParams.PromptResponseType type) {
        // Only the response type is reported; the other four fields are null.
        DialogResponse message = new DialogResponse(type, null, null, null, null);
        responseCallback.onResponse(message);
    }

    private void showTermsDialog() {
        dialog.setTitle(R.string.DemoTCHeader);
        dialog.setMessage(R.string.DemoTermsOfUse);
        dialog.setPositiveButton(R.string.TCAgree);
        dialog.setNegativeButton(R.string.TCDisAgree);
        // The button listener reaches the builder through a WeakReference.
        dialog.show(new TcButtonListener(new WeakReference<>(dialog)), false);
    }

    private void sendAgree() {
        sendCheckResponse(PromptParams.PromptResponseType.USER_OK);
    }

    private void sendDisagree() {
        sendCheckResponse(PromptParams.PromptResponseType.USER_CANCEL);
    }

    public void showTcDialog() {
        // The dialog appears only once the main looper runs the task posted for this message, not
        // during this call.
        dispatchMessage(Message.obtain(this, MessageTypes.SHOW_TC_DIALOG.ordinal()));
    }
    @Override
    public void handleMessage(Message msg){

        if (msg == null) {
            Logger.i("DemoTCHandler", "msg is null");
            sendCheckResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }
        MessageTypes msgType = MessageTypes.values()[msg.what];
        PromptParams.PromptResponseType response;

        switch (msgType){
            case SHOW_TC_DIALOG:
                // Posting moves dialog creation onto the main looper's queue instead of running it
                // inside the caller.
                DemoTCHandler.this.post(() -> DemoTCHandler.this.runShowTc());
                break;
            case CHECK_RESPONSE:
                // A missing obj defaults to APPLICATION_ERROR_OCCURRED.
                response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    response = (PromptParams.PromptResponseType) msg.obj;
                }
                notifyResponse(response);
                break;
            // ERROR_RESPONSE has no case of its own, so it lands here and is reported as
            // APPLICATION_ERROR_OCCURRED.
            default:
                Logger.i("DemoTCHandler","Cannot run Message type:"+msgType);
                sendCheckResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
                break;
        }

    }

    private class TcButtonListener extends DialogBuilder.ButtonClickListener {
        TcButtonListener(WeakReference<DialogBuilder> dialog) {
            super(dialog);
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which){
            super.onNegativeClick(dialog, which);
            // The whole callback runs synchronously before this dialog is dismissed; in
            // DemoHandler a refusal is forwarded to its caller as USER_CANCEL.
            sendDisagree();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which){
            // Agreeing needs no validation; in DemoHandler the report loads the sign-up form and
            // posts its showing before this dialog is dismissed.
            super.onPositiveClick(dialog, which);
            sendAgree();
            dialog.dismiss();
        }
    }
}
