/*
 * Runs a two-step demo sign-up prompt on the main looper. The constructor starts a terms dialog
 * through DemoTCHandler, and that dialog's answer returns to handleResponse; only an agree loads a
 * form asking for first name, last name and the e-mail twice. Steps travel as Message objects
 * handed to dispatchMessage, which runs handleMessage at once on the caller's thread; only the
 * showing of the dialog is posted to the queue. The form elements stay in elementsByType from
 * loadDialog until the button listener validates them and the outer callback receives the names
 * and e-mail; cancels, refusals and failures reach the same callback without input values.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.contracts.ResponseCallback;
import com.pelvaro.client.Receiver.injection.DialogElementFactory;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.ui.elements.ButtonElement;
import com.pelvaro.client.Receiver.ui.elements.DialogElement;
import com.pelvaro.client.Receiver.ui.elements.EmailElement;
import com.pelvaro.client.Receiver.ui.elements.EmailMatchElement;
import com.pelvaro.client.Receiver.ui.elements.HeaderElement;
import com.pelvaro.client.Receiver.ui.elements.IElement;
import com.pelvaro.client.Receiver.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prompt.DialogParams;
import prompt.DialogResources;
import prompt.DialogResponse;

public class DemoHandler extends Handler {

    /**
     * Each message carries the constant's ordinal in what, and handleMessage maps it back with
     * values()[what], so LOAD_DIALOG travels as 0 and ERROR_RESPONSE as 3; reordering the
     * constants changes those numbers.
     */
    private enum MessageTypes{
        LOAD_DIALOG(1), SHOW_DIALOG(2), CHECK_RESPONSE(3), ERROR_RESPONSE(4);
        private int type;
        MessageTypes(int t) {
            type = t;
        }
    }

    private final DialogBuilder dialog;
    private final Context context;
    private final ResponseCallback responseCallback;
    private final DialogResources resources;
    /**
     * This listener is handed to DemoTCHandler as its callback, so the terms answer goes into
     * handleResponse and not straight to responseCallback.
     */
    private final ResponseCallback<DialogResponse> responseListener;
    private final DemoTCHandler tcHandler;

    public DemoHandler(DialogParams<DialogResources> params) {
        // Binding to the context's main looper makes posted dialog work run on the UI thread.
        super(params.getContext().getMainLooper());
        context = params.getContext();
        dialog = new DialogBuilder(context, params.getInflater());
        responseCallback = params.getCallback();
        resources = params.getResources();
        this.responseListener= response -> DemoHandler.this.handleResponse(response);
        // The terms dialog is shown first; its answer decides whether the registration dialog loads
        DialogParams<DialogResources> sparams = new DialogParams<>(context,
                params.getInflater(), params.getResources(), responseListener);
        tcHandler = new DemoTCHandler(sparams);
        // Constructing the handler is enough to put the terms dialog up; nothing else has to be
        // called.
        tcHandler.showTcDialog();
    }

    private class DialogButtonListener extends DialogBuilder.ButtonClickListener {

        DialogButtonListener(WeakReference<DialogBuilder> dialog) {
            super(dialog);
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which){
            super.onNegativeClick(dialog, which);
            // Cancel reports USER_CANCEL to the outer callback without looking at the inputs.
            sendCancel();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which){
            // When the input is invalid nothing is sent and the dialog is not dismissed here, so
            // the user can correct the fields.
            if (isInputValid()){
                super.onPositiveClick(dialog, which);
                sendOk();
                dialog.dismiss();
            }
        }
    }

    private void sendCancel() {
        sendCheckResponse(PromptParams.PromptResponseType.USER_CANCEL);
    }

    private void sendOk() {
        sendCheckResponse(PromptParams.PromptResponseType.USER_OK);
    }

    private String getElementValue(IElement.UIType key) {
        // The map must already be filled by loadDialog; a type with no entry makes get return
        // null, and getValue then throws.
        return elementsByType.get(key).getValue();
    }

    private boolean isInputValid() {
        boolean anyErrors = false;
        // Both checks run and are joined with |=, so the input is valid only with no element
        // errors and matching e-mail fields. For example, a well-formed e-mail with a confirmation
        // one letter off makes hasMismatch true and the method return false.
        anyErrors |= DialogElement.hasErrors(new ArrayList<>(elementsByType.values()));
        anyErrors |= ((EmailMatchElement) elementsByType.get(IElement.UIType.CONFIRM_EMAIL_ADDR)).hasMismatch(elementsByType.get(IElement.UIType.EMAIL_ADDR));
        return (anyErrors==false);
    }

    /**
     * loadDialog fills this map, validation and notifyListenerWithInputs read it, and reset
     * empties it.
     */
    private Map<IElement.UIType, DialogElement> elementsByType = new HashMap<>();

    private void showDialog(LinearLayout parent) {
        dialog.setView(parent);
        // The button listener reaches the builder through a WeakReference.
        dialog.show(new DialogButtonListener(new WeakReference<DialogBuilder>(dialog)), true);
    }

    private void handleResponse(DialogResponse qdr){

        // A terms answer other than USER_OK, including USER_CANCEL, is forwarded as an error
        // response carrying that same type, so the outer callback sees the user's cancel rather
        // than a generic error.
        if (qdr.getResponseType()!= PromptParams.PromptResponseType.USER_OK)
            sendErrorResponse(qdr.getResponseType());
        else
            dispatchTypedMessage(MessageTypes.LOAD_DIALOG);
    }

    private void loadDialog(String demoHeader){
        List<DialogElement> dialogElements = new ArrayList<>();
        HeaderElement headerElement = (HeaderElement) DialogElementFactory.create(IElement.UIType.HEADER, R.string.DemoHeader);
        DialogElement firstName = (DialogElement) DialogElementFactory.create(IElement.UIType.FIRST_NAME, R.string.FirstName);
        DialogElement lastName = (DialogElement) DialogElementFactory.create(IElement.UIType.LAST_NAME, R.string.LastName);
        EmailElement email = (EmailElement) DialogElementFactory.create(IElement.UIType.EMAIL_ADDR, R.string.Email);
        DialogElement confEmail = (DialogElement) DialogElementFactory.create(IElement.UIType.CONFIRM_EMAIL_ADDR, R.string.ConfirmEmail);
        ButtonElement loginButton = (ButtonElement) DialogElementFactory.create( IElement.UIType.BUTTON, R.string.LoginButton);
        ButtonElement cancelButton = (ButtonElement) DialogElementFactory.create( IElement.UIType.BUTTON, R.string.CancelButton);

        // Only the header and the four input elements are checked; if any is null,
        // APPLICATION_ERROR_OCCURRED is reported and nothing is added to the map or the layout.
        if (headerElement== null || firstName==null || lastName==null || email==null || confEmail == null)
        {
            sendErrorResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }

        headerElement.setTitle(context.getResources().getString(R.string.DemoHeader));

        firstName.setHint(firstName.getLabel());
        lastName.setHint(lastName.getLabel());
        email.setHint(email.getLabel());
        // The e-mail field is prefilled from the resources; the confirmation field is given no
        // value here.
        email.setValue(resources.getEmailAddress());
        confEmail.setHint(confEmail.getLabel());

        loginButton.setText(context.getResources().getString(R.string.Register));
        cancelButton.setText(context.getResources().getString(R.string.Cancel));

        dialogElements.add(firstName);
        dialogElements.add(lastName);
        dialogElements.add(email);
        dialogElements.add(confEmail);

        // Only the four input fields are registered, so the header and buttons take no part in
        // validation or in the reported values.
        elementsByType.put(IElement.UIType.FIRST_NAME, firstName);
        elementsByType.put(IElement.UIType.LAST_NAME, lastName);
        elementsByType.put(IElement.UIType.EMAIL_ADDR, email);
        elementsByType.put(IElement.UIType.CONFIRM_EMAIL_ADDR, confEmail);

        LinearLayout datainputParams = new LinearLayout(context);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        datainputParams.setOrientation(LinearLayout.VERTICAL);
        datainputParams.setLayoutParams(llParams);

        HeaderElement.addToLayout(datainputParams, headerElement);
        // Elements are added in list order, so the form shows header, first name, last name,
        // e-mail, then confirmation.
        DialogElement.addAllToLayout(datainputParams, dialogElements);
        List<ButtonElement> buttons = new ArrayList<>();
        buttons.add(loginButton);
        buttons.add(cancelButton);
        // The buttons go to the dialog builder itself, not into the vertical layout.
        ButtonElement.addToDialog(dialog, buttons);

        // The finished layout goes to SHOW_DIALOG, which posts the actual showing.
        sendLayoutMessage(datainputParams, MessageTypes.SHOW_DIALOG);
    }

    private void sendErrorResponse(PromptParams.PromptResponseType type) {
        Message msg = Message.obtain(this, MessageTypes.ERROR_RESPONSE.ordinal());
        msg.obj = type;
        // dispatchMessage calls handleMessage directly on this thread and queues nothing, so the
        // callback has already run when this returns.
        dispatchMessage(msg);
    }

    private void dispatchTypedMessage(MessageTypes type) {
        dispatchMessage(Message.obtain(this, type.ordinal()));
    }

    private void sendCheckResponse(PromptParams.PromptResponseType type) {
        Message msg = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
        msg.obj = type;
        dispatchMessage(msg);
    }

    private void sendLayoutMessage(LinearLayout view, MessageTypes typeToSend) {
        Message msg = Message.obtain(this, typeToSend.ordinal());
        msg.obj = view;
        dispatchMessage(msg);
    }

    private void notifyListener(PromptParams.PromptResponseType type) {
        DialogResponse message = new DialogResponse(
                type, null, null, null, null);
        responseCallback.onResponse(message);
    }

    private void notifyListenerWithInputs(PromptParams.PromptResponseType type) {

        String firstName = getElementValue(IElement.UIType.FIRST_NAME);
        String lastName = getElementValue(IElement.UIType.LAST_NAME);
        String email = getElementValue(IElement.UIType.EMAIL_ADDR);

        DialogResponse message = new DialogResponse(
                type, null, firstName, lastName, email);
        responseCallback.onResponse(message);
    }

    void reset(){
        // Pending posts, such as a queued showDialog, are dropped before dismissing so a dialog
        // cannot reappear after reset; clearing the map lets the next loadDialog start fresh.
        this.removeCallbacksAndMessages(null);
        dialog.dismiss();
        elementsByType.clear();
    }

    @Override
    public void handleMessage(Message msg){

        PromptParams.PromptResponseType response;

        if (msg == null) {
            Logger.i("DemoHandler","msg is null");
            sendErrorResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }
        // A what outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
        MessageTypes msgType = MessageTypes.values()[msg.what];
        Logger.i("DemoHandler", "Handle Message:"+msgType);
        switch (msgType){
            case CHECK_RESPONSE:
            {
                // A missing obj defaults to APPLICATION_ERROR_OCCURRED; only USER_OK carries the
                // typed inputs.
                response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    response = (PromptParams.PromptResponseType) msg.obj;
                }
                if (response.equals(PromptParams.PromptResponseType.USER_OK)) {
                    notifyListenerWithInputs(response);
                } else {
                    notifyListener(response);
                }
                break;
            }
            case LOAD_DIALOG:
                // This runs synchronously, and loadDialog dispatches SHOW_DIALOG before it
                // returns.
                loadDialog(resources.getEmailAddress());
                break;

            case SHOW_DIALOG: {
                if (msg.obj == null) {
                    Logger.i("DemoHandler","Cannot Show dialog as view is empty");
                    sendErrorResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
                    return;
                }
                final LinearLayout responseMessage = (LinearLayout) msg.obj;
                // Posting defers the show to the main looper's queue, after the current chain of
                // dispatched messages has returned.
                DemoHandler.this.post(() -> DemoHandler.this.showDialog(responseMessage));
                break;
            }

            case ERROR_RESPONSE:
                // Same default as CHECK_RESPONSE, but always reported without input values.
                response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) response = (PromptParams.PromptResponseType) msg.obj;
                notifyListener(response);
                break;
        }
    }
}
