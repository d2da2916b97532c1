/*
 * Supplies fixed manufacturer, product and serial strings through ReaderID, which the other
 * classes use for vendor and interface descriptions. isKnownToMishandlePPS reports false, and the
 * strings never change after construction.
 */
package com.galrinex.android.pcsc.ifdh.virtual;

import com.galrinex.android.pcsc.type.ReaderID;

public class VirtualReaderID implements ReaderID {
    private static final String TAG = "galriNex";
    private static final String ObjName = "VirtualSmartCardID"+"::";

    private String mManufacturer = "Example Smartcard Co.";
    private String mProduct = "galriNex Virtual Smart Card";
    private String mSerialNumber = "galriNexVirtualSmartCard1.0.0";

    public boolean isKnownToMishandlePPS() {
        return false;
    }

    @Override
    public String manufacturer() {
        return mManufacturer;
    }

    @Override
    public String product() {
        return mProduct;
    }

    @Override
    public String serialNumber() {
        return mSerialNumber;
    }
}
