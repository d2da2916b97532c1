/*
 * Shows one of three certificate prompts (a hostname warning, an SSL error or a strict SSL error)
 * and returns the user's choice to a RepositoryListener as an ExceptionPromptResponse. The
 * constructor picks the prompt from the request type and dispatches it at once. After that, the
 * dialog buttons or the clickable details link send either a response message or a request for the
 * detail dialog through this main-looper Handler. An owned CertDetailHandler runs the detail
 * dialog, and its answers come back through a private listener: USER_OK reopens the same prompt,
 * and anything else is passed on as the final answer. One BaseDialog is reused for every prompt.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import app.resources2.LayoutIds;
import resources.ResourceIds;
import app.resources2.ViewIds;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.PromptResult;
import com.pelvaro.client.Receiver.contracts.RepositoryListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.params2.CertificateInfo;
import app.params2.ExceptionPromptResponse;
import app.params2.UiContext;

import java.lang.ref.WeakReference;

import static com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
import static com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType.USER_CANCEL;
import static com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType.USER_OK;

/**
 * Like CertDetailHandler, messages passed to dispatchMessage are handled at once on the caller's
 * thread, and dialog building is posted to the main looper.
 */
public class CertHandler extends Handler {

    /**
     * Message codes are the ordinals 0 to 4, written with ordinal() and read back with
     * values()[msg.what].
     */
    private enum MessageTypes {
        SHOW_WARNING_DIALOG(1),
        CHECK_WARNING_RESPONSE(2),
        SHOW_CERT_DETAIL_DIALOG(3),
        SHOW_SSL_ERROR_DIALOG(4),
        SHOW_SSL_ERROR_DIALOG_STRICT(5);
        private MessageTypes(int code) {
        }
    }
    private final RepositoryListener promptCallback;
    private final RepositoryListener callback;
    private final CertDetailHandler detailHandler;
    private final Context context;
    private final CertificateInfo certInfo;
    private final BaseDialog dialog;
    private final LayoutInflater inflater;

    /**
     * The request type is captured by callback so that a confirmed detail dialog can reopen the
     * same prompt. getParams must return a CertificateInfo. The initial prompt is dispatched last,
     * after every field, detailHandler included, has been set.
     */
    public CertHandler(UiContext uicontext, PromptContract.RequestType requestType) {
        super(uicontext.getContext().getMainLooper());
        context = uicontext.getContext();
        promptCallback = uicontext.getResponseParams();
        certInfo = (CertificateInfo)uicontext.getParams();
        inflater = uicontext.getLayoutInflater();
        dialog = new BaseDialog(context, uicontext.getLayoutInflater());
        // Each result is cast to ExceptionPromptResponse, which is the type CertDetailHandler
        // delivers.
        callback = new RepositoryListener() {
            @Override
            public void registerRepository(PromptResult response) {
                onResponse(requestType, (ExceptionPromptResponse)response);
            }
        };
        // The detail handler shares the context, inflater and certificate info but reports to
        // callback instead of promptCallback, so its answers pass through onResponse first.
        UiContext uiContext = new UiContext(context, uicontext.getLayoutInflater(), (CertificateInfo)uicontext.getParams(), callback);
        detailHandler = new CertDetailHandler(uiContext);
        dispatchInitialDialog(requestType);
    }

    /**
     * Static package-level accessors through which the inner listener, the clickable span and
     * other package code reach private members.
     */
    static BaseDialog getDialog(CertHandler handler) {
        return handler.dialog;
    }

    static void requestDetail(CertHandler handler) {
        handler.dispatchDetailDialog();
    }

    static void sendResponse(CertHandler handler, PromptParams.PromptResponseType type) {
        handler.dispatchResponse(type);
    }

    private void dispatchDetailDialog() {
        Message m = Message.obtain(this, MessageTypes.SHOW_CERT_DETAIL_DIALOG.ordinal());
        dispatchMessage(m);
    }

    /**
     * Cancels pending work, then dismisses this prompt and the detail handler's dialog.
     */
    public void dispose() {
        removeCallbacksAndMessages(null);
        dialog.dismissDialog();
        detailHandler.dispose();
    }

    // After the detail dialog is confirmed, the original prompt is shown again
    private void onResponse(PromptContract.RequestType requestType, ExceptionPromptResponse response) {
        // For example, APPLICATION_ERROR_OCCURRED or USER_CANCEL from the detail handler goes
        // straight on to promptCallback as the final answer.
        if(response.getPromptResponseType() != USER_OK) {
            dispatchResponse(response.getPromptResponseType());
        } else {
            dispatchInitialDialog(requestType);
        }
    }

    /**
     * Final-answer path: CHECK_WARNING_RESPONSE reaches deliverResponse synchronously through
     * dispatchMessage.
     */
    private void dispatchResponse(PromptParams.PromptResponseType status) {
        Message m = Message.obtain(this, MessageTypes.CHECK_WARNING_RESPONSE.ordinal());
        m.obj = status;
        dispatchMessage(m);
    }

    private void deliverResponse(PromptParams.PromptResponseType status) {
        ExceptionPromptResponse exceptionPromptResponse = new ExceptionPromptResponse(status, null);
        promptCallback.registerRepository(exceptionPromptResponse);
    }

    /**
     * CERT_WARNING and CERT_SSL_ERROR each have their own dialog; every other request type gets
     * the strict SSL error dialog.
     */
    private void dispatchInitialDialog(PromptContract.RequestType requestType) {
        if(requestType == PromptContract.RequestType.CERT_WARNING) {
            Message m = Message.obtain(this, MessageTypes.SHOW_WARNING_DIALOG.ordinal());
            dispatchMessage(m);
        } else if (requestType == PromptContract.RequestType.CERT_SSL_ERROR) {
            Message m = Message.obtain(this, MessageTypes.SHOW_SSL_ERROR_DIALOG.ordinal());
            dispatchMessage(m);
        } else {
            Message m = Message.obtain(this, MessageTypes.SHOW_SSL_ERROR_DIALOG_STRICT.ordinal());
            dispatchMessage(m);
        }
    }

    /**
     * Negative maps to USER_CANCEL, positive to USER_OK and neutral to the detail dialog; each
     * button acts first and then dismisses the dialog.
     */
    private class WarningListener extends BaseDialog.DialogButtonHandler {
        public WarningListener(WeakReference<BaseDialog> dialogRef) {
            super(dialogRef);
        }
        private void cancel() {
            sendResponse(CertHandler.this, USER_CANCEL);
        }
        private void confirm() {
            sendResponse(CertHandler.this, USER_OK);
        }
        @Override
        public void onNegativeClick(DialogInterface dialogInterface, int i) {
            super.onNegativeClick(dialogInterface, i);
            cancel();
            dialogInterface.dismiss();
        }
        @Override
        public void onPositiveClick(DialogInterface dialogInterface, int i) {
            super.onPositiveClick(dialogInterface, i);
            confirm();
            dialogInterface.dismiss();
        }
        @Override
        public void onNeutralClick(DialogInterface dialogInterface, int i) {
            // The detail dialog's later answer arrives through onResponse, which reopens this
            // prompt when it is USER_OK.
            super.onNeutralClick(dialogInterface, i);
            requestDetail(CertHandler.this);
            dialogInterface.dismiss();
        }
    }

    private void runShowWarning() {
        buildWarningDialog();
    }

    private void runShowSslError() {
        buildSslErrorDialog();
    }

    private void runShowSslErrorStrict() {
        buildSslErrorStrictDialog();
    }

    /**
     * msg.what must be a MessageTypes ordinal; a larger value makes values()[msg.what] throw
     * ArrayIndexOutOfBoundsException. A null message is answered with APPLICATION_ERROR_OCCURRED.
     */
    @Override
    public void handleMessage(Message msg) {
        MessageTypes msgType = null;
        if(msg == null) {
            AppLogger.warn("CHandler", "msg is null");
            dispatchResponse(APPLICATION_ERROR_OCCURRED);
            return;
        }
        msgType = MessageTypes.values()[msg.what];
        switch(msgType) {
            case SHOW_WARNING_DIALOG:
                this.post(this::runShowWarning);
                break;
            case CHECK_WARNING_RESPONSE:
                // A missing obj falls back to APPLICATION_ERROR_OCCURRED before the answer goes to
                // promptCallback.
                PromptParams.PromptResponseType responseType = APPLICATION_ERROR_OCCURRED;
                if(msg.obj != null) {
                    responseType = (PromptParams.PromptResponseType) msg.obj;
                }
                deliverResponse(responseType);
                break;
            case SHOW_CERT_DETAIL_DIALOG:
                // Handled inline, because CertDetailHandler posts its own dialog build to the main
                // thread.
                detailHandler.showDetail();
                break;
            case SHOW_SSL_ERROR_DIALOG:
                this.post(this::runShowSslError);
                break;
            case SHOW_SSL_ERROR_DIALOG_STRICT:
                this.post(this::runShowSslErrorStrict);
                break;
            default:
                AppLogger.warn("CHandler", "Cannot run Message type:"+msgType);
                dispatchResponse(APPLICATION_ERROR_OCCURRED);
                break;
        }
    }

    /**
     * The message is the cert_error text formatted with the hostname, then the details text, then
     * the continue question, joined by single spaces; the details text becomes a link.
     */
    public void buildWarningDialog(){
        dialog.setIcon(ResourceIds.warning_title);
        dialog.setIconResource(ResourceIds.warning);
        String message = String.format(context.getResources().getString(ResourceIds.cert_error), certInfo.getHostname());
        message = message + " " + context.getResources().getString(ResourceIds.cert_details);
        message = message + " " + context.getResources().getString(ResourceIds.cert_continue_question);
        SpannableString ss = new SpannableString(message);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the link opens the detail dialog and closes the warning, the same as the
                // neutral button.
                requestDetail(CertHandler.this);
                getDialog(CertHandler.this).dismissDialog();
            }
            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(true);
            }
        };
        final String details = context.getResources().getString(ResourceIds.cert_details);
        // The span covers the first occurrence of the details text. That is the appended one
        // unless the formatted error text already contains the same words, in which case the
        // earlier words become the link.
        int startPos = message.indexOf(details);
        ss.setSpan(clickableSpan, startPos, startPos+details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        View certView = inflater.inflate(LayoutIds.certify_details, null);
        TextView messageView = (TextView) certView.findViewById(ViewIds.tv_cert_msg);
        messageView.setText(ss);
        // LinkMovementMethod lets the ClickableSpan receive taps; the transparent highlight hides
        // the tap highlight.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setHighlightColor(Color.TRANSPARENT);
        dialog.setCustomView(certView);
        WarningListener listener = new WarningListener(new WeakReference<BaseDialog>(dialog));
        dialog.showDialog(listener, false);
    }

    /**
     * The title, layout, message and icon all come from resources, and the key listener is
     * installed after the dialog is shown.
     */
    private void buildSslErrorDialog() {
        dialog.setIcon(ResourceIds.ssl_error_title);
        dialog.setLayoutResource(ResourceIds.listitem_ssl_error);
        dialog.setMessageResource(ResourceIds.ssl_error_message);
        dialog.setIconResource(ResourceIds.ssl_error_warning);
        WarningListener listener = new WarningListener(new WeakReference<BaseDialog>(dialog));
        dialog.showDialog(listener, false);
        dialog.installKeyListener();
    }

    /**
     * Same as the SSL error dialog but with the strict resources, and no message resource is set.
     */
    private void buildSslErrorStrictDialog() {
        dialog.setIcon(ResourceIds.ssl_strict_error_title);
        dialog.setLayoutResource(ResourceIds.listitem_ssl_strict_error);
        dialog.setIconResource(ResourceIds.ssl_strict_error_warning);
        WarningListener listener = new WarningListener(new WeakReference<BaseDialog>(dialog));
        dialog.showDialog(listener, false);
        dialog.installKeyListener();
    }
}
