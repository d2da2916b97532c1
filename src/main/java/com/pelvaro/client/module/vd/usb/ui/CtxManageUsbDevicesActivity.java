/*
 * Lists the USB devices attached for one remote session and lets the user redirect them or stop
 * them, reacting to events from that session's USB monitor client. onCreate reads the session id
 * from the launching intent and fetches that session's monitor client. It then builds the list
 * around an empty adapter, fills it on the client's background executor, and registers this
 * activity for permission, announce-response and device-state callbacks. Callbacks post their UI
 * work through handler, which is bound to the main looper. The adapter's redirectionRequested flag
 * disables every switch while a redirect is pending, and a pending redirect found at launch is
 * restored as a progress snackbar with a cancel button.
 */
package com.pelvaro.client.module.vd.usb.ui;

import analytics.ConfigUtils;
import resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleIds;
import app.resources.ViewIds;

import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdeviceannounce.CtxUsbAnnounceResponseHandler;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission.CtxPermissionResponse;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate.CtxUsbDevicesStateChangeListener;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEvent;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;
import com.pelvaro.client.module.vd.usb.ui.handlers.CtxConnectionCancelHandler;
import com.pelvaro.client.module.vd.usb.utils.CtxUsbDeviceUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class CtxManageUsbDevicesActivity extends AppCompatActivity
    implements CtxPermissionResponse, CtxUsbAnnounceResponseHandler, CtxUsbDevicesStateChangeListener {

  private RecyclerView usbDevicesRecycler;
  private Toolbar usbToolbar;
  private CtxUsbDeviceAdapter ctxUsbDeviceAdapter;
  private Snackbar currentSnackBar;
  /**
   * Read from the "CTXSESSIONID" intent extra in referenceViews; it keys the monitor client
   * lookup, is handed to the adapter, and is stamped on each device whose redirect starts here.
   */
  private String currentSessionId;
  private volatile boolean isActivityInFocus = false;
  private CtxUsbMonitorClient clientMonitor;
  /**
   * Created on the main looper in onCreate; every adapter refresh and snackbar change in this
   * class is posted through it, and setHandler can replace it.
   */
  private Handler handler;


  /**
   * The narrow theme is chosen when the device-class check fails and the screen is under 600dp
   * wide; for example, a 400dp-wide phone gets it and a 720dp tablet does not.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    if (!CtxUsbContext.isChromeBook(
        this) && CtxUsbContext.CitrixUsbUIFacade.getScreenWidthInDp(this) < 600) {
      // A theme only takes effect if set before super.onCreate and before setContentView inflates
      // the views.
      setTheme(StyleIds.narrowScreenTheme);
    }
    super.onCreate(savedInstanceState);
    handler = new Handler(getMainLooper());
    // Must run first: it sets the content view and reads currentSessionId, which the client lookup
    // below depends on.
    referenceViews();
    setupToolbar();
    clientMonitor = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(currentSessionId);
    // Needs clientMonitor, because it loads the device list through that client's executor.
    setupUsbRecycler();
    // Registered only after the adapter exists, since every callback touches ctxUsbDeviceAdapter.
    clientMonitor.registerForUsbMonitoringEventsAsync(this, this);
    clientMonitor.executeAsync(() -> CtxUsbContext.sendAnalyticsEventForUsbRedirection("Usage_of_Usb_Redirection_Feature",ConfigUtils.getAnalyticsIdentity(this)));
    isActivityInFocus = true;
    clientMonitor.setCurrentUsbActivityInstance(this);

  }


  /**
   * Unregisters from monitoring events first so the client stops calling back into an activity
   * that is going away.
   */
  @Override protected void onDestroy() {
    clientMonitor.unRegisterUsbMonitoringEventsAsync();
    isActivityInFocus = false;
    super.onDestroy();
    clientMonitor.clearCurrentUsbActivityInstance();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // The toolbar's up arrow closes this screen.
    if (itemId == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onResume() {
    super.onResume();
    isActivityInFocus = true;
  }

  @Override protected void onStop() {
    super.onStop();
    isActivityInFocus = false;
  }

  /**
   * A redirect was accepted: clears the pending flag so switches can be enabled again, and
   * replaces the progress snackbar with a confirmation message, all on the main thread.
   */
  @Override public void onUsbDeviceAccepted(int deviceId) {
    handler.post(() -> {
      dismissSnackBar();
      ctxUsbDeviceAdapter.setRedirectionRequested(false);
      CtxUsbContext.CitrixUsbUIFacade.showSnackBar((CoordinatorLayout) findViewById(ViewIds.snackbarContainer),
          getString(ResourceIds.deviceRedirectedMessage), Snackbar.LENGTH_LONG);
    });
  }

  /**
   * Same cleanup as a rejection, without any message to the user.
   */
  @Override public void onUsbDeviceConnectionError(int deviceId) {

    handler.post(() -> {
      dismissSnackBar();
      ctxUsbDeviceAdapter.setRedirectionRequested(false);
    });
  }

  private void dismissSnackBar() {
    if (currentSnackBar != null && currentSnackBar.isShown()) {
      currentSnackBar.dismiss();
    }
  }

  /**
   * Shows the denial message directly rather than posting it through handler.
   */
  @Override public void onUsbDevicePermissionDenied(UsbDevice usbDevice) {
    CtxUsbContext.CitrixUsbUIFacade.showSnackBar((CoordinatorLayout) findViewById(ViewIds.snackbarContainer),
        getString(ResourceIds.permissionDeniedMessage), Snackbar.LENGTH_LONG);
  }

  /**
   * Resumes the same redirect path a switch flip takes when permission is already held.
   */
  @Override public void onUsbDevicePermissionGranted(UsbDevice usbDevice) {
    updateAndRedirectUI(usbDevice);
  }

  @Override public void onUsbDeviceRejected(int deviceId) {
    handler.post(() -> {
      dismissSnackBar();
      ctxUsbDeviceAdapter.setRedirectionRequested(false);
    });
  }

  /**
   * A detach clears the pending-redirect UI if the device was CONNECTING or ANNOUNCED, and an
   * attach reports the new device to analytics on the client's executor. For every event type the
   * list is then reloaded from the client.
   */
  @Override public void onUsbDeviceStateChanged(CtxUsbDeviceEventInfo deviceEventInfo) {
    handler.post(() -> {
      if (deviceEventInfo.getCtxUsbDeviceEvent().equals(CtxUsbDeviceEvent.USB_DETACHED)) {
        // Looks the device up in the adapter's current rows, so it sees the state from before the
        // reload below.
        CtxUsbDevice currentDevice =
            getUsbDeviceFromAdapterListByGeneratedDeviceId(deviceEventInfo.getDeviceId());
        if (currentDevice != null) {
          if (currentDevice.getDeviceState().equals(USBRedirectState.CONNECTING)
              || currentDevice.getDeviceState().equals(USBRedirectState.ANNOUNCED)) {
            removeUIConnectingProgressBarAndResetButtonState();
          } else if (currentDevice.getDeviceState().equals(USBRedirectState.ACCEPTED)) {

          }
        }
      } else if (deviceEventInfo.getCtxUsbDeviceEvent().equals(CtxUsbDeviceEvent.USB_ATTACHED)) {
        // Fetching the device and sending analytics run on the client's executor, keeping them off
        // the main thread.
        clientMonitor.executeAsync(() -> {
          CtxUsbDevice attachedDevice = clientMonitor.getUSBDeviceFromMonitorServiceRepo(deviceEventInfo.getDeviceId());
          if(attachedDevice!=null){
            List<CtxDeviceDetailForAnalytics> deviceDetailForAnalytics = new ArrayList<>();
            deviceDetailForAnalytics.add(new CtxDeviceDetailForAnalytics(attachedDevice.getUsbDeviceName(),attachedDevice.getDeviceId()));
            if (deviceDetailForAnalytics.size() > 0) {
              CtxUsbContext.sendAnalyticsEventForDevices(deviceDetailForAnalytics,
                  "Attached_Usb_Devices");
            }
          }
        });
      }
    });
    // Also posted through handler, so it runs after the event handling above, which therefore
    // still sees the old rows.
    refreshUsbAdapter();
  }

  /**
   * Replaces the adapter's rows with the client's current attached devices and rebinds the list on
   * the main thread.
   */
  private void refreshUsbAdapter() {
    handler.post(() -> {
      ctxUsbDeviceAdapter.items.clear();
      ctxUsbDeviceAdapter.items.addAll(clientMonitor.getAttachedDevices());
      ctxUsbDeviceAdapter.notifyDataSetChanged();
    });
  }

  /**
   * Dismisses any progress snackbar and clears the pending flag, then rebinds every row so the
   * switches' enabled state is recomputed.
   */
  public void removeUIConnectingProgressBarAndResetButtonState() {
    handler.post(() -> {
      if (currentSnackBar != null && currentSnackBar.isShown()) {
        currentSnackBar.dismiss();
      }
      ctxUsbDeviceAdapter.setRedirectionRequested(false);
      ctxUsbDeviceAdapter.notifyDataSetChanged();
    });
  }


  /**
   * currentSessionId is null when the launching intent has no "CTXSESSIONID" extra.
   */
  private void referenceViews() {
    setContentView(LayoutIds.activityManageUsbDevices);
    currentSessionId = getIntent().getStringExtra("CTXSESSIONID");
    usbDevicesRecycler = findViewById(ViewIds.usbDevicesRecycler);
    usbToolbar = findViewById(ViewIds.usbToolbar);
  }

  private void setupToolbar() {
    setSupportActionBar(usbToolbar);
    // Background colour and title are applied only when the toolbar was accepted as the action
    // bar.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources()
          .getColor(ColorIds.toolbarBackground, null)));
      getSupportActionBar().setTitle(ResourceIds.manageUsbDevicesTitle);
    }
  }

  /**
   * The adapter starts empty so the screen appears at once. The background step removes audio
   * devices and reports the remaining ones to analytics when there are any. It then appends them
   * to the rows, restores the first pending redirect and posts a rebind.
   */
  private void setupUsbRecycler() {
    List<CtxUsbDevice> usbList = new ArrayList<>();
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    usbDevicesRecycler.setLayoutManager(layoutManager);
    DividerItemDecoration itemDecoration =
        new DividerItemDecoration(usbDevicesRecycler.getContext(), DividerItemDecoration.VERTICAL);
    itemDecoration.setDrawable(getResources().getDrawable(DrawableIds.deviceListDivider, null));
    usbDevicesRecycler.addItemDecoration(itemDecoration);
    ctxUsbDeviceAdapter = new CtxUsbDeviceAdapter(this, currentSessionId, usbList);
    usbDevicesRecycler.setAdapter(ctxUsbDeviceAdapter);
    clientMonitor.executeAsync(() -> {
      List<CtxUsbDevice> attachedDevices = clientMonitor.getAttachedDevices();
      CtxUsbDeviceUtils.INSTANCE.removeAudioDevices(attachedDevices);
      List<CtxDeviceDetailForAnalytics>  deviceDetailForAnalytics = CtxUsbDeviceUtils.INSTANCE.buildAnalyticsDetails(attachedDevices);
      if(!deviceDetailForAnalytics.isEmpty()) {
        clientMonitor.executeAsync(() -> {
          CtxUsbContext.sendAnalyticsEventForDevices(deviceDetailForAnalytics,
              "Attached_Usb_Devices");
        });
      }
      ctxUsbDeviceAdapter.items.addAll(attachedDevices);
      // Only the first device in CONNECTING or ANNOUNCED gets a progress snackbar, since one
      // currentSnackBar is tracked; for example, with rows [ACCEPTED, CONNECTING, ANNOUNCED] only
      // the second is restored.
      for (CtxUsbDevice attachedDevice : attachedDevices) {
        if (attachedDevice.getDeviceState().equals(USBRedirectState.CONNECTING)
            || attachedDevice.getDeviceState().equals(USBRedirectState.ANNOUNCED)) {
          updateUI(attachedDevice.getDevicePortDetail(),attachedDevice.getDeviceState());
          break;
        }
      }
      handler.post(() -> {
        ctxUsbDeviceAdapter.notifyDataSetChanged();
      });
    });

  }

  /**
   * Finds the row by port detail, sets it to the given state under this session, and raises the
   * pending flag so every switch disables. It then shows an indefinite snackbar whose cancel
   * button carries the device id. If no row matches, it clears the pending UI and reloads the list
   * instead.
   */
  private void updateUI(String devicePortDetail, USBRedirectState usbRedirectState) {
    CtxUsbDevice currentDevice = getUsbDeviceFromAdapterList(devicePortDetail);
    if(currentDevice != null) {
      currentDevice.setDeviceState(usbRedirectState);
      currentDevice.setRedirectedSessionId(currentSessionId);
      ctxUsbDeviceAdapter.setRedirectionRequested(true);
      handler.post(() -> {
        ctxUsbDeviceAdapter.notifyDataSetChanged();
      });
      // The progress view is inflated and its cancel button wired on the calling thread, while
      // showing the snackbar is posted to the main thread.
      View progressView = LayoutInflater.from(this).inflate(LayoutIds.snackbarCustomLayout, null);
      handler.post(() -> {
        currentSnackBar =
            CtxUsbContext.CitrixUsbUIFacade.showSnackBarWithCustomLayout((CoordinatorLayout) findViewById(
                ViewIds.snackbarContainer), Snackbar.LENGTH_INDEFINITE, progressView);
      });
      ((Button) progressView.findViewById(ViewIds.cancelButton)).setTag(currentDevice.getDeviceId());
      progressView.findViewById(ViewIds.cancelButton).setOnClickListener(new CtxConnectionCancelHandler());
    }else {
      removeUIConnectingProgressBarAndResetButtonState();
      refreshUsbAdapter();
    }
  }

  /**
   * Linear scan over the rows that skips any item that is not a device; returns null when no row
   * carries the id.
   */
  public CtxUsbDevice getUsbDeviceFromAdapterListByGeneratedDeviceId(final int generatedDeviceId) {

    for (Object listItem : ctxUsbDeviceAdapter.items) {
      if (listItem instanceof CtxUsbDevice) {
        CtxUsbDevice usbDevice = (CtxUsbDevice) listItem;
        if (usbDevice.getDeviceId() == generatedDeviceId) {
          return usbDevice;
        }
      }
    }
    return null;
  }

  /**
   * Matches the port detail case-insensitively; callers pass UsbDevice.getDeviceName() as the
   * value, so port detail and system device name must agree.
   */
  private CtxUsbDevice getUsbDeviceFromAdapterList(final String devicePortVal) {

    for (Object listItem : ctxUsbDeviceAdapter.items) {
      if (listItem instanceof CtxUsbDevice) {
        CtxUsbDevice usbDevice = (CtxUsbDevice) listItem;
        if (usbDevice.getDevicePortDetail().equalsIgnoreCase(devicePortVal)) {
          return usbDevice;
        }
      }
    }return null;
  }

  public CtxUsbMonitorClient getClientMonitor() {
    return clientMonitor;
  }

  /**
   * Called when a switch is turned on with permission held, or after permission is granted. It
   * first marks the row CONNECTING and shows progress, then asks the client on its executor to
   * redirect the device. This activity is passed in to receive the accept, reject or error
   * response.
   */
  public void updateAndRedirectUI(UsbDevice usbDevice) {
    updateUI(usbDevice.getDeviceName(),USBRedirectState.CONNECTING);
    // The generated device id comes from the row matched by the system device name, the same key
    // updateUI just used.
    clientMonitor.executeAsync(() -> clientMonitor.redirectUsbDevice(currentSessionId, usbDevice,
        getUsbDeviceFromAdapterList(usbDevice.getDeviceName()).getDeviceId(), handler,
        CtxManageUsbDevicesActivity.this));
  }

  public CtxUsbDeviceAdapter getCtxUsbDeviceAdapter() {
    return ctxUsbDeviceAdapter;
  }

  public Snackbar getCurrentSnackBar(){
    return currentSnackBar;
  }

  public Handler getHandler() {
    return handler;
  }

  /**
   * Replaces the handler that all later UI posts, and redirect requests made after this call, will
   * use.
   */
  public void setHandler(Handler handler) {
    this.handler = handler;
  }

}
