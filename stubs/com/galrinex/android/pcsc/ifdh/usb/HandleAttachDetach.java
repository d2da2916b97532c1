// Stand-in for the smart-card library's HandleAttachDetach :
// the USB reader watchers' callbacks; UsbIFDHandlerInitialization implements it.
package com.galrinex.android.pcsc.ifdh.usb;

import android.hardware.usb.UsbDevice;

public interface HandleAttachDetach {
    void attachmentDetected(UsbDevice device);

    void detachmentDetected();
}
