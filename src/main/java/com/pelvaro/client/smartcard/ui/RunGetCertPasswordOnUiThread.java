/*
 * Asks the user for a certificate password in a dialog and passes the answer back through
 * callbacks. run shows the dialog; its callbacks store the password, or null on cancel, and then
 * call BaiNative.openConditionVariable. After that, getCertificatePassword returns the stored
 * value. The OK button checks for empty input itself, so the prompt stays open until a non-empty
 * password is entered or the user cancels.
 */
package com.pelvaro.client.smartcard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.certificatehandling.CertificateInfo;
import com.pelvaro.client.certificatehandling.CertificateUtility;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.smartcard.ndk.BaiNative;
import com.pelvaro.cck.jsse.ssl.CertificateHandler;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

class RunGetCertPasswordOnUiThread implements Runnable
{
  private String m_certPassword;
  private Activity m_activity;
  /**
   * Static and set by each constructor; displayCertPasswordDialog uses it to hide the keyboard, so
   * an instance must have been built first.
   */
  private static InputMethodManager m_imm;
  private String m_certName;
  private int m_retryCount = 0;

  public RunGetCertPasswordOnUiThread(Activity activity, String certName, int retryCount)
  {
    m_activity = activity;
    m_certName = certName;
    m_imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    m_retryCount = retryCount;
  }

  @Override
  public void run()
  {
    displayCertPasswordDialog(m_activity, m_certName, m_retryCount, new SmartCardCertCallbacks.GetPasswordCallback()
    {
      @Override
      public void onPasswordObtained(String certPassword)
      {
        m_certPassword = certPassword;
        BaiNative.openConditionVariable();
      }

      @Override
      public void onNoPasswordObtained()
      {
        m_certPassword = null;
        BaiNative.openConditionVariable();
      }
    });
  }

  public static void displayCertPasswordDialog(final Activity activity, final String certName,
                                               int retryCount, final SmartCardCertCallbacks.GetPasswordCallback callback)
  {
    LayoutInflater layoutInflater = activity.getLayoutInflater();

    final View getPasswordView = layoutInflater.inflate(R.layout.certpassword, null);

    TextView incorrectPinText = (TextView)getPasswordView.findViewById(R.id.incorrectPinText);
    // A retryCount of 0 hides the incorrect PIN notice; any other value, such as 1 after a failed
    // attempt, shows it.
    if (retryCount != 0)
    {
      incorrectPinText.setVisibility(View.VISIBLE);
    }
    else
    {
      incorrectPinText.setVisibility(View.GONE);
    }

    final EditText editText = (EditText)getPasswordView.findViewById(R.id.passwordField);

    try
    {
      // The handle is looked up only to show its issued-to name; a CertificateException is printed
      // and the dialog still opens without the name.
      X509Certificate cert = CertificateHandler.getX509CertFromHandle(certName);
      CertificateInfo certInfo = new CertificateInfo(cert);
      TextView certNameTextView = (TextView) getPasswordView.findViewById(R.id.certName);
      if(cert!=null)
        certNameTextView.setText(certInfo.issuedToCommonName);
    }
    catch (CertificateException e1)
    {
      e1.printStackTrace();
    }

    Button viewCertButton = (Button)getPasswordView.findViewById(R.id.viewCertificateBtn);
    // Shows the certificate's security details in a separate dialog, leaving the prompt open.
    viewCertButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        try
        {
          X509Certificate cert = CertificateHandler.getX509CertFromHandle(certName);
          AlertDialog certInfoAlertDialog = CertificateUtility.getSecurityInfoAlertDialog(activity, cert, false);
          certInfoAlertDialog.show();
        } catch (CertificateException e)
        {
          e.printStackTrace();
        }
      }
    });

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    alertDialog.setTitle(String.format(activity.getString(com.pelvaro.Receiver.R.string.scEnterCertPasswordTitle), certName));
    alertDialog.setView(getPasswordView);
    // An empty listener is given so that the OK button exists; its real handler is attached in
    // onShow, which stops AlertDialog from dismissing the prompt on every press.
    alertDialog.setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which){}
    });

    alertDialog.setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Cancel hides the soft keyboard and reports no password; the cancel listener below does
        // the same when the dialog is cancelled.
        m_imm.hideSoftInputFromWindow(getPasswordView.getWindowToken(), 0);
        callback.onNoPasswordObtained();
      }
    });

    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        m_imm.hideSoftInputFromWindow(getPasswordView.getWindowToken(), 0);
        callback.onNoPasswordObtained();
      }
    });

    final AlertDialog pinPromptDialog = alertDialog.create();

    pinPromptDialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialogI)
      {
        Button b = pinPromptDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            String pinString = editText.getText().toString();
            // Empty input shows an error alert and leaves the prompt open; non-empty input is
            // reported once and then the dialog is dismissed.
            if (!TextUtils.isEmpty(pinString))
            {
              m_imm.hideSoftInputFromWindow(getPasswordView.getWindowToken(), 0);
              callback.onPasswordObtained(pinString);
              pinPromptDialog.dismiss();
            }
            else
            {
              ReceiverAlertHandler.showDialogWithOkButton(activity, 0, com.pelvaro.Receiver.R.string.scPINIncorrect);
            }
          }
        });
      }
    });

    // A finishing activity gets no dialog, so neither callback runs.
    if (!activity.isFinishing())
    {
      pinPromptDialog.show();
    }
  }

  public String getCertificatePassword()
  {
    // Null until a password callback runs, and null again after a cancel.
    return m_certPassword;
  }
}
