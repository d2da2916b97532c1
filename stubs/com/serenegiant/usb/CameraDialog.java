// Stand-in for the UVC camera library's CameraDialog (UVC camera library com.serenegiant, not on Maven Central):
// lets the user pick the back or front camera (handed to the parent) or one of the attached USB cameras (a USB
// choice asks for its permission through the parent's USBMonitor); the parent hears whether the dialog was
// cancelled. Used by ReceiverViewActivity and SessionContext.
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;

import java.util.List;

public final class CameraDialog {
    /** The device's own cameras, offered before the USB ones; the index is the camera id. */
    private static final String[] BUILT_IN = {"Back camera", "Front camera"};

    private CameraDialog() {
    }

    public static <T extends Activity & CameraDialogParent> void showDialog(final T parent) {
        final USBMonitor monitor = parent.getUSBMonitor();
        final List<UsbDevice> devices = monitor.getDeviceList((DeviceFilter) null);
        String[] names = new String[BUILT_IN.length + devices.size()];
        System.arraycopy(BUILT_IN, 0, names, 0, BUILT_IN.length);
        for (int i = BUILT_IN.length; i < names.length; i++) {
            UsbDevice device = devices.get(i - BUILT_IN.length);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        new AlertDialog.Builder(parent)
                .setItems(names, (dialog, which) -> {
                    if (which < BUILT_IN.length) {
                        parent.onHandleFrontBackCamera(which);
                    } else {
                        monitor.requestPermission(devices.get(which - BUILT_IN.length));
                    }
                    parent.onDialogResult(false);
                })
                .setOnCancelListener(dialog -> parent.onDialogResult(true))
                .show();
    }

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);

        void onHandleFrontBackCamera(int id);
    }
}
