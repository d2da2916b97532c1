/*
 * Connects the USB reader driver to the PC/SC service. initialize checks OS support, sets up the
 * Java USB bridge and native layer, writes the reader configuration and registers a receiver for
 * permission replies. A watcher held in wait and handed this object drives the lifecycle.
 * attachmentDetected either requests permission and waits again, or opens the reader through
 * NativeAccessToJavaUSB and switches to a card-state watcher. detachmentDetected closes the reader
 * and goes back to waiting for one. initialize, then setStateNotification, must come before any
 * attachment or detachment, since those use wait and gui.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.ReaderID;
import com.galrinex.android.pcsc.type.VendorDescription;

public class UsbIFDHandlerInitialization implements IFDHandlerInitialization, HandleAttachDetach, HandleInsertRemove {
    private static final String ObjName ="UsbIFDHandlerInitialization::";
    private static final String TAG = "Examplesoft";
    private UserPermissionReceiver permissionReceiver;
    private PendingIntent permissionIntent;
    private boolean permissionGranted; // False if user has denied permission
    private boolean attached;
    private boolean opened;
    private IFDHandlerStateNotification gui;
    private WaitOnStateChange wait;
    private static final String ACTION_USB_PERMISSION = "com.galrinex.android.pcsc.ifdh.usb.USB_PERMISSION";
    private String usbDriverName;
    private NativeAccessToJavaUSB androidUSB;
    private Context appContext;

    /**
     * Receives the reply to requestPermission; the broadcast is only accepted by a non-exported
     * receiver for this class's own action string.
     */
    private class UserPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, ObjName + "UserPermissionReceiver::onReceive ");
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (UsbIFDHandlerInitialization.this) {
                    // A reply that arrives after detachment has cleared attached is ignored. A
                    // grant re-enters attachmentDetected, now with permission, under the same
                    // lock.
                    if (UsbIFDHandlerInitialization.this.attached) {
                        UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                        if (device == null) {
                            Log.e(TAG, ObjName + "UserPermissionReceiver::onReceive ERROR: No device found.");
                            return;
                        }
                        // The "device" and "permission" extras are the keys UsbManager uses for
                        // permission replies.
                        permissionGranted = intent.getBooleanExtra("permission", false);
                        if (permissionGranted) {
                            UsbIFDHandlerInitialization.this.attachmentDetected(device);
                        } else {
                            Log.w(TAG, ObjName + "UserPermissionReceiver::onReceive WARNING: user has denied permission to use the device: " + device.getDeviceName());
                        }
                    } else {
                        Log.i(TAG, ObjName + "UserPermissionReceiver::onReceive Ignoring stale permission response.");
                    }
                }
            }
        }
    }

    @Override
    public boolean initialize(Context context) {
        this.appContext = context.getApplicationContext();
        this.usbDriverName = "Examplesoft USB Smartcard Reader";
        if (context.getApplicationInfo().packageName.equals("com.galrinex.android.pcsclite.service"))
            this.usbDriverName = "Examplesoft USB Smartcard Reader";
        if (!NativeAccessToJavaUSB.canBeSupportedOnVersionOS(appContext))
            return false;
        androidUSB = NativeAccessToJavaUSB.getInstance();
        androidUSB.initialize(this.appContext);
        nativeInitialize(appContext);
        if (!nativeCreateReaderConfigurationFile(usbDriverName))
            return false;
        this.permissionReceiver = new UserPermissionReceiver();
        this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
				PendingIntent.FLAG_IMMUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        appContext.registerReceiver(this.permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return true;
    }

    @Override
    public boolean isAttached() {
        return this.opened;
    }

    @Override
    public boolean isRunning() {
        return nativeIsRunning();
    }

    @Override
    public ReaderID ID() {
        Reader reader = androidUSB.getReader();
        if (null == reader)
            return null;
        return reader.id();
    }

    @Override
    public void attachmentDetected(UsbDevice device) {
        if (this.opened)
            return;
        this.attached = true;
        UsbManager manager = (UsbManager) this.appContext.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(device)) {
            this.wait.cancel();
            manager.requestPermission(device, this.permissionIntent);
            this.wait = new WaitForReaderStateChange(false, this.appContext,
            this);
            this.wait.start();
            return;
        }
        this.opened = androidUSB.handleAttachment(device);
        if (!this.opened) {
            Log.e(TAG, ObjName + "attachmentDetected Failed to open the USB port");
            return;
        }
        this.wait.cancel();
        this.wait = new WaitForCardStateChange(this.appContext, this, this, androidUSB.getReader());
        this.wait.start();
        if (((WaitForCardStateChange)wait).cardInserted()) {
            SystemClock.sleep(500);
        }
        ReaderID readerID = androidUSB.getReader().id();
        VendorDescription venDesc = new VendorDescription(readerID.product(), readerID.manufacturer(), readerID.serialNumber());
        InterfaceDescription intDesc = new InterfaceDescription(this.name(), this.type(), readerID.product(),
            this.isWireless(), this.isEmbedded());
        gui.notifyClientsOfAttachment(intDesc, venDesc);
    }

    @Override
    public void detachmentDetected() {
        if (!this.attached)
            return;
        this.attached = false;
        this.permissionGranted = false;
        if (this.opened) {
            this.opened = false;
            androidUSB.handleDetachment();
            InterfaceDescription interfaceDescription = new InterfaceDescription(this.name(), this.type(), null,
                this.isWireless(), this.isEmbedded());
            gui.notifyClientsOfDetachment(interfaceDescription);
        }
        this.wait.cancel();
        this.wait = new WaitForReaderStateChange(true, this.appContext, this);
        this.wait.start();
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }

    @Override
    public String name() {
        // The driver name is always followed by " 00 00".
        return this.usbDriverName + " 00 00";
    }

    @Override
    public void notifyCardInserted(byte[] atr) {
        androidUSB.notifyCardInserted(atr);
    }

    @Override
    public void notifyCardRemoved() {
        androidUSB.notifyCardRemoved();
    }

    @Override
    public void setStateNotification(IFDHandlerStateNotification stateNotification) {
        this.gui = stateNotification;
        this.wait = new WaitForReaderStateChange(true, this.appContext, this);
        this.wait.start();
    }

    @Override
    public String type() {
        return "USB";
    }

    @Override
    public void uninitialize(Context context) {
        if (null != this.permissionReceiver)
            appContext.unregisterReceiver(permissionReceiver);
        this.permissionReceiver = null;
        if (null == this.wait)
            return;
        this.wait.cancel();
        this.wait = null;
        this.notifyCardRemoved();
        androidUSB.handleDetachment();
    }

    // native code
    private native boolean nativeCreateReaderConfigurationFile(String driverName);
    private native void nativeInitialize(Context appContext);
    private native boolean nativeIsRunning();
    static {
        System.loadLibrary("galrinex_platform");
        System.loadLibrary("usbreaderifd");
        System.loadLibrary("usbreaderifd-jni");
    }
}
