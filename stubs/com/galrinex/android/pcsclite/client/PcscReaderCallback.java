// Stand-in for the smart-card library's PcscReaderCallback :
// what a client hears about readers coming and going, through PcscClientCallback.
package com.galrinex.android.pcsclite.client;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

public interface PcscReaderCallback {
    void readerAttached(InterfaceDescription interfaceDescription, VendorDescription vendorDescription);

    void readerDetached(InterfaceDescription interfaceDescription);

    void remoteServiceDoesNotSupportThisInterface();
}
