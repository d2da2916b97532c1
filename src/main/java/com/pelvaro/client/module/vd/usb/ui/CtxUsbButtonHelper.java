/*
 * Wires the USB toolbar button for a session: it makes the button visible, tags it with the
 * session id, and sets its click and long-press listeners. shouldEnableUsbButton reports whether
 * that session has a monitor client. A click reads the session id back from the tag, calls
 * activityHost.release(), and has that session's client launch the USB screen from the host
 * activity.
 */
package com.pelvaro.client.module.vd.usb.ui;

import app.resources.ResourceIds;
import app.resources.ViewIds;

import android.view.View;
import android.widget.ImageButton;

import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.hdx.client.util.ActivityHost;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.hdx.client.util.Transformer2;

public class CtxUsbButtonHelper {

  public static void initializeUsbButton(View rootView, String sessionId,
      Transformer2 wadInflater, View usbBarView, ActivityHost activityHost) {
    ImageButton usbButtton = rootView.findViewById(ViewIds.usbButton);
    usbButtton.setVisibility(View.VISIBLE);
    usbButtton.setTag(null);
    usbButtton.setTag(sessionId);
    usbButtton.setOnClickListener(null);
    usbButtton.setOnClickListener((View buttenClickView) -> {
      activityHost.release();
      CtxUsbMonitorClient usbClient = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(
          buttenClickView.getTag().toString());
      usbClient.launchUSBActivity(activityHost.getActivity());
    });

    usbButtton.setOnLongClickListener(null);
    // The long-press listener is whatever wadInflater produces for the USB hint string id; the
    // cast requires it to return a View.OnLongClickListener.
    usbButtton.setOnLongClickListener(
        (View.OnLongClickListener) wadInflater.apply(new IntValue.ConstantIntValue(ResourceIds.usbButtonHint)));
    if (usbBarView != null) {
      usbBarView.invalidate();
    }
    rootView.invalidate();
  }


  public static boolean shouldEnableUsbButton(String sessionId) {
    return (CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(sessionId) != null);
  }

}
