/*
 * Shows a dialog with the details of a server certificate, or of each certificate in a chain, and
 * reports the user's answer to a RepositoryListener. All work goes through Message dispatch on a
 * Handler bound to the main looper. showDetail dispatches SHOW_DETAIL_DIALOG, which posts
 * buildAndShowDialog to run later on the main thread. The dialog's OK button, or confirmDetail,
 * dispatches CHECK_DETAIL_RESPONSE, which wraps the answer in an ExceptionPromptResponse for the
 * listener. Each certificate gets its own inflated detail view, and a spinner of subject names
 * picks which one is visible.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import app.resources2.LayoutIds;
import resources.ResourceIds;
import app.resources2.ViewIds;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvaro.client.Receiver.contracts.RepositoryListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.EmailUtils;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.params2.CertificateInfo;
import app.params2.ExceptionPromptResponse;
import app.params2.UiContext;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
import static com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType.USER_OK;

/**
 * Bound to the context's main looper, so work queued with post runs on the UI thread, while
 * messages passed to dispatchMessage are handled at once on the caller's thread.
 */
class CertDetailHandler extends Handler {

    /**
     * Message codes are the enum ordinals (SHOW_DETAIL_DIALOG is 0, CHECK_DETAIL_RESPONSE is 1):
     * they are written with ordinal() and read back with values()[msg.what].
     */
    private enum MessageTypes {
        SHOW_DETAIL_DIALOG(1),
        CHECK_DETAIL_RESPONSE(2);
        private MessageTypes(int code) {
        }
    }

    private final RepositoryListener promptCallback;
    private final Context context;
    private final CertificateInfo certInfo;
    private final BaseDialog dialog;
    private final LayoutInflater inflater;

    /**
     * Takes every collaborator from the UiContext. getParams must return a CertificateInfo, or the
     * cast throws ClassCastException.
     */
    CertDetailHandler(UiContext uicontext) {
        super(uicontext.getContext().getMainLooper());
        context = uicontext.getContext();
        inflater = uicontext.getLayoutInflater();
        dialog = new BaseDialog(context, inflater);
        // Receives the final answer. When CertHandler creates this object, this is CertHandler's
        // own listener, which decides whether to show its prompt again.
        promptCallback = uicontext.getResponseParams();
        certInfo = (CertificateInfo)uicontext.getParams();
    }

    private void sendUserOk() {
        sendResponse(USER_OK);
    }

    /**
     * Button handler for the detail dialog; it holds the dialog only through the WeakReference
     * passed to the base class.
     */
    private class DetailDismissListener extends BaseDialog.DialogButtonHandler {
        DetailDismissListener(WeakReference<BaseDialog> dialogRef) {
            super(dialogRef);
        }
        @Override
        public void onPositiveClick(DialogInterface dialogInterface, int i) {
            super.onPositiveClick(dialogInterface, i);
            // The answer is handled synchronously through dispatchMessage, so the listener has
            // been called before dismiss runs.
            sendUserOk();
            dialogInterface.dismiss();
        }
    }

    /**
     * Package-level entry that sends USER_OK as if the OK button had been pressed, without
     * touching the dialog.
     */
    static void confirmDetail(CertDetailHandler handler) {
        handler.sendUserOk();
    }

    /**
     * Appends each byte through EmailUtils.appendByte, with a colon between bytes and none after
     * the last. For example, three bytes give three appended pieces and two colons. A null or
     * empty array gives an empty string.
     */
    private String hexBytes(byte[] data) {
        if(data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++){
            EmailUtils.appendByte(sb, data[i], true);
            if (i + 1 != data.length) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    private String formatDate(Date date) {
        if(date == null) {
            return "";
        }
        // Uses the date format for the context's locale, so only the date is shown, not the time.
        String dateFormat = DateFormat.getDateFormat(context).format(date);
        return dateFormat;
    }

    /**
     * Fingerprint over the whole encoded certificate in the named algorithm, rendered by hexBytes.
     * If encoding fails or the algorithm is unavailable, the exception is caught and the empty
     * string comes back, so the view shows a blank field.
     */
    private String digest2(X509Certificate cert, String algorithm) {
        if(cert == null) {
            return "";
        }

        String ret="";
        try {

            byte [] encCertInfo = cert.getEncoded();
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(encCertInfo);
            ret = hexBytes(digest);
        }
        catch (CertificateEncodingException cee) {
        }
        catch (NoSuchAlgorithmException nsae) {
        }

        return ret;
    }

    /**
     * BigInteger.toByteArray gives the minimal two's-complement big-endian bytes. A serial of 128
     * therefore yields two bytes, 0x00 then 0x80, because the leading zero keeps the value
     * positive.
     */
    private String serialHex(X509Certificate cert) {
        if(cert == null) {
            return "";
        }

        BigInteger serialNumber = cert.getSerialNumber();
        if(serialNumber == null) {
            return "";
        }

        return hexBytes(serialNumber.toByteArray());
    }

    /**
     * Fills one inflated detail view from the certificate. The SslCertificate supplies the names
     * and dates, and the optional X509Certificate supplies the serial and fingerprints.
     */
    private View buildCertView(SslCertificate cert, X509Certificate x509cert) {
        // Inflated without a parent; buildAndShowDialog adds it to its layout later.
        View certView = inflater.inflate(LayoutIds.issuer_details_view, null);
        SslCertificate.DName info = cert.getIssuedTo();
        if(info != null) {
            TextView commonName = (TextView) certView.findViewById(ViewIds.issued_to_cn_view);
            commonName.setText(info.getCName());
            TextView orgName = (TextView) certView.findViewById(ViewIds.issued_to_o_view);
            orgName.setText(info.getOName());
            TextView unitName = (TextView) certView.findViewById(ViewIds.issued_to_ou_view);
            unitName.setText(info.getUName());
        }

        // The serial and fingerprints need the X509Certificate. When only an SslCertificate is
        // given, those views keep whatever the layout holds.
        if(x509cert != null) {
            String serialNumber = serialHex(x509cert);
            TextView viewSerial = (TextView) certView.findViewById(ViewIds.serial_number_view);
            viewSerial.setText(serialNumber);
        }

        info = cert.getIssuedBy();
        if(info != null) {
            TextView viewCN = (TextView) certView.findViewById(ViewIds.issued_by_cn_view);
            viewCN.setText(info.getCName());
            TextView viewO = (TextView) certView.findViewById(ViewIds.issued_by_o_view);
            viewO.setText(info.getOName());
            TextView viewOU = (TextView) certView.findViewById(ViewIds.issued_by_ou_view);
            viewOU.setText(info.getUName());
        }
        // Start and end of the validity period; a null date shows as an empty string.
        String dateStr = formatDate(cert.getValidNotBeforeDate());
        TextView viewIssuedOn = (TextView) certView.findViewById(ViewIds.issued_on_view);
        viewIssuedOn.setText(dateStr);
        dateStr = formatDate(cert.getValidNotAfterDate());
        TextView viewExpiresOn = (TextView) certView.findViewById(ViewIds.expires_on_view);
        viewExpiresOn.setText(dateStr);

        if(x509cert != null) {
            TextView viewFP = (TextView) certView.findViewById(ViewIds.fingerprints_sha256_view);
            viewFP.setText(digest2(x509cert, "SHA256"));
            viewFP = (TextView) certView.findViewById(ViewIds.fingerprints_sha1_view);
            viewFP.setText(digest2(x509cert, "SHA1"));
        }

        return certView;
    }

    /**
     * The type travels in obj, and dispatchMessage handles it at once on the calling thread, so
     * the listener has been called by the time this returns.
     */
    private void sendResponse(PromptParams.PromptResponseType response) {
        Message m = Message.obtain(this, MessageTypes.CHECK_DETAIL_RESPONSE.ordinal());
        m.obj = response;
        dispatchMessage(m);
    }

    /**
     * Reached only from the CHECK_DETAIL_RESPONSE case; the response carries the type and a null
     * second argument.
     */
    private void deliverResponse(PromptParams.PromptResponseType response) {
        ExceptionPromptResponse exceptionPromptResponse = new ExceptionPromptResponse(response, null);
        promptCallback.registerRepository(exceptionPromptResponse);
    }

    private void runShowDetail() {
        buildAndShowDialog();
    }

    /**
     * Builds one view and one spinner label per certificate, stacks them under the spinner, and
     * shows the dialog. It runs on the main thread because handleMessage posts it.
     */
    private void buildAndShowDialog() {

        final ArrayList<View> views = new ArrayList<>();
        final ArrayList<String> items = new ArrayList<>();
        // A certificate chain takes priority. The single SslCertificate is used only when no chain
        // is present; with neither, both lists stay empty and the spinner has no entries.
        if(certInfo.getCertificateChain() != null) {
            ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>(Arrays.asList(certInfo.getCertificateChain()));
            for (X509Certificate cert : certs) {
                SslCertificate sslCert = new SslCertificate(cert);
                views.add(buildCertView(sslCert, cert));

                // The label is the subject CN, else the organization, else the full distinguished
                // name. For example, a subject with an empty CN but a set O shows the
                // organization. One label is added per view, so index i in items always matches
                // index i in views.
                if (!sslCert.getIssuedTo().getCName().isEmpty()) {
                    items.add(sslCert.getIssuedTo().getCName());
                } else if (!sslCert.getIssuedTo().getOName().isEmpty()) {
                    items.add(sslCert.getIssuedTo().getOName());
                } else {
                    items.add(sslCert.getIssuedTo().getDName());
                }
            }
        } else if(certInfo.getSslCertificate() != null) {
            SslCertificate sslCert = certInfo.getSslCertificate();
            // No X509Certificate exists on this path, so the serial and fingerprint fields stay
            // unset.
            views.add(buildCertView(sslCert, null));
            if (!sslCert.getIssuedTo().getCName().isEmpty()) {
                items.add(sslCert.getIssuedTo().getCName());
            } else if (!sslCert.getIssuedTo().getOName().isEmpty()) {
                items.add(sslCert.getIssuedTo().getOName());
            } else {
                items.add(sslCert.getIssuedTo().getDName());
            }
        }

        ArrayAdapter<String> tabAdaper = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item,
                items);
        tabAdaper.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = new Spinner(context);
        spinner.setId(ViewIds.tab_spinner_view);
        spinner.setAdapter(tabAdaper);
        // Shows only the view at the selected position and hides the rest with GONE, so the hidden
        // ones take no space.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                for(int j=0; j<views.size(); j++) {
                    View ends = views.get(j);
                    if(j == i) {
                        ends.setVisibility(View.VISIBLE);
                    } else {
                        ends.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        LinearLayout details_layout = new LinearLayout(context);
        // Adds 30 px on the left and right and 80 px on top to the layout's current padding; the
        // bottom stays as it is.
        details_layout.setPadding(details_layout.getPaddingLeft()+30,details_layout.getPaddingTop()+80, details_layout.getPaddingRight()+30, details_layout.getPaddingBottom());
        details_layout.setOrientation(LinearLayout.VERTICAL);

        details_layout.addView(spinner);
        // Only the first certificate starts visible, which matches the spinner's starting position
        // 0.
        for(int i=0; i<views.size(); i++) {
            View certView = views.get(i);
            if( i == 0) {
                certView.setVisibility(View.VISIBLE);
            } else {
                certView.setVisibility(View.GONE);
            }
            details_layout.addView(certView);
        }

        dialog.setCustomView(details_layout);
        dialog.setMessageResource(ResourceIds.cert_details1);
        DetailDismissListener listener = new DetailDismissListener(new WeakReference<BaseDialog>(dialog));
        dialog.showDialog(listener, false);
    }

    /**
     * Passing null removes every pending callback and message of this handler, including a posted
     * runShowDetail that has not run yet, before the dialog is dismissed.
     */
    void dispose() {
        removeCallbacksAndMessages(null);
        dialog.dismissDialog();
    }
    /**
     * msg.what must be a MessageTypes ordinal; a larger value makes values()[msg.what] throw
     * ArrayIndexOutOfBoundsException. A null message is answered with APPLICATION_ERROR_OCCURRED.
     */
    @Override
    public void handleMessage(Message msg) {

        MessageTypes msgType = null;
        if(msg == null) {
            AppLogger.warn("CDHandler", "msg is null");
            sendResponse(APPLICATION_ERROR_OCCURRED);
            return;
        }
        msgType = MessageTypes.values()[msg.what];
        switch(msgType) {
            case SHOW_DETAIL_DIALOG:
                // Posted rather than run inline, so the dialog is built on the main thread even
                // when showDetail is called from another thread.
                this.post(this::runShowDetail);
                break;
            case CHECK_DETAIL_RESPONSE:
                // A missing obj falls back to APPLICATION_ERROR_OCCURRED; an obj of another type
                // fails the cast.
                PromptParams.PromptResponseType responseType = APPLICATION_ERROR_OCCURRED;
                if(msg.obj != null) {
                    responseType = (PromptParams.PromptResponseType) msg.obj;
                }
                deliverResponse(responseType);
                break;
            default:
                AppLogger.warn("CDHandler", "Cannot run Message type:"+msgType);
                sendResponse(APPLICATION_ERROR_OCCURRED);
                break;
        }

    }

    /**
     * Entry point used by CertHandler. The message is handled synchronously, but the dialog
     * appears only when the posted build runs.
     */
    void showDetail() {
        Message msg = Message.obtain(this, MessageTypes.SHOW_DETAIL_DIALOG.ordinal());
        dispatchMessage(msg);
    }
}
