/*
 * Lets a background thread ask the user for a next tokencode, a new PIN or a single line of text
 * through dialogs, and blocks that thread until the user answers. Each display method clears
 * m_bResult, posts a Runnable to the Handler that opens the dialog through CredentialsGatherer,
 * then waits on m_syncLock. The dialog callbacks store the input and the result and call notify to
 * wake the waiter. After a display method returns true, the matching getter reads the stored
 * value. Display methods must run on a thread other than the Handler's, since a waiting Handler
 * thread could never run the Runnable that shows the dialog.
 */
package com.pelvaro.client.accessgateway.callbacks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;

import java.util.Arrays;

public class GatewayUserInputCallbackHandler
{
    /**
     * Set by the dialog callbacks and returned by the waiting caller after the wait ends; true
     * only when the user confirmed.
     */
    private boolean m_bResult;

    private String  m_nextTokencode;
    private char[]  m_newPin;
    private String  m_userInputString;

    /**
     * Monitor that each display method waits on and each dialog callback notifies.
     */
    private Object    m_syncLock;
    private Handler   m_handler;
    private Context   m_context;
    private Resources m_resources;

    public GatewayUserInputCallbackHandler(Context context, Handler handler, Resources resources)
    {
        m_resources = resources;
        m_context = context;
        m_handler = handler;
        m_syncLock = new Object();
    }

    /**
     * Overwrites every element with zero so PIN characters do not stay in memory; a null array
     * throws NullPointerException.
     */
    private void zeroBuffer(char[] buf)
    {
        for (int i = 0; i < buf.length; i++)
            buf[i] = 0;
    }


    /**
     * Both public tokencode methods differ only in the message shown; the result and the stored
     * tokencode come from the private overload.
     */
    public boolean displayNextTokencodeDialog()
    {
       return displayNextTokencodeDialog(m_resources.getString(R.string.nextTokencodeMessage));
    }

    public boolean displayPinChangedSuccessfullyNextTokencodeDialog()
    {
       return displayNextTokencodeDialog(m_resources.getString(R.string.nextTokencodeAfterPinChangeSuccessfulMessage));
    }
    
    /**
     * Returns true when the user confirmed, after which getNextTokencode holds the entered text;
     * cancel or an interrupt gives false and leaves any earlier tokencode in place.
     */
    private boolean displayNextTokencodeDialog(final String caption)
    {
       m_bResult = false;

       m_handler.post(new Runnable()
       {
            public void run()
            {
                displayDialog();
            }
            private void displayDialog()
            {
                CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback()
                {
                    public void onPositiveButton(String nextTokencode)
                    {
                        m_nextTokencode = nextTokencode;
                        m_bResult = true;
                        synchronized(m_syncLock)
                        {
                            m_syncLock.notify();
                        }
                    }

                    public void onCancel()
                    {
                        m_bResult = false;
                        synchronized(m_syncLock)
                        {
                            m_syncLock.notify();
                        }
                    }
                };

                CredentialsGatherer.collectNextTokencode(m_resources.getString(R.string.nextTokencodeTitle),
                             caption,m_context,callback);
            }
        });

        // Block until the dialog reports a result
        synchronized(m_syncLock) {
            try {
                // Released by notify from onPositiveButton or onCancel; an interrupt ends the wait
                // and reports false.
                m_syncLock.wait();
            } catch (InterruptedException e) {
                m_bResult = false;
            }
        }

        return m_bResult;
    }

    /**
     * Blocks until the user enters two matching PINs of at least 4 characters or cancels. A
     * mismatch or a short PIN shows an error whose OK button reopens the PIN dialog without
     * notifying, so the caller keeps waiting through any number of retries.
     */
    public boolean displayNewPinDialog()
    {
        m_bResult = false;

        m_handler.post(new Runnable()
        {
            public void run()
            {
                displayNewPinDialog();
            }

            private void displayNonMatchingPinError()
            {
                AlertDialog.Builder b = new AlertDialog.Builder(m_context);
                b.setTitle(m_resources.getString(R.string.pinsDontMatchTitle));
                b.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.pinsDontMatchMessage));
                b.setIcon(android.R.drawable.ic_dialog_alert);

                b.setPositiveButton(m_resources.getString(R.string.strOk), 
                     new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            displayNewPinDialog();
                        }
                    });
                b.show();
            }


            private void displayPinTooShortError()
            {
                AlertDialog.Builder b = new AlertDialog.Builder(m_context);
                b.setTitle(m_resources.getString(R.string.pinsDontMatchTitle));
                b.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.pinTooShortMessage));
                b.setIcon(android.R.drawable.ic_dialog_alert);

                b.setPositiveButton(m_resources.getString(R.string.strOk), 
                     new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            displayNewPinDialog();
                        }
                    });
                b.show();
            }



            private void displayNewPinDialog()
            {
                m_bResult = false;

                CredentialsGathererInterface.CollectNewPinCallback callback = new CredentialsGathererInterface.CollectNewPinCallback()
                {
                    public void onPositiveButton(char[] newPin1, char[] newPin2)
                    {
                        // For example "1234" and "1243" differ, so the mismatch error is shown;
                        // "12" and "12" match but are under 4 characters, so the too-short error
                        // is shown.
                        if(Arrays.equals(newPin1, newPin2))
                        {
                           if (newPin1.length >= 4)
                           {
                              // The stored copy is taken before both inputs are zeroed, and
                              // m_bResult is set before notify so the waiter returns true.
                              m_newPin = newPin1.clone();
                              zeroBuffer(newPin2);
                              zeroBuffer(newPin1);
                              m_bResult = true;
                              synchronized (m_syncLock)
                              {
                                  m_syncLock.notify();
                              }
                           }
                           else
                           {
                              displayPinTooShortError();
                           }
                        }
                        else
                        {
                            displayNonMatchingPinError();
                        }
                    }

                    public void onCancel()
                    {
                        m_bResult = false;
                        synchronized (m_syncLock)
                        {
                            m_syncLock.notify();
                        }
                    }
                };

                CredentialsGatherer.collectNewPin( m_resources.getString(R.string.enterNewPinDlgTitle),m_context,callback );
            }
        });

        // Block until the dialog reports a result
        synchronized(m_syncLock)
        {
            try
            {
                m_syncLock.wait();
            }
            catch (InterruptedException e)
            {
                m_bResult = false;
            }
        }

        return m_bResult;
    }

    /**
     * Works like the tokencode dialog but stores the text for getSingleLineUserInput; cancel or an
     * interrupt returns false.
     */
    public boolean displaySingleUserInputDialog(final String caption)
    {
        m_bResult = false;
        m_handler.post(new Runnable() 
        {
            public void run()
            {
                CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback()
                {
                    public void onPositiveButton(String userInput)
                    {
                        m_userInputString = userInput;
                        m_bResult = true;
                        synchronized (m_syncLock) 
                        {
                            m_syncLock.notify();
                        }
                    }

                    public void onCancel()
                    {
                        m_bResult = false;
                        synchronized (m_syncLock)
                        {
                            m_syncLock.notify();
                        }
                    }
                };

                CredentialsGatherer.collectSingleLineInput( m_resources.getString(R.string.inputRequired),caption, true, m_context, callback, 0 );
            }

        });

        // Block until the dialog reports a result
        synchronized(m_syncLock)
        {
            try
            {
                m_syncLock.wait();
            }
            catch (InterruptedException e)
            {
                m_bResult = false;
            }
        }

        return m_bResult;
    }

    /**
     * Returns the last confirmed tokencode, or null if none; later cancelled dialogs do not reset
     * it.
     */
    public String getNextTokencode()
    {
        return m_nextTokencode;
    }

    /**
     * Hands back a copy and zeroes the stored PIN, so a second call returns an array of zeros of
     * the same length. Calling it before any PIN was accepted throws NullPointerException, because
     * m_newPin starts null.
     */
    public char[] getNewPin()
    {
        char[] cloned = m_newPin.clone();
        zeroBuffer(m_newPin);

        return cloned;
    }
    
    /**
     * Null until a single-line dialog is confirmed; later cancels keep the previous text.
     */
    public String getSingleLineUserInput()
    {
       return m_userInputString;
    }
    
}
