/*
 * Cancels a pending redirection for the USB device whose generated id is the clicked view's tag.
 * The matching entry in the managing activity's list goes back to UNSET with no session, and the
 * monitor client is told of the cancellation. Any entry for that id in the attached-device
 * registry is cleaned up under the monitor's state lock, and the adapter is then refreshed.
 */
package com.pelvaro.client.module.vd.usb.ui.handlers;

import android.view.View;

import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.ui.CtxManageUsbDevicesActivity;

public class CtxConnectionCancelHandler implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
        // The tag must be an Integer and the view's context must be CtxManageUsbDevicesActivity,
        // or these casts throw ClassCastException.
        Integer deviceIdGenerated=(Integer)v.getTag();
        CtxManageUsbDevicesActivity context=(CtxManageUsbDevicesActivity)v.getContext();
        CtxUsbDevice usbDevice=context.getUsbDeviceFromAdapterListByGeneratedDeviceId(deviceIdGenerated);
        if(usbDevice!=null)
        {
            //Set the device State to unset instead of redirect requested
            usbDevice.setDeviceState(USBRedirectState.UNSET);
            usbDevice.setRedirectedSessionId(null);
            context.getClientMonitor().onUsbDeviceRedirectionCancelled(usbDevice.getDeviceId(),usbDevice.getDevicePortDetail());
        }
        // This is a different CtxUsbDevice class from the list entry above; cleanup holds
        // MONITOR_CLIENT_STATE_UPDATE_OBJ so it cannot interleave with other code synchronized on
        // that object.
        if(com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice.getDeviceForID((Integer) deviceIdGenerated)!=null)
        {
            synchronized(context.getClientMonitor().MONITOR_CLIENT_STATE_UPDATE_OBJ)
            {
                com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice.cleanUpAndRemoveDevice((Integer) deviceIdGenerated);
            }
        }
        if(context.getCurrentSnackBar()!=null&&context.getCurrentSnackBar().isShown())
        {
            context.getCurrentSnackBar().dismiss();
        }
        // Posting queues the adapter reset and refresh on the handler's thread, to run after this
        // click handler has returned.
        context.getHandler().post(()->{
            context.getCtxUsbDeviceAdapter().setRedirectionRequested(false);
            context.getCtxUsbDeviceAdapter().notifyDataSetChanged();
        });
    }
}
