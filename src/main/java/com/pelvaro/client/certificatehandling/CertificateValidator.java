/*
 * Answers the trust callback by posting a dialog to the UI handler and blocking the calling thread
 * on a monitor. The thread wakes when a button, the back key or a finishing activity calls notify,
 * and the answer travels back in m_bAccept. For error codes 0, 1 and 5 the dialog shows an error
 * message with only reject and view buttons; for any other code it also offers accept. The view
 * button opens the certificate details over the prompt without closing it. Since the caller waits
 * for a runnable on the handler's thread, calling from that same thread would keep the dialog from
 * ever showing.
 */
package com.pelvaro.client.certificatehandling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;

public class CertificateValidator implements ValidateCertificateCallback
{
    private static final String TAG = "CertificateValidator";
    
    public static String X509CERTIFICATE_KEY = "X509Certificate";
    public static String RESULT_RECEIVER_KEY = "resutlReceiver";

    /**
     * The thread behind this handler builds and shows the dialog; with a null handler the prompt
     * returns false after logging.
     */
    private Handler m_handler;

    private Resources m_resources;
    
    private Context m_context;

    /**
     * Written on the UI thread just before notify on m_syncLock, and read by the waiting thread
     * after wait returns in the same monitor.
     */
    private boolean m_bAccept = false;

    private Object m_syncLock;

    public CertificateValidator(Context context, Handler handler, Resources resources)
    {
        m_handler = handler;
        m_syncLock = new Object();
        m_resources = resources;
        m_context = context;
    }

    public boolean promptUserForCertificateChainTrust(final SslCertificate sslServerCert, final int sslError)
    {
        // Reset so that an answer from an earlier prompt cannot carry over.
        m_bAccept = false;

        if (m_handler != null)
        {
            m_handler.post(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_context); 
                    final AlertDialog viewCertDialog = builder.create();
                    viewCertDialog.setTitle(m_resources.getString(R.string.certNotTrustedDialogTitle));
                    viewCertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                    // False for codes 0, 1 and 5, so those certificates get no accept button.
                    boolean bValidCert = isValidCertificate(sslError);

                    if (bValidCert)
                    {
                        // Reached only for codes other than 0, 1 and 5, for example 3 (untrusted).
                        viewCertDialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context,
                                R.string.certNotTrustedDialogMessage));
                        viewCertDialog.setButton(DialogInterface.BUTTON_POSITIVE, m_resources.getString(R.string.certNotTrustedPositiveButton),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                        m_bAccept = true;

                                        synchronized (m_syncLock)
                                        {
                                            m_syncLock.notify();
                                        }
                                    }
                                });

                    }
                    else
                    {
                        // The default message is passed, but codes 0, 1 and 5 each map to their
                        // own message.
                        viewCertDialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, getCertErrorDialogMessageID(sslError, R.string.certNotTrustedDialogMessage)));

                    }

                    // Added in both branches, so the user can always refuse.
                    viewCertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_resources.getString(R.string.certNotTrustedNegativeButton),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    m_bAccept = false;

                                    synchronized (m_syncLock)
                                    {
                                        m_syncLock.notify();
                                    }
                                }
                            });

                    // Handle the cancel event from the android back button
                    viewCertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        // The back key counts as a refusal; without this listener the waiting
                        // thread would never be woken after a cancel.
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            m_bAccept = false;

                            synchronized (m_syncLock)
                            {
                                m_syncLock.notify();
                            }
                        }

                    });

                    // Left empty here because a standard AlertDialog button dismisses the dialog
                    // when pressed; the real handler is put on the button view in onShow so the
                    // prompt stays open while the details are shown.
                    viewCertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, m_resources.getString(R.string.strViewCert), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                    viewCertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                    {

                        public void onShow(DialogInterface dialogI)
                        {

                            // getButton only returns the button once the dialog is shown, which is
                            // why this is done in onShow.
                            Button viewCertButton = viewCertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            viewCertButton.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // true selects the partially-secure icon in the details
                                    // dialog.
                                    AlertDialog certInfoAlertDialog = CertificateUtility.getSecurityInfoAlertDialog(
                                            m_context, sslServerCert, true);
                                    // Popup security alert dialog with properties. 
                                    certInfoAlertDialog.show();
                                }
                            });

                        }
                    });

                    // For an activity that is finishing, the prompt is answered with a refusal and
                    // the caller is woken, instead of showing a dialog on a window that is going
                    // away.
                    if (m_context instanceof Activity)
                {
                        if (((Activity) m_context).isFinishing())
                        {
                            Log.d(TAG, "Detected finished or finishing activity - not showing dialog and setting cert to not trusted");
                            m_bAccept = false;

                            synchronized (m_syncLock)
                {
                                m_syncLock.notify();
                            }

                            
                        }
                        else
                        {
                            viewCertDialog.show();
                        }
                    }
                    else
                    {
                        viewCertDialog.show();
                    }

                }
            });

            synchronized (m_syncLock)
            {
                try
                {
                    m_syncLock.wait();
                }
                catch (InterruptedException ie)
                {
                    // An interrupt while waiting is treated as a refusal.
                    m_bAccept = false;
                }

            }
        }
        else
        {
            // No dialog can be shown, so m_bAccept stays false and the chain is refused.
            Log.e(TAG, "promptUserForCertificateChainTrust can't work because m_handler is null.");
        }

        return m_bAccept;
    }

    /**
     * Example: 3 gives true, 1 gives false.
     */
    private boolean isValidCertificate(int error)
    {
        // A certificate that is expired (1), not yet valid (0) or has an
        // encoding error (5) is not valid
        boolean bValidCertificate = false;

        if (error == 1 || error == 0 || error == 5)
        {
            bValidCertificate = false;
        }
        else
        {
            bValidCertificate = true;
        }

        return bValidCertificate;
    }

    /**
     * Codes 1, 0 and 5 get the expired, not-yet-valid and encoding-error messages; any other code
     * gets defaultMessageID.
     */
    private int getCertErrorDialogMessageID(int error, int defaultMessageID)
    {
        // Check if the certificate is expired, not yet valid or has an
        // encoding error and return the appropriate message to the user

        int errorMessageID = defaultMessageID;
        if (error == 1)
        {
            errorMessageID = R.string.certExpiredDialogMessage;
        }
        else if (error == 0)
        {
            errorMessageID = R.string.certNoyYetValidDialogMessage;
        }
        else if (error == 5)
        {
            errorMessageID = R.string.certEncodingErrorDialogMessage;
        }

        return errorMessageID;
    }

}
