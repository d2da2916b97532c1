package com.pelvaro.client.smartcard.ui;

import android.content.Context;

import com.pelvaro.client.gui.ReceiverAlertHandler;

/**
 * Shows a dialog with an OK button displaying the given string.
 */
public class RunDisplayDialog implements Runnable
{
  private Context m_context;
  private int m_stringId;

  /**
   * Constructor.
   *
   * @param context the context to show the dialog in.
   * @param stringId the resource id of the message.
   */
  public RunDisplayDialog(Context context, int stringId)
  {
    this.m_context = context;
    m_stringId = stringId;
  }

  @Override
  public void run()
  {
      // Zero is passed as the title argument alongside the message resource id.
      ReceiverAlertHandler.showDialogWithOkButton(m_context, 0, m_stringId);
    }
}
