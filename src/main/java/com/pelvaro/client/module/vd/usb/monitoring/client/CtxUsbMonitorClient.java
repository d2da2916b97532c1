package com.pelvaro.client.module.vd.usb.monitoring.client;

import app.resources.ResourceIds;

import session.GuiSessionGate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.USBStruct.USBVarBuf;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.analytics.UsbTapInfo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdeviceannounce.CtxUsbAnnounceResponseHandler;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission.CtxPermissionResponse;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate.CtxUsbDevicesStateChangeListener;
import com.pelvaro.client.module.vd.usb.monitoring.service.CtxUsbMonitorService;
import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEvent;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface;
import com.pelvaro.client.module.vd.usb.thread.CtxUsbThreadFactory;
import com.pelvaro.client.module.vd.usb.ui.CtxManageUsbDevicesActivity;
import com.pelvaro.client.module.vd.usb.utils.CtxUsbDeviceUtils;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@code CtxUsbMonitorClient} class acts as a client interface for
 * managing USB device redirection within a session.
 * It handles the communication between the USB redirector in the app layer and the
 * {@link CtxUsbMonitorService}, facilitating various USB operations 
 * such as device announcements, permission handling, and redirection requests.
 *
 * <p>Key Responsibilities:</p>
 * <ul>
 *     <li>Establishing and managing connections to the {@code CtxUsbMonitorService}.</li>
 *     <li>Handling communication between the USB redirector in the app layer and
 *     USB device monitoring within service.</li>
 *     <li>Facilitating USB device announcements, permission requests, and redirection triggers.</li>
 *     <li>Managing USB state changes and notifying listeners accordingly.</li>
 *     <li>Providing APIs to initiate USB redirection, check permissions,
 *     and handle device attachment/detachment events.</li>
 *</ul>
 *
 * <p><b>Thread Safety and Synchronization:</b></p>
 * <ul>
 *     <li>Uses synchronized blocks (SERVICE_CONNECTION_SYNC_OBJ) to coordinate
 *     binding to {@link CtxUsbMonitorService}.</li>
 *     <li>Runs USB operations within a thread pool managed by {@link ExecutorService}.</li>
 *</ul>
 *
 * <p>Dependencies:</p>
 * <ul>
 *     <li>{@link CtxUsbMonitorService}: Service that monitors and
 *     manages USB devices.</li>
 *     <li>{@link CtxUsbAnnounceResponseHandler}: Handles USB
 *     device announcement responses from the server.</li>
 *     <li>{@link CtxUsbDescriptorParser}: Parses USB descriptors for device setup.</li>
 *     <li>{@link CtxUsbDevice}: Represents a USB device with
 *     descriptors and redirection state.</li>
 *     <li>{@link ICtxMonitorUsbDeviceStateChangeInterface}:
 *     Interface to listen for USB state changes.</li>
 *     <li>{@link ICtxMonitorServiceInterface}:
 *     AIDL interface for interacting with the service.</li>
 *</ul>
 *
 * @see CtxUsbMonitorService
 * @see CtxUsbAnnounceResponseHandler
 */
public class CtxUsbMonitorClient {
  private static final String TAG = "CtxUsbMonitorClient";
  private static final Object AUTO_USB_SYNC_OBJ = new Object();
  private volatile CtxUsbAnnounceResponseHandler announceResponseHandler;
  private AppCompatActivity ctxUsbActivityInstance;
  private volatile CtxClientMonitorStateChangeEventBinder monitorStateChangeEventBinder;
  private volatile ICtxMonitorServiceInterface serviceInterface;
  private final Object SERVICE_CONNECTION_SYNC_OBJ = new Object();
  private AtomicBoolean isBoundToService = new AtomicBoolean(false);
  public final Object MONITOR_CLIENT_STATE_UPDATE_OBJ = new Object();
  private List<Integer> optimizedVcUsbInterfaceClassList = new ArrayList<>();
  private AtomicBoolean isMonitorServiceCrashed = new AtomicBoolean(false);
  private ExecutorService autoUsbExecutor = Executors.newFixedThreadPool(1, new CtxUsbThreadFactory());
  public final Object DIALOG_SYNC_OBJECT = new Object();
  private volatile CtxUsbSessionInfo ctxSessionInfo;
  private volatile ServiceConnection usbServiceConnection;
  private Context applicationContext;
  private ExecutorService usbExecutor;
  private volatile boolean isAutoUSBRedirectionEnabled;

  public CtxUsbMonitorClient() {}

  /**
   * Constructor for the CtxUsbMonitorClient.
   * Sets up the client by initializing the application context and defining
   * the callback for managing the connection state with the
   * {@link CtxUsbMonitorService}.
   *
   * @param context The {@link Context} used to bind the service.
   */
  public CtxUsbMonitorClient(Context context) {
    ctxSessionInfo = new CtxUsbSessionInfo(null, null);
    usbServiceConnection =
        new ServiceConnection() {

          /**
           * Called when a connection to {@link CtxUsbMonitorService} is
           * established. Sets the monitor interface and notifies upon successful connection.
           *
           * @param name The component name of the connected service.
           * @param service The IBinder of the connected service.
           */
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
            // The interface is assigned before notifyAll so that threads woken in
            // initializeBinderIfNeeded see a non-null value when they re-check the loop condition.
            serviceInterface = ICtxMonitorServiceInterface.Stub.asInterface(service);
            LogFacade.logInfo("CtxUsb", "Monitor Service Connected");
            synchronized (SERVICE_CONNECTION_SYNC_OBJ) {
              SERVICE_CONNECTION_SYNC_OBJ.notifyAll();
            }
            // The bound flag is set after waking the waiters, so a woken thread can briefly see
            // serviceInterface set while isBoundToService is still false; the fast path then just
            // takes the lock and finds the interface already present.
            isBoundToService.set(true);

            // A true crash flag means this connection follows an unexpected disconnect, so the
            // open management screen is closed and the user is told the service came back; the
            // flag is cleared only after that notice is queued.
            if (isMonitorServiceCrashed.get()) { // Restore Scenario.
              if (monitorStateChangeEventBinder != null
                  && monitorStateChangeEventBinder.getStateChangeListener() != null) {
                ((CtxManageUsbDevicesActivity) monitorStateChangeEventBinder.getStateChangeListener())
                    .finish();
              }
              showAlertDialogSynchronized(
                  applicationContext.getResources().getString(ResourceIds.usbAlertTitle),
                  applicationContext.getResources().getString(ResourceIds.usbMonitorServiceRestoredMessage));
              isMonitorServiceCrashed.set(false);
            }
          }

          /**
           * Called when the connection to {@link CtxUsbMonitorService} is
           * unexpectedly disconnected. Marks the service as disconnected and attempts to clean up.
           *
           * @param name The component name of the disconnected service.
           */
          @Override
          public void onServiceDisconnected(ComponentName name) {
            // Clearing the interface first makes the next initializeBinderIfNeeded call enter the
            // slow path; with BIND_AUTO_CREATE the binding stays requested, so the system may
            // reconnect and call onServiceConnected again.
            serviceInterface = null;
            isBoundToService.set(false);
            isMonitorServiceCrashed.set(true);
            // Every device that still has URB requests is reported gone to the server, because its
            // monitoring state was lost with the service; notifyUsbDeviceGoneToServer also removes
            // URBs for each id while this loop iterates the key set.
            Set URBs = CtxUrbRequestRepo.getUrbRequestRepo().keySet();
            Iterator itr = URBs.iterator();
            while (itr.hasNext()) {
              notifyUsbDeviceGoneToServer((Integer) itr.next());
            }
            LogFacade.logInfo("CtxUsb", "Monitor Service Disconnected");
          }
        };
    this.applicationContext = context;
    // Eight worker threads run the general USB tasks; auto-redirection uses its own single-thread
    // executor so permission prompts and alert dialogs are handled one at a time.
    this.usbExecutor = Executors.newFixedThreadPool(8, new CtxUsbThreadFactory());
    this.isAutoUSBRedirectionEnabled = CtxUsbContext.isAutoUsbRedirectionEnabled(applicationContext);
  }

  /**
   * Announces a USB device to the server for redirection.
   * Requires device descriptors to be parsed and ready before the announcement.
   *
   * @param devID The client-generated device ID.
   * @param usbDevice The USBDevice object to be announced.
   * @param connection The established connection to the USBDevice.
   * @param descriptorParser Descriptor parser containing parsed device descriptors.
   */
  private void announceUsbDeviceToServer(
      int devID, UsbDevice usbDevice, UsbDeviceConnection connection, CtxUsbDescriptorParser descriptorParser) {
    // The device must be registered in the local list before setDescriptors and setRedirectState,
    // since both look it up by devID and would see null otherwise.
    CtxUsbDevice.addDevicetoList(devID, usbDevice, connection);
    CtxUsbDevice.getDeviceForID(devID).setDescriptors(descriptorParser);
    USBVarBuf usbStringDescriptor = new USBVarBuf();
    // Each USBVarBuf byte count is taken from the same wire array stored as its data, so count and
    // payload always agree.
    usbStringDescriptor.byteCount = descriptorParser.getDeviceDescriptor().getWireData().length;
    usbStringDescriptor.data = descriptorParser.getDeviceDescriptor().getWireData();
    USBVarBuf usbConfigDescriptor = new USBVarBuf();
    usbConfigDescriptor.byteCount = descriptorParser.getConfigDescriptorWiredata().length;
    usbConfigDescriptor.data = descriptorParser.getConfigDescriptorWiredata();
    // The buffer named usbDeviceDescriptor holds the string descriptor data and
    // usbStringDescriptor holds the device descriptor data; their argument positions below follow
    // those contents, not the names.
    USBVarBuf usbDeviceDescriptor = new USBVarBuf();
    usbDeviceDescriptor.byteCount = descriptorParser.getStringDescriptorWiredata().length;
    usbDeviceDescriptor.data = descriptorParser.getStringDescriptorWiredata();
    getCtxSessionInfo()
        .getUsbVirtualDriver()
        .processCmdAnnounceDeviceC2H(
            devID, 1, 9, usbDeviceDescriptor, usbStringDescriptor, usbConfigDescriptor);
    // The state becomes ANNOUNCED only after processCmdAnnounceDeviceC2H returns; an exception
    // from the driver leaves the device listed but not marked announced.
    CtxUsbDevice.getDeviceForID(devID).setRedirectState(USBRedirectState.ANNOUNCED);
  }

  
  /**
   * Retrieves the handler for device announcement responses.
   *
   * @return CtxUsbAnnounceResponseHandler instance for the client.
   */
  private CtxUsbAnnounceResponseHandler getAnnounceResponseHandler() {
    return announceResponseHandler;
  }

    /**
     * Initializes the service connection if it is not already established.
     * This method binds the client to the {@link CtxUsbMonitorService}
     * and waits until the connection is complete before proceeding.
     * It is broadly used in most of the USB redirection functionalities as most of the operations are queued into ExecutorService,
     * So prerequisite is required.
     *
     * <p>Implementation details:</p>
     * <ul>
     *   <li>Uses a binding flag to check if the service is already connected.</li>
     *   <li>Binds to {@link CtxUsbMonitorService} using an {@link Intent}.</li>
     *   <li>Uses a synchronized block with SERVICE_CONNECTION_SYNC_OBJ to
     *   ensure that the service binding completes before execution continues.</li>
     * </ul>
     *
     * <p>Edge Case Handling:</p>
     * <ul>
     *   <li>If the service is already initialized, the method exits immediately.</li>
     *   <li>If another thread is binding to the service, the calling thread waits.</li>
     *   <li>If an exception occurs during waiting, it logs the error.</li>
     * </ul>
     *
     */
    private void initializeBinderIfNeeded() {
      // Fast path without taking the lock; both the interface and the bound flag must be set,
      // because onServiceDisconnected clears them and a stale interface must not be used.
      if (serviceInterface != null && isBoundToService.get()) {
        return;
      }
      synchronized (SERVICE_CONNECTION_SYNC_OBJ) {
        // Only the first thread to get here calls bindService; others that enter afterwards see
        // the loop condition and wait on the same monitor, so one binding serves every queued
        // task.
        if (serviceInterface == null) {
          applicationContext.bindService(
            new Intent(applicationContext, CtxUsbMonitorService.class),
            usbServiceConnection,
            Context.BIND_AUTO_CREATE);
          while (serviceInterface == null) {
          try {
            // wait is bounded to 5 seconds so a lost notify cannot park the thread for good; the
            // loop re-checks serviceInterface and keeps waiting until onServiceConnected sets it,
            // so a service that never connects blocks this caller indefinitely.
            SERVICE_CONNECTION_SYNC_OBJ.wait(5000);
          } catch (Exception taskEx) {
            LogFacade.logInfo("CtxUsb", "Monitor Client Connection wait Interrupted " + taskEx);
          }
        }
      }
     }
    }

  /**
   * Notifies the service that a USB device has been redirected to the client.
   * Sets up a state change listener to monitor any updates to the device's state.
   *
   * @param deviceID The client-generated ID of the redirected USB device.
   * @param sessionID The session ID associated with the redirection.
   */
  private void onUSBDeviceRedirectedAtClient(int deviceID, String sessionID) {
    initializeBinderIfNeeded();
    try {
      serviceInterface.onUsbDeviceRedirectedAtClient(
          new ICtxRedirectedDeviceStateChangedInterface.Stub() {
            @Override
            public void onRedirectedUSBDeviceStateChanged(CtxUsbDeviceEventInfo eventInfo)
                throws RemoteException {
              executeAsync(
                  () -> {
                    if (eventInfo
                        .getCtxUsbDeviceEvent()
                        .equals(CtxUsbDeviceEvent.USB_ACCEPTED_OR_ANNOUNCED_DEVICE_DETACHED)) {
                      notifyUsbDeviceGoneToServer(eventInfo.getDeviceId());
                    }
                  });
            }
          },
          deviceID,
          sessionID);
    } catch (Exception ex) {
      LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :onUSBDeviceRedirectedAtClient() " + ex);
      LogFacade.logError("CtxUsb", "Exception during onUSBDeviceRedirectedAtClient ");
    }
  }

  /**
   * Informs the service that a USB device encountered an error during redirection.
   *
   * @param deviceID The ID of the USB device experiencing redirection errors.
   */
  private void onUsbDeviceRedirectionErrorAtClient(int deviceID) {
    executeAsync(
        () -> {
          initializeBinderIfNeeded();
          try {
            serviceInterface.onUsbDeviceRedirectionErrorAtClient(
                deviceID, getCtxSessionInfo().getSessionId());
          } catch (Exception ex) {
            LogFacade.logError(
                "CtxUsb", "CtxUsbMonitorClient :onUsbDeviceRedirectionErrorAtClient() " + ex);
            LogFacade.logError("CtxUsb", "Exception during onUsbDeviceRedirectionErrorAtClient ");
          }
        });
  }

  /**
   * Notifies the service that a USB device redirection request was rejected by the server.
   *
   * @param deviceID The ID of the USB device whose redirection was rejected.
   */
  private void onUsbDeviceRedirectionRejectedAtClient(int deviceID) {
    executeAsync(
        () -> {
          initializeBinderIfNeeded();
          try {
            serviceInterface.onUsbDeviceRedirectionRejectedAtClient(
                deviceID, getCtxSessionInfo().getSessionId());
          } catch (Exception ex) {
            LogFacade.logError(
                "CtxUsb", "CtxUsbMonitorClient :onUsbDeviceRedirectionRejectedAtClient() " + ex);
            LogFacade.logError("CtxUsb", "Exception during onUsbDeviceRedirectionRejectedAtClient ");
          }
        });
  }

  /**
   * Informs the service that the connection to a USB device could
   * not be opened during redirection.
   *
   * @param sessionID The session ID in which the connection could not be opened.
   * @param deviceID The ID of the USB device that failed connection.
   */
  private void publishConnectionOpenFailedOnRedirectionToMonitorService(
      String sessionID, int deviceID) {
    executeAsync(
        () -> {
          initializeBinderIfNeeded();
          try {
            serviceInterface.publishConnectionOpenFailedOnRedirectionToMonitorService(
                sessionID, deviceID);
          } catch (Exception ex) {
            LogFacade.logError(
                "CtxUsb",
                "CtxUsbMonitorClient :publishConnectionOpenFailedOnRedirectionToMonitorService() "
                    + ex);
            LogFacade.logError("CtxUsb", "Unable to publishConnectionOpenFailedOnRedirectionToMonitorService  ");
          }
        });
  }

  /**
   * Informs the service that descriptor parsing failed
   * during the redirection of a USB device.
   *
   * @param sessionID The session ID associated with the failure.
   * @param deviceID The ID of the USB device where descriptor parsing failed.
   */
  private void publishDescriptorsParsingFailedOnRedirectionToMonitorService(
      String sessionID, int deviceID) {
    executeAsync(
        () -> {
          initializeBinderIfNeeded();
          try {
            serviceInterface.publishDescriptorsParsingFailedOnRedirectionToMonitorService(
                sessionID, deviceID);
          } catch (Exception ex) {
            LogFacade.logError(
                "CtxUsb",
                "CtxUsbMonitorClient :publishDescriptorsParsingFailedonRedirectionToMonitorService() "
                    + ex);
            LogFacade.logError("CtxUsb", "Parsing Device Descriptors Failed  ");
          }
        });
  }

  /**
   * Publishes a USB device redirection event to the service,
   * excluding the given session ID.
   *
   * @param sessionID The session ID to exclude from the redirection event.
   * @param deviceID The ID of the USB device being redirected.
   */
  private void publishRedirectionConnectionEventExceptForSessionToMonitorService(String sessionID, int deviceID) {
      executeAsync(() -> {
        initializeBinderIfNeeded();
        try {
          serviceInterface.publishRedirectionConnectingEventExceptFor(sessionID, deviceID);
        } catch (Exception ex) {
          LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :publishRedirectionConnectionEventExceptForSessionToMonitorService() " + ex);
          LogFacade.logError("CtxUsb", "Unable to publishRedirectionConnectionEventExceptForSessionToMonitorService ");
        }
      });
  }


  /**
   * Informs the service that the USB Virtual Driver is null
   * during redirection, which is unexpected.
   *
   * @param sessionID The session ID associated with the failure.
   * @param deviceID The ID of the USB device experiencing the issue.
   */
  private void publishUSBVirtualDriverNullOnRedirectionToMonitorService(String sessionID, int deviceID) {
    executeAsync(
        () -> {
          initializeBinderIfNeeded();
          try {
            serviceInterface.publishUsbVirtualDriverNullOnRedirectionToMonitorService(
                sessionID, deviceID);
          } catch (Exception ex) {
            LogFacade.logError(
                "CtxUsb",
                "CtxUsbMonitorClient :publishUSBVirtualDriverNullOnRedirectionToMonitorService() "
                    + ex);
            LogFacade.logError("CtxUsb", "Usb Virtual Driver is null and informing the service... ");
          }
        });
  }

  /**
   * Announces to the service that a USB device is recognized in the session,
   * excluding the specified session ID.
   *
   * @param sessionID The session ID to exclude.
   * @param deviceID The ID of the recognized USB device.
   */
  private void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(
      String sessionID, int deviceID) {
    executeAsync(
        () -> {
          initializeBinderIfNeeded();
          try {
            serviceInterface.publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(
                new ICtxRedirectedDeviceStateChangedInterface.Stub() {
                  @Override
                  public void onRedirectedUSBDeviceStateChanged(CtxUsbDeviceEventInfo eventInfo)
                      throws RemoteException {
                    executeAsync(
                        () -> {
                          if (eventInfo
                              .getCtxUsbDeviceEvent()
                              .equals(CtxUsbDeviceEvent.USB_ACCEPTED_OR_ANNOUNCED_DEVICE_DETACHED)) {
                            notifyUsbDeviceGoneToServer(eventInfo.getDeviceId());
                          }
                        });
                  }
                },
                sessionID,
                deviceID);
          } catch (Exception ex) {
            LogFacade.logError(
                "CtxUsb",
                "CtxUsbMonitorClient :publishDescriptorsParsingFailedonRedirectionToMonitorService() "
                    + ex);
            LogFacade.logError("CtxUsb", "Parsing Device Descriptors Failed  ");
          }
        });
  }
  
  private void redirectDeviceWithAutoUsb(com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice ctxDevice) {
    Map<String, UsbDevice> usbDevicesList = CtxUsbContext.getDeviceList();
    UsbDevice usbDevice = usbDevicesList.get(ctxDevice.getDevicePortDetail());
    // A device that is no longer in the attached-device map, keyed by port detail, is skipped with
    // no cancel message sent.
    if(usbDevice != null) {
      AtomicBoolean permissionGranted = new AtomicBoolean(false);
      
      if(!CtxUsbContext.hasPermission(usbDevice)) {

        // Hold the GUI session gate while the permission request is pending.
        GuiSessionGate.INSTANCE.setBlocked(true);
        CtxUsbContext.requestPermission(
          usbDevice,
          applicationContext,
          new CtxPermissionResponse() {
              @Override
              public void onUsbDevicePermissionDenied(UsbDevice usbDevice) {
                  permissionGranted.set(false);
                  synchronized (AUTO_USB_SYNC_OBJ) {
                      // notify rather than notifyAll wakes a single waiter; the shared static lock
                      // assumes only one permission request is pending at a time.
                      AUTO_USB_SYNC_OBJ.notify();
                  }
              }
              @Override
              public void onUsbDevicePermissionGranted(UsbDevice usbDevice) {
                  permissionGranted.set(true);
                  synchronized (AUTO_USB_SYNC_OBJ) {
                      AUTO_USB_SYNC_OBJ.notify();
                  }
              }
        });
        // This thread blocks until the permission callback calls notify on AUTO_USB_SYNC_OBJ;
        // because autoUsbExecutor has one thread, auto-redirect requests and queued alert dialogs
        // wait behind this prompt.
        synchronized (AUTO_USB_SYNC_OBJ) {
          try {
            // If the callback fires before this wait starts, the notify is lost and the wait is
            // unbounded; on interrupt, permissionGranted stays false, so the device is treated as
            // cancelled.
            AUTO_USB_SYNC_OBJ.wait();
          } catch (InterruptedException exception) {
            LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(exception));
          }
        }

        // The gate is released on every path after the wait, including interruption, so the
        // session is not left blocked.
        GuiSessionGate.INSTANCE.setBlocked(false); 
        
        if(permissionGranted.get()) {
          redirectPermissionGrantedDeviceThroughAutoUsb(usbDevice, ctxDevice);
        }
        else {
          // Denial is reported as a cancel with the port detail, so the monitor service can
          // release the device for other sessions.
          onUsbDeviceRedirectionCancelled(ctxDevice.getDeviceId(), ctxDevice.getDevicePortDetail());
        }
      }
      else {
        redirectPermissionGrantedDeviceThroughAutoUsb(usbDevice, ctxDevice);
      }   
    }
  }
  
  private void redirectPermissionGrantedDeviceThroughAutoUsb(
    UsbDevice usbDevice,
    com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice ctxDevice){
      // Null handler and activity mean no UI updates are posted; redirectUsbDevice accepts both as
      // null.
      this.redirectUsbDevice(
          this.getCtxSessionInfo().getSessionId(),
          usbDevice,
          ctxDevice.getDeviceId(),
          null,
          null);
      LogFacade.logInfoFeature(
          TAG,
          "USB",
          "Redirected USB device details: "
              + CtxUsbDeviceUtils.INSTANCE.getDeviceDetails(usbDevice));
}

  /**
   * Sets the handler for announce response callbacks.
   *
   * @param responseHandler The CtxUsbAnnounceResponseHandler instance
   * to handle USB announce responses.
   */
  private void setAnnounceResponseHandler(CtxUsbAnnounceResponseHandler responseHandler) {
    this.announceResponseHandler = responseHandler;
  }

  private void tryStartAutoUsbRedirectionAtMonitorClient(List<com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice> devicesToAutoRedirect) {
    devicesToAutoRedirect.forEach(
      device -> {
        // Each device becomes its own task on the single auto-USB thread, so devices are handled
        // one after another, not in parallel.
        autoUsbExecutor.execute(
          () -> redirectDeviceWithAutoUsb(device)
        );
      });
  }

  /**
   * Initializes automatic USB redirection by subscribing to auto USB events 
   * at the monitor service.
   *
   * <p>
   * If automatic USB redirection is disabled, a log entry is recorded, 
   * and no subscription is performed.
   * </p>
   *
   * <p>
   * The method performs the following steps:
   * </p>
   * <ul>
   *     <li>Checks if {@code isAutoUSBRedirectionEnabled} is {@code true}.</li>
   *     <li>If enabled, subscribes to USB events using the client monitor service.</li>
   *     <li>If disabled, logs an informational message and skips the subscription.</li>
   * </ul>
   *
   *
   */
  public void autoUsbInit(final Profile appStateManager) {
      // The flag is read when this is called; changing it later through setAutoUSBRedirection does
      // not undo a subscription already made.
      if (this.isAutoUSBRedirectionEnabled) {
          executeAsync(() ->
          {
        	  initializeBinderIfNeeded();
              try {
                  serviceInterface.subscribeToAutoUsb(getCtxSessionInfo().getSessionId(),
                          new ICtxMonitorClientAutoUsbCallbackHandler.Stub() {
                              @Override
                              public void tryStartAutoRedirectionFor(
                                      List<com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice> devicesToAutoRedirect)
                                      throws RemoteException {
                                  // Work is moved off the binder thread onto usbExecutor before
                                  // the tasks are queued on the auto-USB executor.
                                  executeAsync(
                                          () ->
                                              tryStartAutoUsbRedirectionAtMonitorClient(devicesToAutoRedirect));
                              }
                          });
              } catch (Exception e) {
                  LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :autoUsbInit() " + e);
                  LogFacade.logError("CtxUsb", "Exception during autoUsbInit ");
              }
          });
      } else {
          LogFacade.logInfo(
                  "CtxUsb", "Auto USB redirection is currently disabled. No automatic redirection will be initiated.");
      }
  }
  /**
   * Clears the current USB activity instance to release resources when
   * it's no longer needed. This method only clears the reference to the activity
   * and does not forcefully destroy or restart the activity.
   */
  public void clearCurrentUsbActivityInstance() {
    this.ctxUsbActivityInstance = null;
  }

  /**
   * Destroys the current USB monitor client session.
   * Cleans up resources,  unbinds from the monitoring service,
   * and releases USB redirection-related resources.
   */
  public void destroyUsbClientMonitor() {
    // The client is removed from the repository first so no new lookup finds it while teardown
    // runs.
    CtxUsbMonitorClientRepository.removeFromClientRepository(getCtxSessionInfo().getSessionId());
    Set devices = CtxUrbRequestRepo.getUrbRequestRepo().keySet();
    Iterator itr = devices.iterator();
    while (itr.hasNext()) {
      Integer devID = (Integer) itr.next();
      // URB cleanup and device removal are checked separately because an id in the URB repo may
      // already have been removed from the device list.
      if (CtxUrbRequestRepo.getUrbRequestRepo().get(devID) != null) {
        CtxUsbContext.cleanUpUrbsOnDeviceRemovalForDeviceId(devID);
      }
      if (CtxUsbDevice.getDeviceForID(devID) != null) {
        CtxUsbDevice.cleanUpAndRemoveDevice(devID);
      }
    }
    // Unbinding happens only while bound; after a service crash the flag is false and
    // unbindService is not called.
    if (isBoundToService.get() && serviceInterface != null) {
      try {
        serviceInterface.onUsbClientMonitorDestroyed(getCtxSessionInfo().getSessionId());
      } catch (Exception exception) {
        LogFacade.logError("CtxUsb", "Exception in destroyUsbClientMonitor " + exception);
      }
      LogFacade.logInfo("CtxUsb", "Unbinding from USB Monitoring Service");
      try {
        applicationContext.unbindService(usbServiceConnection);
      } catch (Exception ex) {
        LogFacade.logError("CtxUsb", "Exception while unbinding from service " + ex.toString());
      }
    }

    if (usbExecutor != null) {
      try {
        // shutdownNow interrupts running tasks, including threads waiting in
        // initializeBinderIfNeeded; those threads log the interrupt and go back to waiting. Any
        // later executeAsync call will throw NullPointerException because the executor field is
        // set to null.
        usbExecutor.shutdownNow();
        usbExecutor = null;
      } catch (Exception ex) {
        LogFacade.logError("CtxUsb", "destroyUsbClientMonitor " + ex.toString());
      }
    }
    // This also interrupts an auto-USB thread waiting on a permission or dialog lock; the
    // permission path then reports a cancel.
    autoUsbExecutor.shutdownNow();
  }

  /**
   * Executes a given task asynchronously in the USB executor thread pool.
   *
   * @param task The runnable task to be executed.
   */
  public void executeAsync(Runnable task) {
    usbExecutor.execute(task);
  }

  /**
   *  Forwards the app window focus changed event from client app to Monitor Service
   * @param isFocused Boolean value showing window is focused or not
   */
  public void forwardFocusChangeEvent(boolean isFocused) {
	  if (this.isAutoUSBRedirectionEnabled) {
		  executeAsync(() -> {
			  initializeBinderIfNeeded();
		      if(isFocused) {
			      try {
			          serviceInterface.announceWindowFocusGained(ctxSessionInfo.getSessionId());
		          	} catch(Exception exception) {
		        	  LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :forwardFocusChangeEvent() " + exception);
		        	  LogFacade.logError("CtxUsb", "Exception during announceWindowFocusGained ");
		          	}
		      } else {
		    	  try {
		    		  serviceInterface.announceWindowFocusLost(ctxSessionInfo.getSessionId());
		    	  } catch(Exception exception) {
		    		  LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :forwardFocusChangeEvent() " + exception);
		    		  LogFacade.logError("CtxUsb", "Exception during announceWindowFocusLost ");
		    	  	}
		      	}
		  	});
	  	  }
  }
  
  /**
   * Retrieves the list of currently attached USB devices from the USB Monitor Service.
   *
   * @return A list of attached USB devices, or an empty list on failure.
   */
  public List<com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice> getAttachedDevices() {
    try {
      initializeBinderIfNeeded();
      return serviceInterface.getAttachedDevices();
    } catch (Exception ex) {
      LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :getAttachedDevices() " + ex);
      LogFacade.logError("CtxUsb", "unable to retrieve attached USB Devices from Usb Monitor Service ");
    }
    // An empty list is returned on any failure, including a failed bind, so callers cannot
    // distinguish that from having no devices.
    return new ArrayList<>();
  }

  /**
   * Retrieves the current session information.
   *
   * @return CtxUsbSessionInfo object for the current session.
   */
  public CtxUsbSessionInfo getCtxSessionInfo() {
    return ctxSessionInfo;
  }

  /**
   * Returns the list of optimized VC USB interface class codes.
   *
   * @return List of integers representing optimized USB interface classes.
   */
  public List<Integer> getOptimizedVcUsbInterfaceClassList() {
    return optimizedVcUsbInterfaceClassList;
  }

  /**
   * Retrieves information about a USB device
   * from the Usb Monitor Service Repository.
   *
   * @param deviceID The ID of the USB device at the client.
   * @return The USB device from the monitor repository if found, or {@code null} otherwise.
   */
  public com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice getUSBDeviceFromMonitorServiceRepo(int deviceID) {
    initializeBinderIfNeeded();
    try {
	  return serviceInterface.getDeviceFromMonitorRepo(deviceID);
    } catch (Exception ex) {
      LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :getUSBDeviceFromMonitorServiceRepo() " + ex);
      LogFacade.logError("CtxUsb", "Exception during Usb device access from Monitor Repository");
    }
    // A null result means either the device is not in the monitor repo or the call failed.
    return null;
  }

  /**
   * Handles the removal of a USB device from the server side.
   *
   * @param deviceID The ID of the device to be removed.
   */
  public void handleDeviceStopFromHostAsync(int deviceID) {
    executeAsync(
        () -> {
          synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ) {
            LogFacade.logInfo("CtxUsb", " handleDeviceStopFromHostAsync  " + deviceID);
            if (CtxUsbDevice.getDeviceForID(deviceID) != null) {
              CtxUsbDevice.cleanUpAndRemoveDevice(deviceID);
            }
            try {
              // This call does not go through initializeBinderIfNeeded; if the service is
              // disconnected, serviceInterface is null and the resulting exception is caught and
              // logged after local cleanup is done.
              serviceInterface.onUsbDeviceStoppedFromHostToMonitorService(
                  deviceID, getCtxSessionInfo().getSessionId());
            } catch (Exception ex) {
              LogFacade.logError(
                  "CtxUsb",
                  "Exception in calling Service Method in handleDeviceStopFromHostAsync for Device Id  "
                      + deviceID
                      + " "
                      + ex);
            }
          }
        });
  }

  /**
   * Handles the server's announce response for a device, informing the monitor service
   * and the {@link CtxUsbAnnounceResponseHandler} of success or failure.
   *
   * @param deviceID The ID of the device in the announce response.
   * @param state The {@link USBRedirectState} of the device reported by the announce response.
   */
  public void handleUsbRedirectionDeviceAnnounceResponse(int deviceID, USBRedirectState state) {
    executeAsync(
        () -> {
          // Announce responses, host stops, client stops and listener callbacks all take
          // MONITOR_CLIENT_STATE_UPDATE_OBJ, so local device cleanup and state changes for one
          // device do not interleave.
          synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ) {
            CtxUsbDevice usbDevice = CtxUsbDevice.getDeviceForID(deviceID);
            Context applicationContext = CtxUsbContext.getApplicationContext();
            if (usbDevice != null) {
              if (state.equals(USBRedirectState.ACCEPTED)) {
                usbDevice.setRedirectState(USBRedirectState.ACCEPTED);
              } else if (state.equals(USBRedirectState.REJECTED)) {
                // A rejected device is removed locally before the monitor repo lookup; the
                // REJECTED branch below then only informs the service and handler.
                CtxUsbDevice.cleanUpAndRemoveDevice(deviceID);
              }
              LogFacade.logInfo(
                  "CtxUsb", "Usb Device announce Response for Device " + deviceID + " and status is " + state);
              com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice ctxUsbDeviceFromMonitor = getUSBDeviceFromMonitorServiceRepo(deviceID);
              if (ctxUsbDeviceFromMonitor != null) {
                CtxUsbAnnounceResponseHandler announceResponseHandler = getAnnounceResponseHandler();
                if (state.equals(USBRedirectState.ACCEPTED)) { // Intimating server about success if device is present in Monitor Repository.
                  // An accepted device that the monitor service already shows as UNSET is reported
                  // gone to the server, so the server does not keep a device the client no longer
                  // offers.
                  if(ctxUsbDeviceFromMonitor.getDeviceState().equals(USBRedirectState.UNSET)) {
                      notifyUsbDeviceGoneToServer(deviceID);
                  }else {
                	  // onUSBDeviceRedirectedAtClient calls initializeBinderIfNeeded on this
                	  // worker thread while the state lock is held, so a slow bind also holds up
                	  // other state updates.
                	  onUSBDeviceRedirectedAtClient(deviceID, getCtxSessionInfo().getSessionId());
                      if (announceResponseHandler != null) {
                          announceResponseHandler.onUsbDeviceAccepted(deviceID);
                      }
                      // Analytics run as a separate task so sending them does not hold the state
                      // lock.
                      executeAsync(()-> {
                    		// Posting analytics for redirected USB devices present at client
                   					List<CtxDeviceDetailForAnalytics> ctxDeviceDetailList=new ArrayList<CtxDeviceDetailForAnalytics>();
                   					CtxDeviceDetailForAnalytics ctxDeviceDetail=new CtxDeviceDetailForAnalytics(ctxUsbDeviceFromMonitor.getUsbDeviceName(),ctxUsbDeviceFromMonitor.getDeviceId());
                   					ctxDeviceDetailList.add(ctxDeviceDetail);
                   					CtxUsbContext.sendAnalyticsEventForDevices(ctxDeviceDetailList, "Redirected_Usb_Devices");

                   					// Posting TAP analytics for redirected USB device
                   					UsbTapInfo.getInstance().setProductName(ctxUsbDeviceFromMonitor.getUsbDeviceName());
                   					UsbTapInfo.getInstance().setSplitting(false);
                   					TapAnalytics.sendEventWithObject(TapEventName.FEATURE_DEVICE_USB, UsbTapInfo.getInstance().getTapPayload());
                   					});
                  	}
                } else if (state.equals(USBRedirectState.ERROR)) {
                  onUsbDeviceRedirectionErrorAtClient(deviceID);
                  if (announceResponseHandler != null) {
                    announceResponseHandler.onUsbDeviceConnectionError(deviceID);
                  }
                  showAlertDialogSynchronized(
                          applicationContext.getString(ResourceIds.usbAlertTitle),
                          applicationContext.getString(ResourceIds.usbRedirectionErrorMessage));
                  LogFacade.logError(
                		  "CtxUsb",
                      " Redirection error for Device "
                          + ctxUsbDeviceFromMonitor.getUsbDeviceName());
                } else if (state.equals(USBRedirectState.REJECTED)) {
                  onUsbDeviceRedirectionRejectedAtClient(deviceID);
                  if (announceResponseHandler != null) {
                    announceResponseHandler.onUsbDeviceRejected(deviceID);
                  }
                  showAlertDialogSynchronized(
                          applicationContext.getString(ResourceIds.usbAlertTitle),
                          applicationContext.getString(ResourceIds.usbRedirectionRejectedMessage));
                }
              } else {
                if (state.equals(USBRedirectState.ACCEPTED)) {
                  notifyUsbDeviceGoneToServer(deviceID);
                }
              }
            } else {
              LogFacade.logInfo(
                  "CtxUsb",
                  "Usb device not found in Redirector Repository ? Device Id " + deviceID);
              // With no local record, the server is told the device is gone and the service gets a
              // cancel with an empty port detail, which releases it on both sides.
              notifyUsbDeviceGoneToServer(deviceID);
              onUsbDeviceRedirectionCancelled(deviceID,"");
            }
          }
        });
  }

  /**
   * Checks if automatic USB redirection is enabled.
   *
   * @return Boolean indicating whether auto USB redirection is enabled.
   */
  public boolean isAutoUSBRedirectionEnabled() {
    return isAutoUSBRedirectionEnabled;
  }

  /**
   * Launches the USB management activity and sends the session ID to the target activity.
   *
   * <p>
   * On ARC devices the activity is started from the application context in a new task;
   * otherwise it is started from the given activity.
   * </p>
   *
   * @param activity The current activity from which the USB management activity is launched.
   */
  public void launchUSBActivity(final Activity activity) {
    Intent launchIntent = new Intent(applicationContext, CtxManageUsbDevicesActivity.class);
    launchIntent.putExtra("CTXSESSIONID", ctxSessionInfo.getSessionId());
    // On ARC the application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required
    // to start an activity from it.
    if (PlatformUtils.isArcDevice(activity)) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			applicationContext.startActivity(launchIntent);
		} else {
			activity.startActivity(launchIntent);
		}
  }

  /**
   * Notifies the server that a USB device has been removed.
   * Cleans up the device and associated resources on the client side.
   *
   * @param deviceID The ID of the USB device.
   */
  public void notifyUsbDeviceGoneToServer(int deviceID) {
    LogFacade.logVerbose(
    		"CtxUsb",
        "USB Monitor Client: Notifying server that the USB device with ID "
            + deviceID
            + " has been removed. Cleaning up resources.");
    // Local cleanup is skipped when the device is unknown, but the gone command and URB cleanup
    // still run, so this can be called more than once for the same id.
    if (CtxUsbDevice.getDeviceForID(deviceID) != null) {
      CtxUsbDevice.cleanUpAndRemoveDevice(deviceID);
    }
    // getUsbVirtualDriver is not null-checked here; stopUsbDeviceFromClientAsync checks it first,
    // but other callers do not.
    getCtxSessionInfo().getUsbVirtualDriver().processCmdDeviceGoneC2H(deviceID);
    CtxUsbContext.cleanUpUrbsOnDeviceRemovalForDeviceId(deviceID);
  }

  /**
   * Notifies the monitor service that a USB device redirection operation has been cancelled.
   *
   * @param deviceID The ID of the USB device.
   * @param devicePortDetail The port detail of the USB device.
   */
  public void onUsbDeviceRedirectionCancelled(int deviceID, String devicePortDetail) {
    executeAsync(
        () -> {
          initializeBinderIfNeeded();
          try {
            serviceInterface.onUsbDeviceRedirectionCancelled(deviceID, devicePortDetail);
          } catch (Exception ex) {
            LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :onUsbDeviceRedirectionCancelled() " + ex);
            LogFacade.logError("CtxUsb", "Unable to call Redirection Cancelled Service Method ");
          }
        });
  }

  /**
   * On Chromebooks, retrieves the list of connected USB devices so that
   * the USB permission prompt can be triggered.
   */
  public void promptPermissionDialogForChromeBooks() {
    if (CtxUsbContext.isChromeBook(applicationContext)) {
      // The returned list is ignored; the call is made only to trigger the platform permission
      // prompt on Chromebooks.
      CtxUsbContext.getDeviceList();
    }
  }

  /**
   * Redirects a USB device to the server.
   * Handles descriptor parsing, device announcement,
   * and error handling through UI updates and alerts.
   *
   * @param engineSessionID The session ID for the USB redirection.
   * @param usbDevice The USB device to redirect.
   * @param deviceID The ID of the USB device.
   * @param uiHandler Handler for UI thread operations to update the UI,
   *                  show alerts, and hide spinners (nullable).
   * @param ctxUIActivity The UI activity instance to hide spinner and
   *                      display dialogs (nullable).
   */
  public void redirectUsbDevice(
      String engineSessionID,
      UsbDevice usbDevice,
      int deviceID,
      Handler uiHandler,
      Context ctxUIActivity) {
    CtxManageUsbDevicesActivity mManageUsbForegroundActivity = null;
    if (ctxUIActivity != null) {
      mManageUsbForegroundActivity = (CtxManageUsbDevicesActivity) ctxUIActivity;
    }
    Context applicationContext = CtxUsbContext.getApplicationContext();
    if (getCtxSessionInfo().getUsbVirtualDriver() != null) {
      // Other sessions are told this device is connecting before the open and announce are tried,
      // so the event goes out even if they fail.
      publishRedirectionConnectionEventExceptForSessionToMonitorService(
          getCtxSessionInfo().getSessionId(), deviceID);
      UsbDeviceConnection connection = CtxUsbContext.openDevice(usbDevice);
      // A null connection means the device could not be opened; the service and UI are told, and
      // no descriptors are read.
      if (connection != null) {
        CtxUsbDescriptorParser descriptorParser =
            CtxUsbContext.CtxUsbDeviceParser.parseAndGetDeviceDescriptors(
                usbDevice,
                connection,
                CtxUsbContext.CtxUsbDeviceParser.getCtxUsbDescriptorParserInstance());
        // A null parser means parsing failed; the opened connection is closed here because
        // announceUsbDeviceToServer, which would keep it, is not reached.
        if (descriptorParser != null) {
          announceUsbDeviceToServer(deviceID, usbDevice, connection, descriptorParser);
          LogFacade.logVerbose(
        		  "CtxUsb",
              "Device Id "
                  + deviceID
                  + " and Device "
                  + usbDevice
                  + " announced for engineSessionId "
                  + engineSessionID);
          if (uiHandler != null) {
            CtxManageUsbDevicesActivity finalMManageUsbForegroundActivity =
                mManageUsbForegroundActivity;
            uiHandler.post(
                () -> {
                  // The handler may be given without an activity, in which case the UI update is
                  // skipped.
                  if (finalMManageUsbForegroundActivity == null) {
                    return;
                  }
                  com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice ctxUsbDevice =
                      finalMManageUsbForegroundActivity
                          .getUsbDeviceFromAdapterListByGeneratedDeviceId(deviceID);
                  if (ctxUsbDevice != null) {
                    ctxUsbDevice.setDeviceState(USBRedirectState.ANNOUNCED);
                    finalMManageUsbForegroundActivity.getCtxUsbDeviceAdapter().notifyDataSetChanged();
                  }
                });
          }
          // Other sessions are told of the announcement only after a successful local announce.
          publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(
              getCtxSessionInfo().getSessionId(), deviceID);
        } else {
          if (uiHandler != null && ctxUIActivity != null) {
            CtxManageUsbDevicesActivity finalMManageUsbForegroundActivity =
                (CtxManageUsbDevicesActivity) ctxUIActivity;
            uiHandler.post(
                () -> finalMManageUsbForegroundActivity.removeUIConnectingProgressBarAndResetButtonState());
          }
          publishDescriptorsParsingFailedOnRedirectionToMonitorService(
              getCtxSessionInfo().getSessionId(), deviceID);
          CtxUsbContext.tryCloseConnection(connection);
          showAlertDialogSynchronized(
                  applicationContext.getString(ResourceIds.usbAlertTitle),
                  applicationContext.getString(ResourceIds.usbDescriptorParsingFailedMessage));
        }
      } else {
        if (uiHandler != null && ctxUIActivity != null) {
          CtxManageUsbDevicesActivity finalMManageUsbForegroundActivity =
              (CtxManageUsbDevicesActivity) ctxUIActivity;
          uiHandler.post(
              () -> finalMManageUsbForegroundActivity.removeUIConnectingProgressBarAndResetButtonState());
        }
        publishConnectionOpenFailedOnRedirectionToMonitorService(
            getCtxSessionInfo().getSessionId(), deviceID);
        showAlertDialogSynchronized(
                applicationContext.getString(ResourceIds.usbAlertTitle),
                applicationContext.getString(ResourceIds.usbConnectionOpenFailedMessage));
      }
    } else {
      LogFacade.logError("CtxUsb", "usbVirtualDriver For Session is null Which is not possible ?");
      // This branch runs on the calling thread, not through uiHandler, so the progress bar is
      // reset directly.
      if(mManageUsbForegroundActivity != null) {
        mManageUsbForegroundActivity.removeUIConnectingProgressBarAndResetButtonState();
      }
      publishUSBVirtualDriverNullOnRedirectionToMonitorService(getCtxSessionInfo().getSessionId(), deviceID);
    }
  }

  /**
   * Registers for USB monitoring events from the service and sets
   * the state change listener for the client.
   *
   * @param stateChangeListener The listener to handle device
   *                            state changes and manage UI updates.
   * @param announceResponseHandler The handler for processing USB
   *                                device announce responses.
   */
  public void registerForUsbMonitoringEventsAsync(
      CtxUsbDevicesStateChangeListener stateChangeListener,
      CtxUsbAnnounceResponseHandler announceResponseHandler) {
    executeAsync(
        () -> {
          this.setAnnounceResponseHandler(announceResponseHandler);
          // A new binder is created on each registration and replaces any earlier one; the stub
          // reads the field when an event arrives, so events after unregistration would see null.
          this.monitorStateChangeEventBinder = new CtxClientMonitorStateChangeEventBinder();
          this.monitorStateChangeEventBinder.setStateChangeInterface(
              new ICtxMonitorUsbDeviceStateChangeInterface.Stub() {
                @Override
                public void usbDevicesStateChanged(CtxUsbDeviceEventInfo ctxUsbDeviceEventInfo)
                    throws RemoteException {
                  executeAsync(
                      () -> {
                        synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ) {
                          // The listener is looked up when the event is delivered, not when the
                          // stub is created, so it follows setStateChangeListener changes.
                          monitorStateChangeEventBinder
                              .getStateChangeListener()
                              .onUsbDeviceStateChanged(ctxUsbDeviceEventInfo);
                        }
                      });
                }
              });

          this.monitorStateChangeEventBinder.setStateChangeListener(stateChangeListener);
          // The listener and stub are set up before binding so that the first callback can already
          // be delivered.
          initializeBinderIfNeeded();
          try {
            serviceInterface.registerForUSBMonitoringEvents(
                this.monitorStateChangeEventBinder.getStateChangeInterface(),
                getCtxSessionInfo().getSessionId());
          } catch (Exception ex) {
            LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :registerForUsbMonitoringEventsAsync() " + ex);
            LogFacade.logError("CtxUsb", "Unable to register for UsbMonitoringEvents from Service  ");
          }
        });
      }

  /**
   * Sets the application context
   *
   * @param applicationContext The {@link Context} object that represents the application context.
   */
  public void setAppContext(Context applicationContext) {
    this.applicationContext = applicationContext;
  }

  /**
   * Sets the auto USB redirection flag.
   * @param        autoUSBRedirectionEnabled the auto USB redirection value.
   */
  public void setAutoUSBRedirection(boolean autoUSBRedirectionEnabled) {
      this.isAutoUSBRedirectionEnabled = autoUSBRedirectionEnabled;
  }

  /**
   * Sets the executor service for automatic USB operations.
   * 
   * @param autoUsbExecutor the {@link ExecutorService} to handle
   *                        automatic USB redirection tasks.
   */
  public void setAutoUsbExecutor(ExecutorService autoUsbExecutor) {
    this.autoUsbExecutor = autoUsbExecutor;
  }

  /**
   * Sets the current session information.
   * @param ctxSessionInfo A {@link CtxUsbSessionInfo} object
   *                       containing the session details.
   */
  public void setCtxSessionInfo(CtxUsbSessionInfo ctxSessionInfo) {
    this.ctxSessionInfo = ctxSessionInfo;
  }

  /**
   * Sets the current activity instance for USB management.
   *
   * @param activityInstance The current {@link AppCompatActivity}
   *                         instance reference.
   */
  public void setCurrentUsbActivityInstance(AppCompatActivity activityInstance) {
    this.ctxUsbActivityInstance = activityInstance;
  }

  /**
   * Sets whether the client is currently bound to the service.
   * @param isBoundToService A boolean indicating the binding state.
   */
  public void setIsBoundToService(AtomicBoolean isBoundToService) {
    // The atomic object itself is replaced; onServiceConnected and onServiceDisconnected set
    // whichever instance is current when they run.
    this.isBoundToService = isBoundToService;
  }

  /**
   * Sets the {@link ICtxMonitorServiceInterface} for service communication.
   * @param serviceInterface The monitor service interface.
   */
  public void setServiceInterface(ICtxMonitorServiceInterface serviceInterface) {
    this.serviceInterface = serviceInterface;
  }

  /**
   * Sets the executor service for handling asynchronous USB tasks.
   * 
   * @param usbExecutor the {@link ExecutorService} to be used for
   *                    executing asynchronous USB tasks.
   */
  public void setUsbExecutor(ExecutorService usbExecutor) {
    this.usbExecutor = usbExecutor;
  }

  /**
   * Displays a synchronized alert dialog with the specified title and message.
   * This method ensures that the dialog is displayed in a thread-safe manner
   * by using an ExecutorService to manage the task asynchronously. It waits for 
   * the dialog to be acknowledged by the user using a synchronization object.
   *
   * <p>Implementation details:</p>
   * <ul>
   *   <li>Executes the dialog display on a separate thread using {@code autoUsbExecutor}.</li>
   *   <li>Invokes the static method {@code CitrixUsbUIFacade.showAlertDialogSynchronized}
   *       to display the dialog.</li>
   *   <li>After showing the dialog, the method waits on {@code DIALOG_SYNC_OBJECT}
   *       to ensure that the user has acknowledged the dialog before proceeding.</li>
   * </ul>
   *
   * <p>Edge case handling:</p>
   * <ul>
   *   <li>If the thread is interrupted while waiting for the dialog to be
   *       acknowledged, the exception is logged.</li>
   * </ul>
   *
   * @param title   The title of the alert dialog.
   * @param message The message to be displayed in the alert dialog.
   */
  public void showAlertDialogSynchronized(final String title, final String message) {
    // Dialogs run on the single auto-USB thread, and each task blocks on DIALOG_SYNC_OBJECT until
    // it is notified, so only one dialog is shown at a time and later dialogs and auto-redirects
    // queue behind it.
    autoUsbExecutor.execute(
        () -> {
          CtxUsbContext.CitrixUsbUIFacade.showAlertDialogSynchronized(
              title, message, ctxSessionInfo.getSessionId());

          synchronized (DIALOG_SYNC_OBJECT) {
            try {
              // The wait has no timeout; a dialog that is never acknowledged blocks the auto-USB
              // executor for good.
              DIALOG_SYNC_OBJECT.wait();
            }catch (InterruptedException ex){
              LogFacade.logError("CtxUsb", "Exception in showAlertDialogSynchronized " +  ex);
            }
          }
        });
  }

  /**
   * Stops the USB device on the client side and notifies the server of the stop operation.
   *
   * <p>
   * It performs the following actions:
   * </p>
   * <ul>
   * <li>Synchronizes with a lock object to ensure thread-safety during USB operations.</li>
   * <li>Checks if the USB virtual driver is available before proceeding with the device stop process.</li>
   * <li>Calls {@code notifyUsbDeviceGoneToServer()} to inform the server about the device being stopped at the client side.</li>
   * <li>Interacts with the service interface to publish the device stop event in the monitor service.</li>
   * </ul>
   *
   * @param deviceID The ID of the USB device to be stopped.
   */
  public void stopUsbDeviceFromClientAsync(int deviceID) {
    executeAsync(
        () -> {
          synchronized (MONITOR_CLIENT_STATE_UPDATE_OBJ) {
            LogFacade.logInfo("CtxUsb", "stopUsbDeviceFromClientAsync  " + deviceID);
            if (getCtxSessionInfo().getUsbVirtualDriver() != null) {
              notifyUsbDeviceGoneToServer(deviceID); // Notifying server at client end
              try {
                // This call skips initializeBinderIfNeeded as well, so it relies on an earlier
                // bind; a null interface ends up in the catch block.
                serviceInterface.publishDeviceStoppedAtClientToMonitorService(
                    deviceID, getCtxSessionInfo().getSessionId());
              } catch (Exception ex) {
                LogFacade.logError(
                    "CtxUsb",
                    "Exception in calling Service Method in stopUsbDeviceFromClientAsync " + ex);
              }
            } else {
              LogFacade.logError(
                  "CtxUsb",
                  " USB virtual Driver Reference is NULL in stopUsbDeviceFromClientAsync client side safe Removal ");
            }
          }
        });
      }

  /**
   * Unregisters the current client from USB monitoring events.
   * Also clears the state change and announce response handlers.
   */
  public void unRegisterUsbMonitoringEventsAsync() {
    executeAsync(
        () -> {
          // The announce handler is cleared before the service call, so no announce response after
          // this point reaches it.
          setAnnounceResponseHandler(null);
          initializeBinderIfNeeded();
          try {
            serviceInterface.unRegisterForUSBMonitoringEvents(getCtxSessionInfo().getSessionId());
          } catch (Exception ex) {
            LogFacade.logError("CtxUsb", "CtxUsbMonitorClient :unRegisterUsbMonitoringEventsAsync() " + ex);
            LogFacade.logError("CtxUsb", "Unable to unregister for UsbMonitoringEvents from Service  ");
          }
          // The binder is used without a null check, so unregistering before any registration, or
          // twice, throws inside the task.
          this.monitorStateChangeEventBinder.setStateChangeListener(null);
          this.monitorStateChangeEventBinder.setStateChangeInterface(null);
          this.monitorStateChangeEventBinder = null;
        });
  }
}
