/*
 * Looks through the bonded Bluetooth devices for a card reader by its name and, if one is found,
 * initializes BAI smart card support against it using the current activity. When no reader is
 * found, or initialization does not report success, it falls back to the SSL socket factory's SDK
 * setup with argument 0.
 */
package com.pelvaro.client.io.net.ip;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.smartcard.ISmartCardVendor;
import com.pelvaro.client.smartcard.vendor.BAISmartCardSupport;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;

import java.util.Set;

public class FindProxySmartcardHelper
{

    public static void setupBAIFunctiontablepointer()
    {

        BAISmartCardSupport baiSmartcard = new BAISmartCardSupport();
        // A null address means no bonded device matched, which sends control straight to the
        // fallback SSL setup.
        String baiCardReaderaddress = getBAICardReaderaddress();
        if(baiCardReaderaddress != null)
        {

            try
            {
                Activity recvActivity = ActivitiesManager.getInstance().getCurrentActivity();
                // The fallback runs only when initialization returns anything other than
                // SC_InitializeSuccess; on success nothing else happens here.
                if(ISmartCardVendor.SmartcardInitializationResult.SC_InitializeSuccess != baiSmartcard.initializeSmartCard(recvActivity, baiCardReaderaddress))
                {
                    CitrixSSLSocketFactory.setupSSLSDK(0);
                }


            } catch (SSLLibraryException e)
            {
                // The exception is printed and not rethrown, and the fallback SSL setup is not
                // reached on this path.
                e.printStackTrace();
            }

        }
        else
        {
            CitrixSSLSocketFactory.setupSSLSDK(0);
        }

    }

    public static String getBAICardReaderaddress()
    {
        String baiCardReaderaddress = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> setOfdevices = bluetoothAdapter.getBondedDevices();
        // The first matching device ends the scan, so with several readers bonded the one that
        // iterates first wins; an empty set gives null.
        for (BluetoothDevice device : setOfdevices)
        {
            String friendlyName = device.getName();
            if (friendlyName != null && !friendlyName.equals(""))
            {
                // One name must match exactly, while the other only needs to be a prefix.
                if (friendlyName.equals("bai2ndGen") || friendlyName.startsWith("galriNex Reader"))
                {
                    baiCardReaderaddress = device.getAddress();
                    break;
                }
            }
        }
        return baiCardReaderaddress;
    }


}
