/*
 * Asks for the password of the smart card certificate named by a CertPasswordRequest handle and
 * reports it, or null on cancel, as a PromptStringResponse to the UiContext's RepositoryListener.
 * The constructor parses the certificate once, prepares a CertDetailHandler for it and dispatches
 * a show message; handling that message posts buildPasswordDialog to the main looper.
 * buildPasswordDialog inflates the layout into the view field, which PasswordDialogListener reads
 * to find the password field, so the view must exist before the listener is built. A detail button
 * opens the CertDetailHandler, and its non-OK results are reported as this dialog's response.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import app.resources2.ViewIds;
import app.resources2.LayoutIds;
import resources.ResourceIds;

import settings.Defaults;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.cck.jsse.ssl.CertificateHandler;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import app.params2.CertPasswordRequest;
import app.params2.ExceptionPromptResponse;
import app.params2.PromptStringResponse;
import app.params2.UiContext;
import app.params2.CertificateInfo;

public class SmartcardCertPasswordHandler extends Handler
{
    private enum MessageTypes
    {
        /**
         * Messages use the ordinal as what; handleMessage accepts SHOW_CERT_DETAIL_DIALOG and
         * takes no action on it.
         */
        SHOW_GET_CERT_PASSWORD_DIALOG(1), CHECK_USER_RESPONSE(2), SHOW_CERT_DETAIL_DIALOG(3);
        private int type;

        private MessageTypes(int type)
        {
            this.type = type;
        }
    }

    private class PasswordDialogListener extends BaseDialog.DialogButtonHandler
    {
        EditText passwordInput;

        public PasswordDialogListener(WeakReference<BaseDialog> dialog)
        {
            super(dialog);
            // view is set by inflateView, so this listener must be built after buildPasswordDialog
            // inflates the layout; built earlier, view is null and this line throws.
            passwordInput = (EditText) view.findViewById(ViewIds.certpass);

        }

        @Override
        public void onNegativeClick(DialogInterface dlg, int id)
        {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Clearing the password makes the cancel response carry null rather than any text
            // typed before.
            password = null;
            sendResponse(PromptResponseType.USER_CANCEL);
            dlg.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dlg, int id)
        {

            String pass = passwordInput.getText().toString();
            // An empty entry only reveals the message text; the dialog stays open and nothing is
            // reported.
            if (TextUtils.isEmpty(pass))
            {
                ((TextView) view.findViewById(ViewIds.certMessage)).setVisibility(View.VISIBLE);
            }
            else
            {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Stored before sendResponse because reportResponse reads password inside that
                // same synchronous call.
                password = pass;
                sendResponse(PromptResponseType.USER_OK);
                dlg.dismiss();
            }
        }

    }

    /**
     * Static, so each new instance replaces the one shared manager with the service from its own
     * context.
     */
    private static InputMethodManager inputMethodManager;
    /**
     * Set each time the password layout is inflated; the listener and the cancel path read it.
     */
    View view = null;
    private Map cache = new HashMap<>();
    private final com.pelvaro.client.Receiver.contracts.RepositoryListener callback;
    private final CertPasswordRequest params;
    private final Context context;
    private final BaseDialog dialog;
    private String password;
    private final LayoutInflater inflater;
    /**
     * Stays null if the handle cannot be parsed, and the detail handler then gets a null
     * certificate array.
     */
    private X509Certificate certificate = null;
    private final String certHandle;
    /**
     * When null, buildPasswordDialog leaves the subject label as inflated.
     */
    private SslCertificate sslCertificate = null;
    /**
     * Created once in the constructor and disposed in dismissAndClear.
     */
    private final CertDetailHandler detailHandler;
    private final com.pelvaro.client.Receiver.contracts.RepositoryListener responseListener;

    SmartcardCertPasswordHandler(UiContext uiContext)
    {
        super(uiContext.getContext().getMainLooper());

        context = uiContext.getContext();
        dialog = new BaseDialog(context, uiContext.getLayoutInflater());
        callback = uiContext.getResponseParams();
        params = (CertPasswordRequest) uiContext.getParams();
        inflater = uiContext.getLayoutInflater();
        certHandle = params.getCertHandle();

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        javax.security.cert.X509Certificate tempCert = null;
        X509Certificate tempCertO = null;
        try
        {

            // The javax certificate from the handle is re-encoded and parsed into a java.security
            // X509Certificate, which SslCertificate wraps for the subject name.
            tempCert = CertificateHandler.getX509CertFromHandle(certHandle);
            byte[] encodedVal = tempCert.getEncoded();
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedVal);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            tempCertO = (X509Certificate) cf.generateCertificate(bais);

            certificate = tempCertO;
            sslCertificate = new SslCertificate(certificate);

        }
        catch (CertificateException | javax.security.cert.CertificateException e1)
        {
            AppLogger.info(TAG, AppLogger.stackTraceOf(e1));

        }

        responseListener = result -> onResponse((ExceptionPromptResponse) result);

        UiContext detailContext =
                new UiContext(context, uiContext.getLayoutInflater(), new CertificateInfo("",
                        certificate == null ? null : new X509Certificate[]{certificate}, null), responseListener);

        detailHandler = new CertDetailHandler(detailContext);
        sendMessage(MessageTypes.SHOW_GET_CERT_PASSWORD_DIALOG);

    }

    private View inflateView()
    {
        view = inflater.inflate(LayoutIds.smartcard_certpassword, null);
        return view;

    }

    private void showPasswordDialog()
    {
        buildPasswordDialog();
    }

    private void onResponse(ExceptionPromptResponse promptResult)
    {
        ExceptionPromptResponse response = promptResult;
        // USER_OK from the detail view is ignored so the password dialog stays; any other type is
        // reported with the current password value.
        if (response.getPromptResponseType() != PromptResponseType.USER_OK)
        {
            sendResponse(response.getPromptResponseType());
        }
    }

    private void onOkClick(View view)
    {
        // Shows the certificate prepared in the constructor and leaves the password dialog open.
        detailHandler.showDetail();

    }

    private void onCancelClick(View view, DialogInterface dlg)
    {
        // Cancelling without a button matches the negative button: keyboard hidden, password
        // cleared, USER_CANCEL reported.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        password = null;
        sendResponse(PromptResponseType.USER_CANCEL);
        dlg.dismiss();
    }

    private void sendMessage(MessageTypes type)
    {
        dispatchMessage(Message.obtain(this, type.ordinal()));
    }

    private void sendResponse(PromptResponseType responseType)
    {
        Message msg = Message.obtain(this, MessageTypes.CHECK_USER_RESPONSE.ordinal());

        msg.obj = responseType;

        dispatchMessage(msg);
    }

    private void reportResponse(PromptResponseType responseType)
    {
        PromptStringResponse promptResult = new PromptStringResponse(responseType, null);
        promptResult.setValue(password);
        callback.registerRepository(promptResult);
    }

    private void buildPasswordDialog()
    {
        View passwordView = inflateView();
        TextView certMessage = (TextView) passwordView.findViewById(ViewIds.certMessage);
        // The message text is shown only when the request carries a nonzero error code.
        if (params.getErrorCode() != 0)
        {
            certMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            certMessage.setVisibility(View.GONE);
        }

        TextView text = (TextView) passwordView.findViewById(ViewIds.certSubName);

        if (sslCertificate != null)
        {
            // The subject label falls back in order: common name if non-empty, else organization
            // name, else the full distinguished name; an empty common name with a set organization
            // shows the organization.
            if (!(sslCertificate.getIssuedTo().getCName().isEmpty()))
            {
                text.setText(sslCertificate.getIssuedTo().getCName());

            }
            else if (!(sslCertificate.getIssuedTo().getOName().isEmpty()))
            {
                text.setText(sslCertificate.getIssuedTo().getOName());

            }
            else
            {
                text.setText(sslCertificate.getIssuedTo().getDName());
            }

        }

        Button okBtn = (Button) passwordView.findViewById(ViewIds.detail);
        okBtn.setOnClickListener(view -> onOkClick(view));

        dialog.setIconUrl((context.getString(ResourceIds.certPasswordTitle)));
        dialog.setCustomView(passwordView);
        dialog.setMessageResource(Defaults.okLabel);
        dialog.setIconResource(Defaults.cancelLabel);

        // Uses passwordView directly so the cancel path hides the keyboard for this layout.
        this.dialog.setOnCancelListener(dlg -> onCancelClick(passwordView, dlg));
        // The listener is built here, after inflateView has set view, which its constructor needs.
        dialog.showDialog(new PasswordDialogListener(new WeakReference<>(dialog)), false);

    }

    void dismissAndClear()
    {
        removeCallbacksAndMessages(null);
        dialog.dismissDialog();
        // Unlike the picker, this also tears down the detail handler made in the constructor and
        // clears cache.
        detailHandler.dispose();
        cache.clear();

    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg == null)
        {
            AppLogger.warn(TAG, "msg is null");
            sendResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED);

            return;
        }

        // msg.what must be a valid ordinal; any other value throws ArrayIndexOutOfBoundsException.
        MessageTypes type = MessageTypes.values()[msg.what];

        switch (type)
        {
            case SHOW_GET_CERT_PASSWORD_DIALOG:
                post(() -> showPasswordDialog());
                break;
            case CHECK_USER_RESPONSE:
                // A response message without a response type is reported as
                // APPLICATION_ERROR_OCCURRED.
                reportResponse(((null != msg.obj) ? (PromptResponseType) msg.obj :
                        PromptResponseType.APPLICATION_ERROR_OCCURRED));
                break;
            case SHOW_CERT_DETAIL_DIALOG:
                break;
            default:
                AppLogger.warn(TAG, "Cannot run Message type:" + type);
                sendResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }

    private static final String TAG = "ScardCertListHandler";
}
