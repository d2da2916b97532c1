/*
 * Carries out USB commands from the server for a redirected device on the local Android USB host
 * connection. Most methods first look up the attached device by id and, if it is gone, tell the
 * server through the monitor client and stop. They then claim the needed interface and call
 * CtxUsbContext helpers on the connection's file descriptor. Control, configuration, interface and
 * cancel commands send the server a status through the session's USB virtual driver, 0 for success
 * and -1 for failure. Bulk and interrupt transfers are only queued here, and the reset and
 * halt-clearing methods only log their results.
 */
package com.pelvaro.client.module.vd.usb.usbvdimpl;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbConfigDescriptor;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbInterfaceDescriptor;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.impl.CtxUsbTransferTypes;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbReq;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUsbUrbRepoItem;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.util.Locale;

public class UsbVdCommandImpl
{
    private static final String TAG="UsbVdCommandImpl";
    // means 200ms
    private static final int USB_CONTROL_TRANSFER_TIMEOUT_MS=200;

    /**
     * Runs a synchronous control transfer through the Android API with the 200 ms timeout and
     * returns the same array it was given, filled in place on an IN transfer. When buffer is null
     * a new 256-byte array is used instead. If the call throws, the exception is logged and the
     * buffer is still returned.
     */
    public static byte[] controlTransfer(UsbDeviceConnection deviceConnection,int requestType,int request,
            int value,int index,int length,byte[] buffer)
    {
        if(buffer==null)
        {
            buffer=new byte[256];
        }

        try
        {
            deviceConnection.controlTransfer(requestType,request,value,index,buffer,length,
                    USB_CONTROL_TRANSFER_TIMEOUT_MS);
        }
        catch(Exception e)
        {
            LogFacade.logException(TAG,"Cannot communicate with USB device",e);
        }
        return buffer;
    }

    /**
     * Finds the endpoint whose address equals the low byte of pipe and force-claims each interface
     * that holds it. Force-claiming detaches a kernel driver if needed. The transfer then goes to
     * CtxUsbContext.queueTransfer as BULK; this method itself sends no status to the server.
     */
    public static void performBulkTransfer(int deviceId,int urbId,int pipe,int flags,int length,
            byte[] bufferData,CtxUsbMonitorClient clientMonitor)
    {
        // Resolve the end point and take the interface
        LogFacade.debug("CtxUsb","performBulkTransfer called");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        UsbEndpoint usbEndpoint=null;
        for(int i=0;i<deviceAttached.getUsbDevice().getInterfaceCount();i++)
        {
            UsbInterface usbInterface=deviceAttached.getUsbDevice().getInterface(i);
            for(int j=0;j<usbInterface.getEndpointCount();j++)
            {
                // Example: pipe 0x181 masks to 0x81 and matches an endpoint with address 0x81. If
                // several endpoints match, the last one found is kept; if none match, usbEndpoint
                // is passed on as null.
                if(usbInterface.getEndpoint(j).getAddress()==(pipe&0xFF))
                {
                    deviceAttached.getConnection().claimInterface(usbInterface,true);
                    usbEndpoint=usbInterface.getEndpoint(j);
                }
            }
        }
        LogFacade.debug("CtxUsb",
                "Bulk Transfer End point resolved is  and requested end point from Server is " + pipe);
        CtxUsbContext.queueTransfer(CtxUsbTransferTypes.BULK,clientMonitor,deviceId,urbId,pipe,flags,length,
                bufferData,usbEndpoint,deviceAttached.getConnection());
    }

    /**
     * Clears a stalled endpoint. The endpoint is cut to its low byte, and the descriptor of the
     * interface that owns it is looked up so that interface can be claimed first. The halt is then
     * cleared on the file descriptor. Neither result code goes to the server; failures are only
     * logged.
     */
    public static void performClearHaltAndResetEndPoint(int deviceId,int endpoint,CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.info("CtxUsb","performClearHaltAndResetEndPoint: CALLED");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        CtxUsbDescriptorParser ctxUsbDescriptor=deviceAttached.getDescriptors();
        endpoint&=0xFF;
        CtxUsbInterfaceDescriptor ctxUsbInterfaceDescriptor=ctxUsbDescriptor.getInterfaceDescriptor(endpoint);
        LogFacade.info("CtxUsb",
                "performClearHaltAndResetEndPoint: Claiming Interface: " + ctxUsbInterfaceDescriptor.getInterfaceNumber());
        int rc=CtxUsbContext.claimInterface(deviceAttached.getConnection().getFileDescriptor(),
                ctxUsbInterfaceDescriptor.getInterfaceNumber());
        LogFacade.info("CtxUsb",
                "performClearHaltAndResetEndPoint: Interface Claimed: " + ctxUsbInterfaceDescriptor.getInterfaceNumber() + " RC is: "
                        + rc);
        // Clear the halt condition on the endpoint
        rc=CtxUsbContext.clearHalt(deviceAttached.getConnection().getFileDescriptor(),endpoint);
        LogFacade.info("CtxUsb","performClearHaltAndResetEndPoint: RC is: " + rc);
        if(rc<0) LogFacade.error("CtxUsb","res is less than zero performClearHaltAndResetEndPoint ");
    }

    /**
     * Issues the control transfer through the native helper on the file descriptor rather than the
     * Android API, and reports the outcome for urbId. If the device is gone, a -1 status for the
     * URB is sent before the device-gone notice, so the pending URB still gets an answer.
     */
    public static void performControlTransfer(int deviceId,int urbId,int pipe,int flags,int bmRequestType,
            int bRequestCode,int value,int index,int length,byte[] data,CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.debug("CtxUsb","Control Transfer requested");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,-1);
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        // The low five bits of bmRequestType are the USB recipient field. A value of 1 means an
        // interface whose number is in index, and 2 means an endpoint whose address is the low
        // byte of pipe. Other recipients, such as 0 for the device, claim nothing. Example: 0x81 &
        // 0x1F is 1, so interface number index is claimed.
        int res=bmRequestType&0x1F;
        if(res==1)
        {
            // Need to claim interface
            CtxUsbContext.claimInterface(deviceAttached.getConnection().getFileDescriptor(),index);
        }
        else if(res==2)
        {
            CtxUsbDescriptorParser ctxUsbDescriptor=deviceAttached.getDescriptors();
            // claim the interface that owns the endpoint
            pipe=pipe&0xFF;
            CtxUsbInterfaceDescriptor ctxUsbInterfaceDescriptor=ctxUsbDescriptor.getInterfaceDescriptor(pipe);
            CtxUsbContext.claimInterface(deviceAttached.getConnection().getFileDescriptor(),
                    ctxUsbInterfaceDescriptor.getInterfaceNumber());
        }
        // Any negative status is reported as failure; zero or more counts as success.
        int status=CtxUsbContext.controlTransfer(deviceAttached.getConnection().getFileDescriptor(),bmRequestType,
                bRequestCode,value,index,length,data);
        LogFacade.debug("CtxUsb","Control Transfer Status is " + status);
        if(status<0)
        {
            // Some error
            clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,-1);
        }
        else
        {
            // Success
            if((flags&1)!=0)
            {
                /* Request for response data */
                clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(deviceId,urbId,0,
                        data.length,data);
            }
            else
            {
                /* No Request for response data */
                clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,0);
            }
        }
    }

    /**
     * Resets the whole device through its file descriptor; a negative result is only logged and no
     * status is sent to the server.
     */
    public static void performDeviceReset(int deviceId,CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.info("CtxUsb","performDeviceReset: CALLED");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            LogFacade.info("CtxUsb","Device not found sending device gone to server ");
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        int rc=CtxUsbContext.resetDevice(deviceAttached.getConnection().getFileDescriptor());
        if(rc<0)
        {
            LogFacade.info("CtxUsb"," Error during Device Reset for performDeviceReset for device Id " + deviceId);
        }
    }

    /**
     * Same steps as performClearHaltAndResetEndPoint, except that resetEndpoint is called once the
     * owning interface is claimed; results are only logged.
     */
    public static void performEndpointReset(int deviceId,int endpoint,CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.info("CtxUsb","performEndpointReset: called");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        CtxUsbDescriptorParser ctxUsbDescriptor=deviceAttached.getDescriptors();
        endpoint&=0xFF;
        CtxUsbInterfaceDescriptor ctxUsbInterfaceDescriptor=ctxUsbDescriptor.getInterfaceDescriptor(endpoint);
        LogFacade.info("CtxUsb",
                "performEndpointReset: Claiming Interface: " + ctxUsbInterfaceDescriptor.getInterfaceNumber());
        int rc=CtxUsbContext.claimInterface(deviceAttached.getConnection().getFileDescriptor(),
                ctxUsbInterfaceDescriptor.getInterfaceNumber());
        LogFacade.info("CtxUsb",
                "performEndpointReset: Interface Claimed: " + ctxUsbInterfaceDescriptor.getInterfaceNumber() + " RC is: " + rc);
        rc=CtxUsbContext.resetEndpoint(deviceAttached.getConnection().getFileDescriptor(),endpoint);
        LogFacade.info("CtxUsb","performEndpointReset: RC is: " + rc);
        if(rc<0) LogFacade.error("CtxUsb","res is less than zero performEndpointReset ");
    }

    /**
     * Before the configuration changes, every interface of every configuration descriptor the
     * device lists, not just the active one, is released and detached from its kernel driver. This
     * way no interface is held during the change. The result codes of these steps are logged but
     * never stop the process.
     */
    public static void performSelectConfiguration(int deviceId,int urbId,int configSetting,CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.debug("CtxUsb",
                "performSelectConfiguration called: Initiating USB configuration selection process.");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            LogFacade.error("CtxUsb",
                    "performSelectConfiguration failed: USB device not found. Notifying server about device removal.");
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        for(int i=0;i<deviceAttached.getDescriptors().getDeviceDescriptor().getConfigDescriptors().size();i++)
        {
            CtxUsbConfigDescriptor ctxUsbConfigDescriptor=deviceAttached.getDescriptors().getDeviceDescriptor()
                    .getConfigDescriptors().get(i);

            // loop through all interfaces, release them & disconnect from kernel
            for(int j=0;j<ctxUsbConfigDescriptor.getInterfaceDescriptors().size();j++)
            {
                CtxUsbInterfaceDescriptor intf=ctxUsbConfigDescriptor.getInterfaceDescriptors().get(j);
                int releaseInterfaceRC=CtxUsbContext.releaseInterface(deviceAttached.getConnection().getFileDescriptor(),
                        intf.getInterfaceNumber());
                LogFacade.debug("CtxUsb",
                        String.format(Locale.US,"performSelectConfiguration: Released interface with result code: %d",
                                releaseInterfaceRC));
                int rc=CtxUsbContext.disconnectFromKernel(deviceAttached.getConnection().getFileDescriptor(),
                        intf.getInterfaceNumber());
                LogFacade.debug("CtxUsb","performSelectConfiguration: disconnectFromKernelInterfaceRC is: " + rc);
            }
        }
        int rc=CtxUsbContext.setConfiguration(deviceAttached.getConnection().getFileDescriptor(),configSetting);
        LogFacade.debug("CtxUsb",
                String.format(Locale.US,"performSelectConfiguration: Configuration result code: %d",rc));

        // Only a result of exactly 0 counts as success; negative and positive codes both send -1.
        // Example: rc 0 sends 0, while rc -16 or rc 1 send -1.
        if(rc<0)
        {
            clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,-1);
        }
        else if(rc==0)
        {
            // Success
            clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,0);
        }
        else
        {
            // Some int error
            clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,-1);
        }
    }

    /**
     * The result of claimInterface is not checked; status 0 is sent only when setAltInterface
     * returns 0, otherwise -1.
     */
    public static void performSelectInterface(int deviceId,int urbId,int interfaceNumber,int altsetting,
            CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.debug("CtxUsb","performSelectInterface: Initiating interface selection process.");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            LogFacade.info("CtxUsb",
                    "performSelectInterface failed: USB device is null. Notifying server about device removal.");
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        CtxUsbContext.claimInterface(deviceAttached.getConnection().getFileDescriptor(),interfaceNumber);
        int rc=CtxUsbContext.setAltInterface(deviceAttached.getConnection().getFileDescriptor(),interfaceNumber,altsetting);
        if(rc==0)
            clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,0);
        else
            clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,-1);
    }

    /**
     * Cancels one in-flight URB for the device, found through the device's entry in the URB
     * request repository. If the request is missing or already completed, nothing is sent to the
     * server. If the device has no repository entry at all, the server is told the device is gone.
     */
    public static void performUrbCancel(int deviceId,int urbId,CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.info("CtxUsb","performUrbCancel  called");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            LogFacade.info("CtxUsb","Device not found sending device gone to server ");
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        CtxUsbUrbRepoItem usbUrbQueue=CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
        if(usbUrbQueue!=null)
        {
            CtxUrbReq urbReq=usbUrbQueue.getUrbReqByUrbId(urbId);
            // Checking transferCompleted first keeps this method from discarding or answering a
            // transfer that has already finished.
            if(urbReq!=null&&!urbReq.getTransferCompleted().get())
            {
                LogFacade.info("CtxUsb","Cancelling URB " + urbId);
                urbReq.getIsUrbTransferReqCancelled().set(true);
                // Cancel all the URBs for the deviceId and urbId while holding the lock on ctxUrbItems
                synchronized(urbReq.getCtxUrbItems())
                {
                    urbReq.getCtxUrbItems().forEach((urb)->{
                        CtxUsbContext.discardUrb(deviceAttached.getConnection().getFileDescriptor(),urb.urbPointerAddress);
                        urb.transferSuccess.set(true);
                    });
                }
                // The request is marked completed before status 0 is sent, so a later cancel for
                // the same urbId finds it completed and sends nothing.
                urbReq.getTransferCompleted().set(true);
                clientMonitor.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbId,0);
                LogFacade.info("CtxUsb","performUrbCancel Sent cancel response to Server");
            }
        }
        else
        {
            LogFacade.info("CtxUsb","Device not found sending device gone to server ");
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
        }
    }

    /**
     * Interrupt counterpart of performBulkTransfer. It uses the same endpoint lookup by the low
     * byte of pipe and the same forced interface claim, then queues the transfer as INTERRUPT
     * without sending any status here.
     */
    public static void queueInterruptTransfer(int deviceId,int urbId,int pipe,int flags,int length,byte[] bufferData,
            CtxUsbMonitorClient clientMonitor)
    {
        LogFacade.info("CtxUsb","queueInterruptTransfer called");
        // Resolve the end point and take the interface
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            clientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            return;
        }
        UsbEndpoint usbEndpoint=null;
        for(int i=0;i<deviceAttached.getUsbDevice().getInterfaceCount();i++)
        {
            UsbInterface usbInterface=deviceAttached.getUsbDevice().getInterface(i);
            for(int j=0;j<usbInterface.getEndpointCount();j++)
            {
                if(usbInterface.getEndpoint(j).getAddress()==(pipe&0xFF))
                {
                    deviceAttached.getConnection().claimInterface(usbInterface,true);
                    usbEndpoint=usbInterface.getEndpoint(j);
                }
            }
        }
        LogFacade.info("CtxUsb",
                "Interrupt Transfer End point resolved is  and requested end point from Server is " + pipe);
        /*
         * Queue the Interrupt Transfer
         */
        CtxUsbContext.queueTransfer(CtxUsbTransferTypes.INTERRUPT,clientMonitor,deviceId,urbId,pipe,flags,length,
                bufferData,usbEndpoint,deviceAttached.getConnection());
    }

    public static void requestGetString(int deviceId,int descIdx,int langId,int nMaxLen)
    {
        LogFacade.debug(TAG,"requestGetString: CALLED");
        CtxUsbDevice deviceAttached=CtxUsbDevice.getDeviceForID(deviceId);
        if(deviceAttached==null)
        {
            LogFacade.error(TAG,"requestGetString: FAILED");
        }
    }

    public static void requestIsoc(VirtualStream virtualStream,int deviceId,int urbId,int pipe,int flags,int length,
            byte[] bufferData,int offset,int[] isocPacketLength,int startFrame)
    {
        LogFacade.debug(TAG,"requestIsoc: CALLED");
    }
}
