/*
 * Backs the USB device list. Each CtxUsbDevice row shows its name and state, and its switch is on
 * for ACCEPTED, CONNECTING or ANNOUNCED. The switch is enabled only when no redirect is pending
 * and the device is not held by another session. Any other item gets the advanced-preferences
 * layout. The activity edits items directly and calls notifyDataSetChanged, and device view
 * holders share the same list to map a position to its device.
 */
package com.pelvaro.client.module.vd.usb.ui;

import app.resources.LayoutIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;

import java.util.ArrayList;
import java.util.List;

public class CtxUsbDeviceAdapter extends RecyclerView.Adapter {

  private Context context;
  private String currentSessionId;
  private static final int USB_DEVICE_ITEM_TYPE = 1;
  private static final int ADVANCED_PREF_TYPE = 2;
  /**
   * Package-private and raw so the activity can clear and refill it; each device view holder holds
   * this same list reference.
   */
  List  items = new ArrayList<>();
  /**
   * Volatile because the activity can set it from the client's executor thread while binding reads
   * it on the main thread.
   */
  private volatile boolean redirectionRequested = false;

  public CtxUsbDeviceAdapter(Context context, String currentSessionId,List<CtxUsbDevice> ctxUsbDevices) {
    this.context = context;
    this.currentSessionId = currentSessionId;
    items.addAll(ctxUsbDevices);
  }

  @Override public int getItemCount() {
    return items.size();
  }

  /**
   * For example, items [deviceA, deviceB, somethingElse] give types 1, 1 and 2.
   */
  @Override public int getItemViewType(int adapterPosition) {
    return items.get(adapterPosition) instanceof CtxUsbDevice ? USB_DEVICE_ITEM_TYPE : ADVANCED_PREF_TYPE;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    Object item = items.get(position);
    if (item instanceof CtxUsbDevice) {
      CtxUsbDevice usbDevice = (CtxUsbDevice)item;
      ((CtxUsbDeviceViewHolder) holder).deviceNameView.setText(usbDevice.getUsbDeviceName());
      ((CtxUsbDeviceViewHolder) holder).deviceStateView.setText(usbDevice.getDeviceState().getMeaning());
      ((CtxUsbDeviceViewHolder) holder).redirectSwitch.setOnCheckedChangeListener(null);
      // The row is enabled only if the device was redirected by this session, compared
      // case-insensitively.
      if(usbDevice.getRedirectedSessionId() != null) {
        ((CtxUsbDeviceViewHolder) holder).rootView.setEnabled(
            usbDevice.getRedirectedSessionId().equalsIgnoreCase(this.currentSessionId));
      }
      ((CtxUsbDeviceViewHolder) holder).redirectSwitch.setChecked(
          usbDevice.getDeviceState().equals(USBRedirectState.ACCEPTED) || usbDevice.getDeviceState()
              .equals(USBRedirectState.CONNECTING) || usbDevice.getDeviceState().equals(USBRedirectState.ANNOUNCED));
      // While a redirect is pending every switch is disabled; otherwise a switch is enabled for a
      // device held by no session or by this one. A device held by session "B" stays disabled when
      // viewing "A".
      if(redirectionRequested) {
        ((CtxUsbDeviceViewHolder) holder).redirectSwitch.setEnabled(
            false);
      }else {
        ((CtxUsbDeviceViewHolder) holder).redirectSwitch.setEnabled(
            usbDevice.getRedirectedSessionId() != null ? usbDevice.getRedirectedSessionId()
                .equalsIgnoreCase(this.currentSessionId) : true);
      }
      ((CtxUsbDeviceViewHolder) holder).redirectSwitch.setOnCheckedChangeListener(
          ((CtxUsbDeviceViewHolder) holder));
    }
  }



  /**
   * Device holders receive the adapter's context, which must be a CtxManageUsbDevicesActivity
   * because the holder casts it.
   */
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
     return (viewType == USB_DEVICE_ITEM_TYPE) ? new CtxUsbDeviceViewHolder(
      LayoutInflater.from(parent.getContext()).inflate(LayoutIds.usbDeviceItemLayout,parent,false), context,items,currentSessionId):
         new CtxUsbAdvancedPrefViewHolder(LayoutInflater.from(
             parent.getContext()).inflate(LayoutIds.advancedPrefLayout,parent,false), context);
  }

  public void setRedirectionRequested(boolean redirectionRequested) {
    this.redirectionRequested = redirectionRequested;
  }
}
