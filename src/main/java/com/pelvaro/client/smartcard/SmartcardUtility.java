package com.pelvaro.client.smartcard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.galrinex.android.pcsclite.client.BtReader;

import java.util.Set;

public class SmartcardUtility {

    /**
     * Method to get the Bluetooth Address of the Smart card reader.
     * The use case for this method is when you are connecting a new card reader.
     *
     * @return Bluetooth Address of the Smart card reader after successful pairing
     */
    public static String getBAICardReaderaddress() {
        // Stays null when no bonded device matches, so callers must handle null.
        String moduleName = null;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only already bonded devices are checked, so the reader must be paired before this is
        // called.
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        // Loop through paired devices
        for (BluetoothDevice device : pairedDevices) {
            String name = device.getName();
            // The first match wins; with several matching readers, which one is found depends on
            // set order.
            if(name.equals("bai2ndGen") || name.startsWith("galriNex Reader")) {
                moduleName = device.getAddress();
                break;
            }
        }
        return moduleName;
    }

    /**
     * @param context
     *        current context
     * @return true if the BAI Mobile Service is installed
     *         otherwise false.
     */
    public static boolean isBAIServiceInstalled(final Context context) {
        boolean bBAIServiceInstalled = false;

        BtReader obj = new BtReader(context);
        // A successful bind is the installation test; the binding is released at once because only
        // the check is needed.
        if (obj.bindBtReader()) {
            bBAIServiceInstalled = true;
            obj.unbindBtReader();
        }

        return bBAIServiceInstalled;
    }
}
