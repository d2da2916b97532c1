/*
 * Shows a list dialog of Bluetooth devices by name and reports the user's choice through
 * SmartCardReaderPickerCallback. The Runnable form carries the context, device list and callback
 * so the dialog can be posted to a UI thread, while displayPickerDialog can also be called
 * directly. A tap reports the tapped position, and a cancel reports that no reader was chosen.
 */
package com.pelvaro.client.smartcard.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvaro.Receiver.R;

import java.util.List;

public class RunSmartCardReaderPicker implements Runnable
{
    private Context m_context;
    private List<BluetoothDevice> m_devices;
    private SmartCardReaderPickerCallback m_callback;

    public RunSmartCardReaderPicker(Context context,
                                  List<BluetoothDevice> devices,
                                  SmartCardReaderPickerCallback callback)
    {
        m_context = context;
        m_devices = devices;
        m_callback = callback;
    }

    @Override
    public void run()
    {
        displayPickerDialog(m_context, m_devices, m_callback);
    }

    public static void displayPickerDialog( Context context,
                                            List<BluetoothDevice> devices,
                                            final SmartCardReaderPickerCallback callback )
    {

        // With an empty list no dialog is shown and neither callback method is called, so a caller
        // waiting on the callback gets no answer.
        if (devices.size() > 0 )
        {
            String[] deviceNames = new String[devices.size()];

            for (int i = 0; i < devices.size(); i++)
            {
                deviceNames[i] = devices.get(i).getName();
            }



            AlertDialog.Builder alertDialog = new AlertDialog.Builder( context );

            alertDialog.setTitle(R.string.scSelectDeviceTitle);

            alertDialog.setItems(deviceNames, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is the row position, and rows are built in list order, so it is also
                    // the index of the chosen device in devices.
                    callback.onSmartCardReaderSelected( which );
                }
            });

            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    callback.onNoSmartCardReaderSelected();
                }
            });

            alertDialog.show();
        }
    }

    public interface SmartCardReaderPickerCallback
    {
        void onSmartCardReaderSelected( int selectedReaderIndex );
        void onNoSmartCardReaderSelected();
    }
}
