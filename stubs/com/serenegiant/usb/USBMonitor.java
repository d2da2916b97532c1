// Stand-in for the UVC camera library's USBMonitor (UVC camera library com.serenegiant, not on Maven Central):
// lists the attached USB devices that a filter matches, asks the user's permission for one, and tells its
// listener of attach, detach, connect (with the opened connection) and cancel. Used by WebcamPlayer and
// ReceiverViewActivity.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    public synchronized void destroy() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> result = new ArrayList<>();
        if (usbManager == null) {
            return result;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filter == null || filter.matches(device)) {
                result.add(device);
            }
        }
        return result;
    }

    public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) {
        List<UsbDevice> result = new ArrayList<>();
        if (usbManager == null) {
            return result;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filters == null || filters.isEmpty()) {
                result.add(device);
                continue;
            }
            for (DeviceFilter filter : filters) {
                if (filter.matches(device)) {
                    result.add(device);
                    break;
                }
            }
        }
        return result;
    }

    /** Connects at once when permission is held; otherwise the answer comes through the receiver. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    private void connect(UsbDevice device) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            listener.onCancel(device);
            return;
        }
        // Each connect here builds a fresh UsbControlBlock and always passes createNew as true,
        // while the library keeps one block per device and passes false when it already holds that
        // device.
        listener.onConnect(device, new UsbControlBlock(device, connection), true);
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device: what UVCCameraHandler.open takes. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        /**
         * Closing here only closes the connection; in the library, closing a control block also
         * calls the listener's onDisconnect, which this stub never calls.
         */
        public void close() {
            connection.close();
        }
    }
}
