// Stand-in for the smart-card library's ReaderID :
// a reader's identity strings; UsbReaderID and VirtualReaderID implement it.
package com.galrinex.android.pcsc.type;

public interface ReaderID {
    String product();

    String manufacturer();

    String serialNumber();
}
