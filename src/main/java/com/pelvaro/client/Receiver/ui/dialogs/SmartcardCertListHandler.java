/*
 * Presents the certificates behind a list of smart card handles in a picker dialog and reports the
 * chosen position, or -1 on cancel, as a PromptNumberResponse to the UiContext's
 * RepositoryListener. The constructor dispatches a show message, and handling it posts
 * buildCertPicker to the main looper. buildCertPicker resolves each handle through
 * CertificateHandler, converts the result to a java.security X509Certificate and fills the
 * ListView. Row clicks store the position as the ListView's tag, which the positive and neutral
 * buttons read back. The neutral button opens a CertDetailHandler, whose non-OK results come back
 * through responseListener and are reported as this picker's own response.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import app.receiver.AlertDialogs;

import app.resources2.ViewIds;
import app.resources2.LayoutIds;
import resources.ResourceIds;

import settings.Defaults;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.cck.jsse.ssl.CertificateHandler;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import com.pelvaro.client.Receiver.ui.adapters.CertificateListViewAdapter;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import app.params2.CertListRequest;
import app.params2.ExceptionPromptResponse;
import app.params2.PromptNumberResponse;
import app.params2.UiContext;
import app.params2.CertificateInfo;

public class SmartcardCertListHandler extends Handler
{
    /**
     * Messages carry the ordinal as their what code, which handleMessage maps back through
     * values(); the int given to each constant is not used for routing.
     */
    private enum MessageTypes
    {
        SHOW_CERT_PICKER_DIALOG(1), CHECK_USER_RESPONSE(2);
        private int type;

        private MessageTypes(int type)
        {
            this.type = type;
        }
    }

    private class CertListDialogListener extends BaseDialog.DialogButtonHandler
    {
        public CertListDialogListener(WeakReference<BaseDialog> dialog)
        {
            super(dialog);
        }

        @Override
        public void onNegativeClick(DialogInterface dlg, int id)
        {
            // -1 marks no selection and is the number reportResponse sends; no dismiss is called
            // on this path.
            selectedIndex = -1;
            sendResponse(PromptResponseType.USER_CANCEL);
        }

        @Override
        public void onPositiveClick(DialogInterface dlg, int id)
        {
            // The tag is set only by tagSelectedItem, so it is null until a row has been clicked.
            Integer indexObj = (Integer) ((ListView) dialog.findViewById(ViewIds.listCerts)).getTag();
            if (null == indexObj)
            {
                AlertDialogs.showOkDialog(context, 0, ResourceIds.noCertSelected);
                return;
            }

            int index = indexObj.intValue();

            // The position is checked against the handle count: with 3 handles, a tagged position
            // of 3 shows an alert and nothing is reported.
            if (index >= certHandles.length)
            {
                AppLogger.info(TAG, "The selected item index is out range: " + indexObj);
                AlertDialogs.showOkDialog(context, 0, ResourceIds.selectionOutOfRange);
                return;
            }

            // Stored before sendResponse because reportResponse reads selectedIndex inside that
            // same synchronous call.
            selectedIndex = index;
            sendResponse(PromptResponseType.USER_OK);
            dlg.dismiss();

        }

        @Override
        public void onNeutralClick(DialogInterface dlg, int id)
        {
            try
            {
                Integer indexObj = (Integer) ((ListView) dialog.findViewById(ViewIds.listCerts)).getTag();
                if (null == indexObj)
                {
                    AlertDialogs.showOkDialog(context, 0, ResourceIds.noCertSelectedForDetails);
                    return;
                }

                int index = indexObj.intValue();
                if (index < certHandles.length)
                {
                    String handle = certHandles[indexObj];

                    AppLogger.verbose("setSingleChoiceItems", handle);

                    // The handle yields a javax.security.cert certificate, which is re-parsed from
                    // its encoding into a java.security X509Certificate; if the handle yields
                    // null, the detail view gets a null certificate array.
                    javax.security.cert.X509Certificate handleCert = CertificateHandler.getX509CertFromHandle(handle);
                    X509Certificate cert = handleCert == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(handleCert.getEncoded()));
                    UiContext detailContext =
                            new UiContext(context, inflater, new CertificateInfo("",
                                            cert == null ? null : new X509Certificate[]{cert}, null),
                                    responseListener);

                    // Any earlier detail handler is disposed before it is replaced, so this picker
                    // keeps at most one.
                    if (null != detailHandler)
                    {
                        detailHandler.dispose();
                    }

                    detailHandler = new CertDetailHandler(detailContext);
                    detailHandler.showDetail();

                }
                else
                {
                    AppLogger.info(TAG, "The selected item index is out range: " + indexObj);
                    AlertDialogs.showOkDialog(context, 0, ResourceIds.selectionOutOfRange);
                    return;

                }
            }
            catch (CertificateException | javax.security.cert.CertificateException e)
            {
                // Parsing failures are only logged: no response is sent and the picker stays open.
                AppLogger.info(TAG, AppLogger.stackTraceOf(e));
            }

        }
    }

    /**
     * Holds 0 until a button or cancel sets it, so a non-OK result relayed from the detail view
     * before any choice reports 0.
     */
    private int selectedIndex;
    private CertDetailHandler detailHandler = null;
    private final com.pelvaro.client.Receiver.contracts.RepositoryListener callback;
    private final CertListRequest params;
    private final Context context;
    private final BaseDialog dialog;
    /**
     * Handle order defines the index range that the positive and neutral buttons accept.
     */
    final String[] certHandles;
    private final LayoutInflater inflater;
    /**
     * Given to each CertDetailHandler so its results come back through onResponse.
     */
    private final com.pelvaro.client.Receiver.contracts.RepositoryListener responseListener;

    SmartcardCertListHandler(UiContext uiContext)
    {
        super(uiContext.getContext().getMainLooper());

        context = uiContext.getContext();
        dialog = new BaseDialog(context, uiContext.getLayoutInflater());
        callback = uiContext.getResponseParams();
        params = (CertListRequest) uiContext.getParams();
        inflater = uiContext.getLayoutInflater();
        certHandles = params.getCertHandles();

        // The cast expects the detail handler to report ExceptionPromptResponse objects.
        responseListener = result -> onResponse((ExceptionPromptResponse) result);
        sendMessage(MessageTypes.SHOW_CERT_PICKER_DIALOG);
    }

    private View inflateItemView()
    {
        return inflater.inflate(LayoutIds.smartcard_certlist, null);
    }

    private void showCertPicker()
    {
        buildCertPicker();
    }

    private void onResponse(ExceptionPromptResponse promptResult)
    {
        ExceptionPromptResponse response = promptResult;
        // USER_OK from the detail view is ignored so the picker stays up; any other type becomes
        // this picker's response, reported with the current selectedIndex.
        if (response.getPromptResponseType() != PromptResponseType.USER_OK)
        {
            sendResponse(response.getPromptResponseType());
        }
    }

    // Remembers the clicked position on the list so the dialog buttons can read it back
    private static void tagSelectedItem(AdapterView<?> parent, View view, int position, long id)
    {
        ((ListView) parent).setTag(position);
    }

    private void onCancel(DialogInterface dlg)
    {
        // Cancelling the dialog without a button reports the same -1 and USER_CANCEL as the
        // negative button.
        selectedIndex = -1;
        sendResponse(PromptResponseType.USER_CANCEL);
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
        // The number is the position stored in onPositiveClick, or -1 after a cancel.
        PromptNumberResponse promptResult = new PromptNumberResponse(responseType, null);
        promptResult.setNumber(selectedIndex);
        callback.registerRepository(promptResult);
    }

    private void buildCertPicker()
    {
        View listView = inflateItemView();
        dialog.setCustomView(listView);
        TextView certMessage = (TextView) listView.findViewById(ViewIds.certMessage);
        // The message text is shown only when the request carries a nonzero error code.
        if (params.getErrorCode() != 0)
        {
            certMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            certMessage.setVisibility(View.GONE);
        }

        ArrayList<com.pelvaro.client.Receiver.repository.smartcard.CertificateInfo> certs = new ArrayList<>();
        javax.security.cert.X509Certificate tempCert = null;
        // Get the certs from the smart card from Certificate Handler

        for (int i = 0; i < certHandles.length; i++)
        {
            try
            {
                // Each handle is handled on its own: one whose certificate fails to parse is
                // logged and skipped, so the list can have fewer rows than certHandles has
                // entries.
                tempCert = CertificateHandler.getX509CertFromHandle(certHandles[i]);
                ByteArrayInputStream bais = new ByteArrayInputStream(tempCert.getEncoded());
                X509Certificate tempCertO = null;
                try
                {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    tempCertO = (X509Certificate) cf.generateCertificate(bais);

                }
                catch (CertificateException e1)
                {
                    AppLogger.info(TAG, AppLogger.stackTraceOf(e1));

                }

                if (tempCertO != null)
                {
                    certs.add(new com.pelvaro.client.Receiver.repository.smartcard.CertificateInfo(tempCertO));

                }
                else
                {
                    AppLogger.info(TAG, "Failed to get certificate object for handle: " + certHandles[i]);
                }
            }
            catch (javax.security.cert.CertificateException e)
            {
                AppLogger.info(TAG, AppLogger.stackTraceOf(e));

            }

        }

        // The adapter receives an array sized to the certificates that parsed.
        com.pelvaro.client.Receiver.repository.smartcard.CertificateInfo[] certificateArray = new com.pelvaro.client.Receiver.repository.smartcard.CertificateInfo[certs.size()];
        certs.toArray(certificateArray);

        ListView lcerts = (ListView) listView.findViewById(ViewIds.listCerts);
        lcerts.setAdapter(new CertificateListViewAdapter(context, certificateArray));
        // A row click only tags its position; the positive button confirms the choice.
        lcerts.setOnItemClickListener((parent, view, position, id) -> tagSelectedItem(parent, view, position, id));

        // A cancel without a button press takes the same path as the negative button.
        this.dialog.setOnCancelListener(dlg -> onCancel(dlg));
        configureDialog(this.dialog);

        dialog.showDialog(new CertListDialogListener(new WeakReference<>(dialog)), false);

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
            case SHOW_CERT_PICKER_DIALOG:
                post(() -> showCertPicker());
                break;
            case CHECK_USER_RESPONSE:
                // A response message without a response type is reported as
                // APPLICATION_ERROR_OCCURRED.
                reportResponse(((null != msg.obj) ? (PromptResponseType) msg.obj :
                        PromptResponseType.APPLICATION_ERROR_OCCURRED));
                break;
            default:
                AppLogger.warn(TAG, "Cannot run Message type:" + type);
                sendResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }

    void dispose()
    {
        // Also drops a picker build that is still posted, then disposes any detail handler that is
        // open.
        removeCallbacksAndMessages(null);
        dialog.dismissDialog();

        if (null != detailHandler)
        {
            detailHandler.dispose();
        }

    }

    /**
     * Package-private and takes the dialog as a parameter; buildCertPicker applies it to this
     * handler's own dialog before showing it.
     */
    void configureDialog(BaseDialog dialog)
    {
        dialog.setIcon(ResourceIds.certListTitle);
        dialog.setMessageResource(Defaults.okLabel);
        dialog.setIconResource(Defaults.cancelLabel);
        dialog.setBodyResource(ResourceIds.certDetailsLabel);
    }

    private static final String TAG = "ScardCertListHandler";
}
