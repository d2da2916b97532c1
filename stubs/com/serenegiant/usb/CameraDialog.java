// Stand-in for the UVC camera library's CameraDialog (UVC camera library com.serenegiant, not on Maven Central):
// lets the user pick one of the attached USB cameras; the choice asks for its permission through the
// parent's USBMonitor, and the parent hears whether the dialog was cancelled. Used by ReceiverViewActivity
// and SessionContext.
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;

import java.util.List;

public final class CameraDialog {
    private CameraDialog() {
    }

    public static <T extends Activity & CameraDialogParent> void showDialog(final T parent) {
        final USBMonitor monitor = parent.getUSBMonitor();
        final List<UsbDevice> devices = monitor.getDeviceList((DeviceFilter) null);
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        new AlertDialog.Builder(parent)
                .setItems(names, (dialog, which) -> {
                    monitor.requestPermission(devices.get(which));
                    parent.onDialogResult(false);
                })
                .setOnCancelListener(dialog -> parent.onDialogResult(true))
                .show();
    }

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
