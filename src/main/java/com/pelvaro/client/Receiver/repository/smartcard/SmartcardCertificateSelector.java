/*
 * Chooses which smart card client certificate to present during a TLS handshake and supplies its
 * PIN, through a single shared instance. selectCertificateByHandle filters the offered handles
 * down to currently valid, distinct certificates and, when more than one remains, asks the user to
 * pick one in a dialog. getSmartcardPIN then prompts for the PIN of that selection. Both methods
 * share selectedHandle, pinCached, savedPin and pinAttempts, so once a PIN is cached, later
 * handshakes reuse the handle and the PIN without prompting.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import app.receiver.AlertDialogs;

import common.ResourceIds;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvaro.cck.jsse.ssl.CertificateHandler;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.cck.jsse.ssl.SmartcardPINCallback;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.injection.CSSLSocketFactory;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import app.params2.CertListRequest;
import app.params2.PromptNumberResponse;
import app.params2.CertPasswordRequest;
import app.params2.PromptStringResponse;

public class SmartcardCertificateSelector implements ClientCertificateSelector, SmartcardPINCallback
{
    /**
     * Handle chosen in the last selection. It is cleared when the PIN prompt is cancelled.
     */
    String selectedHandle = null;
    boolean pinCached = false;
    /**
     * Number of PINs entered for the current handle, passed to both dialogs. It is reset to zero
     * on cancel, on picking a different certificate and by resetSelection.
     */
    int pinAttempts = 0;
    String savedPin = null;

    private static SmartcardCertificateSelector instance;

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static SmartcardCertificateSelector getInstance()
    {
        if(instance == null)
            instance = new SmartcardCertificateSelector();
        return instance;
    }

    private static void showCertificateNotice(final Activity activity)
    {
        AlertDialogs.showOkDialog(activity, 0, ResourceIds.noValidCertificatesMessage);
    }

    /**
     * Clears the PIN attempt count and puts the socket factory back in its default mode. The
     * cached PIN and handle are left as they are.
     */
    public void resetSelection()
    {
        pinAttempts = 0;
        CSSLSocketFactory.getInstance().setDefaultMode();
    }

    /**
     * Returns, in input order, the handles whose certificates are inside their validity period
     * right now. Null entries are skipped and a null array gives an empty list. Expired or
     * not-yet-valid certificates are logged and dropped, while any other CertificateException ends
     * the scan and returns what was gathered before it.
     */
    ArrayList fetchValidCertHandles(final String[] handleArray)
    {
        ArrayList<String> filteredHandles = new ArrayList();

        try
        {
            if(handleArray != null)
            {
                for(String handle : handleArray)
                {
                    AppLogger.verbose("fetchHandlesOfValidCert", "Checking the validity of certificate with handle: " + handle);
                    if(handle == null)
                        continue;

                    X509Certificate certificate = getX509Certificate(handle);

                    try
                    {
                        certificate.checkValidity();
                        filteredHandles.add(handle);
                    }
                    catch (CertificateExpiredException e)
                    {
                        AppLogger.verbose("fetchHandlesOfValidCert", "Expired certificate: with handle " + handle);
                    }
                    catch (CertificateNotYetValidException e)
                    {
                        AppLogger.verbose("fetchHandlesOfValidCert", "Not yet valid certificate: with handle " + handle);
                    }
                }
            }
        }
        catch (CertificateException e)
        {
            AppLogger.info("SmartcardCertificateSel", AppLogger.stackTraceOf(e));
            AppLogger.verbose("fetchHandlesOfValidCert", "Could not check the validity of certificates");
        }

        return filteredHandles;
    }

    /**
     * Linear search by equals. It returns -1 when the handle is absent, and callers pass that on
     * as "no certificate".
     */
    int indexOfHandle(final String handle, final String[] handleArray)
    {
        for (int index = 0; index < handleArray.length; index++)
        {
            if (handleArray[index].equals(handle))
                return index;
        }

        return -1;
    }

    /**
     * Looks the handle up through CertificateHandler and re-encodes the javax.security.cert
     * certificate as a java.security.cert one via its encoded bytes. A null lookup gives null, and
     * a javax parse error is rethrown as a CertificateException.
     */
    protected X509Certificate getX509Certificate(final String certificateHandle) throws CertificateException
    {
        try {
            javax.security.cert.X509Certificate certificate = CertificateHandler.getX509CertFromHandle(certificateHandle);
            return certificate == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        } catch (javax.security.cert.CertificateException e) {
            throw new CertificateException(e);
        }
    }

    public static final int NO_FLAGS = 0;

    /**
     * Returns the cached PIN when one is held. Otherwise it shows the certificate password dialog
     * for the selected handle and uses its answer. An OK answer caches the PIN and counts one
     * attempt. Any other answer returns null and clears the selection, the cache and the attempt
     * count, so the next handshake asks for a certificate again.
     */
    @Override
    public String getSmartcardPIN()
    {
        AppLogger.verbose("getSmartcardPIN", "Entry");

        if(pinCached && savedPin != null)
            AppLogger.warn("getSmartcardPIN", "Using already saved smart card cred");
        else
        {
            CertPasswordRequest cpr = new CertPasswordRequest(this.selectedHandle, this.pinAttempts);
            PromptStringResponse psr = (PromptStringResponse)DialogActivity.showDialog(PromptContract.RequestType.CERT_PASSWORD, cpr);
            if(psr.getPromptResponseType() == PromptParams.PromptResponseType.USER_OK)
                this.savedPin = psr.getValue();
            else
                this.savedPin = null;

            if(this.savedPin != null)
            {
                this.pinAttempts++;
                this.pinCached = true;
            }
            else
            {
                this.selectedHandle = null;
                this.pinCached = false;
                this.pinAttempts = 0;
            }
        }
        return this.savedPin;
    }

    @Override
    public int selectCertificateByHandle(final String[] certificateHandles, final Socket socket)
    {
        int selectedIndex;

        AppLogger.verbose("selectCertByHandle", "selectCertificateByHandle");
        // With a cached PIN the earlier choice is reused without any dialog. If that handle is not
        // among the ones offered now, the result is -1.
        if (this.pinCached && (this.selectedHandle != null))
            selectedIndex = indexOfHandle(this.selectedHandle, certificateHandles);
        else
        {
            ArrayList<String> handles = fetchValidCertHandles(certificateHandles);
            ArrayList<CertificateInfo> certInfoList = new ArrayList();
            X509Certificate x509certificate;
            for(int i = 0; i < handles.size(); i++)
            {
                try
                {
                    String handle = handles.get(i);
                    x509certificate = getX509Certificate(handle);
                }
                catch (CertificateException e)
                {
                    AppLogger.info("SmartcardCertificateSel", AppLogger.stackTraceOf(e));
                    continue;
                }

                // Duplicates are found by comparing CertificateInfo values. The duplicate handle
                // is removed and i is stepped back, so the element that slides into its slot is
                // still checked. A handle whose certificate cannot be read is logged and kept in
                // the list without this check.
                CertificateInfo certificateInfo = new CertificateInfo(x509certificate);
                if (certInfoList.contains(certificateInfo))
                {
                    AppLogger.verbose("selectCertByHandle", "Certificate Duplication : " + certificateInfo);
                    handles.remove(i);
                    i--;
                }
                else
                    certInfoList.add(certificateInfo);
            }

            int numberOfValidCertificates = handles.size();

            AppLogger.verbose("selectCertByHandle", "Number of valid certificates: " + numberOfValidCertificates);

            if(numberOfValidCertificates == 0)
            {
                AppLogger.verbose("selectCertByHandle", "No valid certificates found");
                Activity currentActivity = CitrixApplication.getInstance().getCurrentActivity();
                // The notice is posted to the current activity's UI thread, so it can be shown
                // from whatever thread calls this method.
                currentActivity.runOnUiThread(() -> showCertificateNotice(currentActivity));
                selectedIndex = -1;
            }
            else
            {
                // A single valid certificate is chosen without asking the user.
                if(numberOfValidCertificates == 1)
                {
                    this.selectedHandle = handles.get(0);
                    selectedIndex = indexOfHandle(this.selectedHandle, certificateHandles);
                }
                else
                {
                    String[] fileNames = new String[numberOfValidCertificates];
                    handles.toArray(fileNames);

                    CertListRequest clr = new CertListRequest(fileNames, this.pinAttempts);
                    PromptNumberResponse pnr = (PromptNumberResponse)DialogActivity.showDialog(PromptContract.RequestType.CERT_LIST, clr);
                    int selectionIndex = -1;
                    PromptParams.PromptResponseType responseType = pnr.getPromptResponseType();
                    // Only an OK answer carries an index. Any other response leaves -1 and is
                    // handled like a cancel.
                    switch (responseType)
                    {
                        case USER_OK:
                            selectionIndex = pnr.getNumber();
                            break;
                    }

                    if (selectionIndex != -1)
                    {
                        // The index refers to fileNames, and the value returned is mapped back to
                        // the caller's array. For example, if [a, b, c] is offered and b has
                        // expired, fileNames is [a, c]. Picking 1 selects c and returns 2.
                        if(selectionIndex < numberOfValidCertificates)
                        {
                            String oldHandle = fileNames[selectionIndex];
                            // Switching to a different certificate from the one last chosen
                            // restarts the PIN attempt count.
                            if (!TextUtils.isEmpty(this.selectedHandle) && !this.selectedHandle.equalsIgnoreCase(oldHandle))
                                this.pinAttempts = 0;

                            this.selectedHandle = fileNames[selectionIndex];
                            selectedIndex = indexOfHandle(this.selectedHandle, certificateHandles);
                        }
                        else
                        {
                            AppLogger.info("selectCertByHandle", "The selected item index is out range: " + selectionIndex);
                            this.pinAttempts = 0;
                            selectedIndex = -1;
                        }
                    }
                    else
                    {
                        this.pinAttempts = 0;
                        selectedIndex = -1;
                    }
                }
            }
        }

        AppLogger.verbose("selectCertByHandle", "Selected index = " + selectedIndex);

        return selectedIndex;
    }
}
