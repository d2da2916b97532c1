/*
 * Shows a list of certificates for the user to choose one and reports the choice through
 * callbacks. run displays the picker; its callbacks store the chosen index, or -1 on cancel, and
 * then call BaiNative.openConditionVariable, after which getSelectedIndex returns the stored
 * value. Row clicks in the adapter reach the list's item click listener, which keeps the position
 * as the ListView tag, and the OK and View buttons read that tag. Both buttons get their real
 * handlers in onShow, so a press can leave the picker open.
 */
package com.pelvaro.client.smartcard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.certificatehandling.CertificateInfo;
import com.pelvaro.client.certificatehandling.CertificateUtility;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.smartcard.ndk.BaiNative;
import com.pelvaro.cck.jsse.ssl.CertificateHandler;

import java.util.ArrayList;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

class RunPickerOnUiThread implements Runnable
{
  private String[] m_data;
  /**
   * A value of -1 means no certificate was chosen, both before any answer and after a cancel.
   */
  private int m_selectedIndex = -1;
  private int m_retryCount = 0;
  private static final String TAG = "CertificateSelector";
  final Activity m_activity;

  public RunPickerOnUiThread(Activity activity, String[] data, int retryCount)
  {
    m_data = data;
    m_activity = activity;
    this.m_retryCount = retryCount;
  }

  @Override
  public void run()
  {
    displayPickerDialog(m_activity, m_data, m_retryCount, new SmartCardCertCallbacks.SelectedCertCallback()
    {
      @Override
      public void onNoCertificateSelected()
      {
        m_selectedIndex = -1;
        BaiNative.openConditionVariable();
      }

      @Override
      public void onCertificateSelected(int index)
      {
        m_selectedIndex = index;
        BaiNative.openConditionVariable();
      }
    });

  }

  public static void displayPickerDialog(final Activity activity, final String[] certificateHandles, int retryCount, final SmartCardCertCallbacks.SelectedCertCallback callback)
  {
      // With no handles the method returns before building a dialog, so no callback runs.
      if (certificateHandles.length <= 0)
      {
        return;
      }
      LayoutInflater layoutInflater = activity.getLayoutInflater();

      final View certsListView = layoutInflater.inflate(R.layout.certlist, null);
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
      alertDialog.setTitle(com.pelvaro.Receiver.R.string.selectCertificateTitle);
      alertDialog.setView(certsListView);

      TextView incorrectPinText = (TextView)certsListView.findViewById(R.id.incorrectPinText);
      if (retryCount != 0)
      {
        incorrectPinText.setVisibility(View.VISIBLE);
      }
      else
      {
        incorrectPinText.setVisibility(View.GONE);
      }

      // This list is for Certificate Info Array
      ArrayList<CertificateInfo> certInfosArrayList = new ArrayList<>();
      // A handle whose certificate is null or throws is logged and left out, so the list can hold
      // fewer rows than there are handles.
      for (int i = 0; i < certificateHandles.length; i++)
      {
        try
        {
          X509Certificate x509cert = CertificateHandler.getX509CertFromHandle(certificateHandles[i]);
          if(x509cert!=null){
            certInfosArrayList.add(new CertificateInfo(x509cert));
          } else {
            Log.e(TAG, "Failed to get certificate object for handle: " + certificateHandles[i]);
          }
        }
        catch (CertificateException e1)
        {
          e1.printStackTrace();
        }
      }

      CertificateInfo[] certInfos = new CertificateInfo[certInfosArrayList.size()];
      certInfosArrayList.toArray(certInfos);

      ListView listView = (ListView) certsListView.findViewById(R.id.certslist);

      CertificateListViewAdapter adapter = new CertificateListViewAdapter(activity, certInfos);
      listView.setAdapter(adapter);

      // The tag is the only selection state the buttons see; for example, tapping the third row
      // stores 2.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
          // The adapter view is the ListView itself, so the tag lands on the view that the OK and
          // View handlers later find by id.
          ListView listView = (ListView)adapterView;
          listView.setTag(position);
        }
      });


      // Cancelling the picker and pressing Cancel both report no selection.
      alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          callback.onNoCertificateSelected();
        }
      });

      // Empty builder listeners make the OK and View buttons exist; their handlers are replaced in
      // onShow so that a press does not dismiss the picker.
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
          callback.onNoCertificateSelected();
        }
      });

      alertDialog.setNeutralButton(R.string.strViewCert, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which){}
      });

      final AlertDialog certSelectPickerDialog = alertDialog.create();

      certSelectPickerDialog.setOnShowListener(new DialogInterface.OnShowListener()
      {
        @Override
        public void onShow(DialogInterface dialogI)
        {
          Button b = certSelectPickerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
          b.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              ListView listView = (ListView) certSelectPickerDialog.findViewById(R.id.certslist);

              // The tag is null until a row is clicked, and a null tag brings up a no-selection
              // alert instead. For example, with three handles and tag 2, 2 < 3 passes, index 2 is
              // reported and the picker closes; a tag of 3 or more shows a selection-failed alert
              // and keeps the picker open.
              Integer selectedItem = (Integer)listView.getTag();
              if(selectedItem != null)
              {
                if(selectedItem < certificateHandles.length)
                {
                  callback.onCertificateSelected(selectedItem);
                  certSelectPickerDialog.dismiss();
                }
                else
                {
                  Log.e(TAG, "The selected item index is out range: " + selectedItem);
                  ReceiverAlertHandler.showDialogWithOkButton(activity, 0, com.pelvaro.Receiver.R.string.scCertificateSelectionFailed);
                }
              }
              else
              {
                ReceiverAlertHandler.showDialogWithOkButton(activity, 0, com.pelvaro.Receiver.R.string.scNoCertSelected);
              }

            } // on click
          }); // set on click listener
          // View Certificate looks up the selected handle and shows its security details on top of
          // the picker, which stays open; the same null and range checks apply.
          Button neutralButton = certSelectPickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
          neutralButton.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                ListView listView = (ListView) certSelectPickerDialog.findViewById(R.id.certslist);
                Integer selectedItem = (Integer) listView.getTag();
                if ( selectedItem != null)
                {
                  if (selectedItem < certificateHandles.length)
                  {
                    final String selectedCertificateHandle = certificateHandles[selectedItem];
                    Log.d("setSingleChoiceItems", selectedCertificateHandle);
                    X509Certificate cert = CertificateHandler.getX509CertFromHandle(selectedCertificateHandle);
                    AlertDialog certInfoAlertDialog = CertificateUtility.getSecurityInfoAlertDialog(activity, cert, false);
                    certInfoAlertDialog.show();
                  }
                  else
                  {
                    Log.e(TAG, "The selected item index is out range: " + selectedItem);
                    ReceiverAlertHandler.showDialogWithOkButton(activity, 0, com.pelvaro.Receiver.R.string.scCertificateSelectionFailed);
                  }
                }
                else
                {
                  ReceiverAlertHandler.showDialogWithOkButton(activity, 0, com.pelvaro.Receiver.R.string.scNoCertSelectedToView);
                }
              } catch (CertificateException e)
              {
                e.printStackTrace();
              }

            }
          });
        }
      });

    certSelectPickerDialog.show();
  }

  public int getSelectedIndex()
  {
    // Returns -1 until onCertificateSelected runs, and again after a cancel.
    return m_selectedIndex;
  }
}
