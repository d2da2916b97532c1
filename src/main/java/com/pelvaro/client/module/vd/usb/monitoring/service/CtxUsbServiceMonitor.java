/*
 * Mirrors the attached USB devices into a map keyed by device id, each with its redirection state
 * and the session id that holds it, and serves that map to monitor clients through the binder stub
 * returned by getUsbMonitorServiceInterface. setupUsbServiceMonitor must run first: it fills the
 * map from UsbManager and registers a receiver whose attach and detach broadcasts add or drop
 * entries and send events to every registered state callback. Clients report each step of a
 * redirection through the stub, which moves a device's state through setState (binding it to the
 * session) or release (unbinding it and dropping its redirected callback).
 */
package com.pelvaro.client.module.vd.usb.monitoring.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEvent;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitor service's side of the USB redirection: it keeps the attached devices with their
 * redirection state and the session that holds them, and tells the sessions' monitor clients about
 * attached and detached devices. Clients are known by their session id.
 */
public class CtxUsbServiceMonitor {
    private static final String TAG = "CtxUsb";

    /**
     * The device objects are changed in place by setState and release, so the list from
     * getAttachedDevices holds the same objects, not snapshots of their state.
     */
    private final Map<Integer, CtxUsbDevice> devices = new ConcurrentHashMap<>();
    /**
     * Keyed by client (session) id, so a client that registers again replaces its earlier
     * callback. publish drops any callback whose call throws RemoteException.
     */
    private final Map<String, ICtxMonitorUsbDeviceStateChangeInterface> stateCallbacks = new ConcurrentHashMap<>();
    /**
     * Keyed by device id. Holds the callback of the client that announced or accepted the device,
     * which is told when that device is detached; it is removed on detach or release.
     */
    private final Map<Integer, ICtxRedirectedDeviceStateChangedInterface> redirectedCallbacks = new ConcurrentHashMap<>();
    /**
     * Keyed by client id. Only the focused client's handler is offered newly attached devices.
     */
    private final Map<String, ICtxMonitorClientAutoUsbCallbackHandler> autoUsbHandlers = new ConcurrentHashMap<>();
    /**
     * Set by the last window that gained focus and cleared only when that same client loses focus.
     */
    private volatile String focusedClientId;
    private Context context;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Both broadcasts carry the device; an intent without one is ignored.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                onDeviceAttached(usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                onDeviceDetached(usbDevice.getDeviceId());
            }
        }
    };

    private final ICtxMonitorServiceInterface.Stub serviceInterface = new ICtxMonitorServiceInterface.Stub() {
        @Override
        public void announceWindowFocusGained(String clientId) {
            // Gaining focus overwrites the field without a check, so the latest window to gain
            // focus wins.
            focusedClientId = clientId;
        }

        @Override
        public void announceWindowFocusLost(String clientId) {
            // A loss reported by a client that is no longer focused leaves the newer focus in
            // place: gain A, gain B, lose A keeps B.
            if (clientId != null && clientId.equals(focusedClientId)) {
                focusedClientId = null;
            }
        }

        @Override
        public List<CtxUsbDevice> getAttachedDevices() {
            // Returns a copy, so the caller's list does not change as devices attach or detach.
            return new ArrayList<>(devices.values());
        }

        @Override
        public CtxUsbDevice getDeviceFromMonitorRepo(int deviceId) {
            return devices.get(deviceId);
        }

        @Override
        public void onUsbClientMonitorDestroyed(String clientId) {
            // Drops every registration of the client first, then frees each device its session
            // held, setting it back to UNSET so other sessions see it as free.
            unRegisterForUSBMonitoringEvents(clientId);
            autoUsbHandlers.remove(clientId);
            for (CtxUsbDevice device : devices.values()) {
                if (clientId != null && clientId.equals(device.getRedirectedSessionId())) {
                    release(device.getDeviceId(), USBRedirectState.UNSET);
                }
            }
        }

        @Override
        public void onUsbDeviceRedirectedAtClient(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, int deviceId, String clientId) {
            // Binds the device to the client. An unknown id changes nothing, yet the callback
            // below is still stored.
            setState(deviceId, USBRedirectState.ACCEPTED, clientId);
            if (redirectedCallback != null) {
                redirectedCallbacks.put(deviceId, redirectedCallback);
            }
        }

        @Override
        public void onUsbDeviceRedirectionCancelled(int deviceId, String clientId) {
            // Cancelling returns the device to UNSET. The error, reject and stop paths below
            // differ only in the state they leave, and none of them compares clientId with the
            // session that holds the device.
            release(deviceId, USBRedirectState.UNSET);
        }

        @Override
        public void onUsbDeviceRedirectionErrorAtClient(int deviceId, String clientId) {
            release(deviceId, USBRedirectState.ERROR);
        }

        @Override
        public void onUsbDeviceRedirectionRejectedAtClient(int deviceId, String clientId) {
            release(deviceId, USBRedirectState.REJECTED);
        }

        @Override
        public void onUsbDeviceStoppedFromHostToMonitorService(int deviceId, String clientId) {
            release(deviceId, USBRedirectState.STOPPED);
        }

        @Override
        public void publishConnectionOpenFailedOnRedirectionToMonitorService(String clientId, int deviceId) {
            release(deviceId, USBRedirectState.ERROR);
        }

        @Override
        public void publishDescriptorsParsingFailedOnRedirectionToMonitorService(String clientId, int deviceId) {
            release(deviceId, USBRedirectState.ERROR);
        }

        @Override
        public void publishDeviceStoppedAtClientToMonitorService(int deviceId, String clientId) {
            release(deviceId, USBRedirectState.STOPPED);
        }

        @Override
        public void publishRedirectionConnectingEventExceptFor(String clientId, int deviceId) {
            // Binds the device to the client without touching any stored redirected callback.
            setState(deviceId, USBRedirectState.CONNECTING, clientId);
        }

        @Override
        public void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, String clientId, int deviceId) {
            // The callback is stored so that the announcing client hears when this device is
            // detached.
            setState(deviceId, USBRedirectState.ANNOUNCED, clientId);
            if (redirectedCallback != null) {
                redirectedCallbacks.put(deviceId, redirectedCallback);
            }
        }

        @Override
        public void publishUsbVirtualDriverNullOnRedirectionToMonitorService(String clientId, int deviceId) {
            release(deviceId, USBRedirectState.ERROR);
        }

        @Override
        public void registerForUSBMonitoringEvents(ICtxMonitorUsbDeviceStateChangeInterface stateCallback, String clientId) {
            // A null id or a null callback is ignored without notice.
            if (clientId != null && stateCallback != null) {
                stateCallbacks.put(clientId, stateCallback);
            }
        }

        @Override
        public void subscribeToAutoUsb(String clientId, ICtxMonitorClientAutoUsbCallbackHandler autoUsbHandler) {
            if (clientId == null || autoUsbHandler == null) {
                return;
            }
            autoUsbHandlers.put(clientId, autoUsbHandler);
            // A newly subscribing client is offered at once every device that no session holds,
            // including ones left in ERROR, REJECTED or STOPPED, since release clears the session
            // id. If none is free, the handler is not called.
            List<CtxUsbDevice> free = freeDevices();
            if (!free.isEmpty()) {
                tryAutoRedirect(autoUsbHandler, free);
            }
        }

        @Override
        public void unRegisterForUSBMonitoringEvents(String clientId) {
            if (clientId != null) {
                stateCallbacks.remove(clientId);
            }
        }
    };

    public IBinder getUsbMonitorServiceInterface() {
        return serviceInterface;
    }

    /**
     * Fills the map with the devices already attached before registering for broadcasts. The
     * context is kept so that destroy can unregister the receiver.
     */
    public void setupUsbServiceMonitor(Context serviceContext) {
        context = serviceContext;
        UsbManager usbManager = (UsbManager) serviceContext.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                addDevice(usbDevice);
            }
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        serviceContext.registerReceiver(usbReceiver, filter);
    }

    public void destroyUsbServiceMonitor() {
        // context is null unless setup has run, so a destroy without setup, or a second destroy,
        // skips unregisterReceiver and only clears the maps.
        if (context != null) {
            context.unregisterReceiver(usbReceiver);
            context = null;
        }
        stateCallbacks.clear();
        redirectedCallbacks.clear();
        autoUsbHandlers.clear();
        devices.clear();
    }

    private CtxUsbDevice addDevice(UsbDevice usbDevice) {
        // The label falls back to the device name when the product name is null.
        String name = usbDevice.getProductName() != null ? usbDevice.getProductName() : usbDevice.getDeviceName();
        CtxUsbDevice device = new CtxUsbDevice(USBRedirectState.UNSET, usbDevice.getDeviceId(), usbDevice.getDeviceName(), null, name);
        // An id already in the map is replaced by a fresh UNSET entry with no session.
        devices.put(device.getDeviceId(), device);
        return device;
    }

    void onDeviceAttached(UsbDevice usbDevice) {
        CtxUsbDevice device = addDevice(usbDevice);
        // Every registered client hears of the attach before the focused client's auto-USB handler
        // is offered the device.
        publish(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_ATTACHED, device.getDeviceId()));
        // With no focused client, or a focused client that never subscribed, no auto redirection
        // is tried.
        ICtxMonitorClientAutoUsbCallbackHandler handler = focusedClientId != null ? autoUsbHandlers.get(focusedClientId) : null;
        if (handler != null) {
            List<CtxUsbDevice> attached = new ArrayList<>();
            attached.add(device);
            tryAutoRedirect(handler, attached);
        }
    }

    void onDeviceDetached(int deviceId) {
        // Both removals happen first. The redirected client is told even when the device was not
        // in the map, while USB_DETACHED goes out only for a known device.
        CtxUsbDevice device = devices.remove(deviceId);
        ICtxRedirectedDeviceStateChangedInterface redirectedCallback = redirectedCallbacks.remove(deviceId);
        if (redirectedCallback != null) {
            try {
                redirectedCallback.onRedirectedUSBDeviceStateChanged(
                        new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_ACCEPTED_OR_ANNOUNCED_DEVICE_DETACHED, deviceId));
            } catch (RemoteException e) {
                // A redirected client that is gone is only logged, since its callback has already
                // been removed.
                LogFacade.logError(TAG, "CtxUsbServiceMonitor: redirected client gone " + e);
            }
        }
        if (device != null) {
            publish(new CtxUsbDeviceEventInfo(CtxUsbDeviceEvent.USB_DETACHED, deviceId));
        }
    }

    /**
     * An unknown id is ignored.
     */
    private void setState(int deviceId, USBRedirectState state, String clientId) {
        CtxUsbDevice device = devices.get(deviceId);
        if (device != null) {
            device.setDeviceState(state);
            device.setRedirectedSessionId(clientId);
        }
    }

    private void release(int deviceId, USBRedirectState state) {
        // The callback is removed whether or not the device is still known, so a later detach no
        // longer reaches the releasing client.
        redirectedCallbacks.remove(deviceId);
        CtxUsbDevice device = devices.get(deviceId);
        if (device != null) {
            device.setDeviceState(state);
            device.setRedirectedSessionId(null);
        }
    }

    private List<CtxUsbDevice> freeDevices() {
        List<CtxUsbDevice> free = new ArrayList<>();
        for (CtxUsbDevice device : devices.values()) {
            // A device counts as free when no session holds it, whatever its state.
            if (device.getRedirectedSessionId() == null) {
                free.add(device);
            }
        }
        return free;
    }

    private void tryAutoRedirect(ICtxMonitorClientAutoUsbCallbackHandler handler, List<CtxUsbDevice> candidates) {
        try {
            // A failed call is only logged; unlike in publish, the handler stays registered.
            handler.tryStartAutoRedirectionFor(candidates);
        } catch (RemoteException e) {
            LogFacade.logError(TAG, "CtxUsbServiceMonitor: auto USB client gone " + e);
        }
    }

    private void publish(CtxUsbDeviceEventInfo eventInfo) {
        // The iterator of a ConcurrentHashMap allows removal during the loop, so a client whose
        // call throws is dropped and the remaining clients still get the event.
        for (Map.Entry<String, ICtxMonitorUsbDeviceStateChangeInterface> entry : stateCallbacks.entrySet()) {
            try {
                entry.getValue().usbDevicesStateChanged(eventInfo);
            } catch (RemoteException e) {
                stateCallbacks.remove(entry.getKey());
            }
        }
    }
}
