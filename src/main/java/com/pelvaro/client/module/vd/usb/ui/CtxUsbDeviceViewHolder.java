/*
 * Binds one USB device row and turns switch flips into redirect or stop requests. Turning the
 * switch on looks up the system UsbDevice by the row's port detail. With permission it starts the
 * redirect through the activity; without it, it requests permission and flips the switch back off,
 * and the permission-granted callback then resumes the redirect. Turning it off asks the session's
 * monitor client to stop the device by its generated id.
 */
package com.pelvaro.client.module.vd.usb.ui;

import app.resources.ViewIds;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.util.LogFacade;

import java.util.List;

class CtxUsbDeviceViewHolder extends RecyclerView.ViewHolder
    implements CompoundButton.OnCheckedChangeListener {

  SwitchCompat redirectSwitch;
  AppCompatTextView deviceNameView;
  AppCompatTextView deviceStateView;
  View rootView;
  private CtxManageUsbDevicesActivity context;
  private RelativeLayout relativeLayout;
  private List<Object> ctxUsbDevices;
  private String currentSesssionId;


  public CtxUsbDeviceViewHolder(View itemView, Context context, List<Object> ctxUsbDevices,
      String currentSessionId) {
    super(itemView);
    rootView = itemView;
    // The cast requires the adapter to have been created with the manage-devices activity as its
    // context.
    this.context = (CtxManageUsbDevicesActivity) context;
    // The same list as the adapter's items, so an adapter position indexes the matching device
    // here.
    this.ctxUsbDevices = ctxUsbDevices;
    currentSesssionId = currentSessionId;
    relativeLayout = itemView.findViewById(ViewIds.deviceRelativeLayout);
    redirectSwitch = itemView.findViewById(ViewIds.redirectSwitch);
    deviceNameView = itemView.findViewById(ViewIds.deviceNameView);
    deviceStateView = itemView.findViewById(ViewIds.deviceStateView);
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    final int position = getAdapterPosition();
    // NO_POSITION occurs when the holder is detached or the data changed before the next layout;
    // such flips are ignored.
    if (position != RecyclerView.NO_POSITION) {
      // Only device rows register this listener, so the item at this position is expected to be a
      // CtxUsbDevice.
      CtxUsbDevice ctxUsbDevice = (CtxUsbDevice) ctxUsbDevices.get(position);
      if (ctxUsbDevice != null) {
        if (isChecked) {
          UsbDevice usbDevice = CtxUsbContext.getDeviceList().get(ctxUsbDevice.getDevicePortDetail());
          if (usbDevice != null) {
            if (CtxUsbContext.hasPermission(usbDevice)) {
              context.updateAndRedirectUI(usbDevice);
              LogFacade.logInfo("CtxUsb", "Usb Device " + usbDevice.getDeviceName() + " has permissions requesting for redirection");
            } else {
              CtxUsbContext.requestPermission(usbDevice, context);
              LogFacade.logInfo("CtxUsb", "Usb Device " + usbDevice.getDeviceName() + " is requesting for permissions.");
              // Because this listener is still attached, this call re-enters onCheckedChanged with
              // isChecked false, which sends a stop request for the device.
              buttonView.setChecked(false);
            }
          } else {
            LogFacade.logError("CtxUsb", "Unable to Retrive Usb Device maybe removed ?. ");
          }
        } else {
          // Switching off asks the client on its executor to stop redirecting the device,
          // identified by its generated id.
          context.getClientMonitor().stopUsbDeviceFromClientAsync(ctxUsbDevice.getDeviceId());
        }
      }
    }
  }
}
