// Stand-in for the smart-card library's USB reader handle ft_usbdk.Card (not on Maven Central): opens a USB
// reader through the platform's UsbManager and names it by its USB product string. Used by
// com/galrinex/android/pcsc/ifdh/usb/WaitForReaderStateChange.
package ft_usbdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;

public class Card {
    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;

    public Card(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public void open() throws IOException {
        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("cannot open USB device " + device.getDeviceName());
        }
    }

    public String getReaderName() {
        if (connection == null) {
            throw new IllegalStateException("reader not opened");
        }
        String name = device.getProductName();
        return name != null ? name : device.getDeviceName();
    }

    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
