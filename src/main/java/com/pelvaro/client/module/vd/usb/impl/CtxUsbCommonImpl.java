/*
 * Bridges USB redirection requests to a local device through native URB calls. queueTransfer turns
 * each request into one or two URB items, records it in the device's request repository and
 * submits it: every OUT item at once, but only the first IN item. A reaper thread started by
 * initializeUsbReaperForTransfers collects completions, submits any further IN item, counts down
 * each request's outstanding items and reports data or a status code through the session's virtual
 * driver. Native URB memory is released per request by purgeAndRemoveUrbFromMainList, or for a
 * whole device by cleanUpUrbsOnDeviceRemovalForDeviceId, which also ends the reaper loop. A
 * device's repository entry must exist before transfers are queued or its reaper is started.
 */
package com.pelvaro.client.module.vd.usb.impl;

import app.analytics.AnalyticsTracker;
import analytics.ConfigUtils;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.system.OsConstants;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbItem;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbReq;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUsbUrbRepoItem;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.util.LogFacade;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base holding the JNI declarations and the Java-side URB bookkeeping shared by the submit path
 * and the reaper thread.
 */
abstract class CtxUsbCommonImpl {

    private final static String TAG = "CtxUsbCommonImpl";
    /**
     * Compared with arr[0] of each reap result. A completion whose arr[0] equals this 0 stops
     * before the outstanding count is decremented, so it never completes or reports a request on
     * its own.
     */
    private int USBDEVFS_URB_TYPE_ISO = 0;


    static
    {
        // The library is loaded only when the context flag allows it. If it is never loaded, any
        // native method below throws UnsatisfiedLinkError when called.
        if (CtxUsbContext.isShouldLoadNativeLib())
            System.loadLibrary("usbredirection-native");
    }
    /**
     * Tears down all URB state for one device: it frees every item's native memory, empties the
     * request list, stops the transfer executor and signals the reaper to stop. An unknown device
     * id does nothing.
     */
    public void cleanUpUrbsOnDeviceRemovalForDeviceId(int mDeviceId){

        CtxUsbUrbRepoItem repoItem= CtxUrbRequestRepo.getUrbRequestRepo().get(mDeviceId);

        if(repoItem!=null) {
            // Locks the request list so that code locking the same list cannot change it while the
            // loop walks it and frees native memory.
            synchronized (repoItem.getUrbReqs())
            {
                for (CtxUrbReq urbReq : repoItem.getUrbReqs()) {

                    for (CtxUrbItem item : urbReq.getCtxUrbItems()) {
                        // Items that were never marked successful are freed with the failure flag
                        // set to true, the same rule purgeAndRemoveUrbFromMainList applies.
                        CtxUsbContext.freeMemoryForURB(item.urbPointerAddress, !item.transferSuccess.get());

                    }
                    urbReq.getCtxUrbItems().clear();
                }
            }
            repoItem.getUrbReqs().clear();
            // shutdownNow drops queued transfer tasks and interrupts running ones. The terminate
            // flag is checked by reapURBFor only between reaps, so the loop exits after its
            // current reap returns.
            repoItem.getTransferQueueExecutor().shutdownNow();
            repoItem.getShouldTerminate().set(true);

            // The entry is removed last, after the reaper has been signalled through the flag it
            // holds.
            CtxUrbRequestRepo.getUrbRequestRepo().remove(mDeviceId);
        }
    }
    /**
     * JNI entry points. The int fd arguments are the connection's file descriptor, and the long
     * pointers are the native URB addresses that the build calls return.
     */
    public native long submitUrb(int fileDescriptor,long ptrToUrb,int [] arr);
    public native void freeMemoryBulk(long[] arrayOfPointerAdresses, boolean[] arrayOfSuccess,final long len);
    public native void freeMemoryForURB( long ptr, boolean isSubmitFalied);
    /**
     * Fills the caller's array with the completion fields that reapURBFor reads at indices 0 to 5
     * and 10 to 13, and returns the transferred bytes used as IN data.
     */
    public native byte[] reapUrb(int fileDescriptor,long []reapData);
    public native byte[] getBufferDataFromUrb(long ptr);
    private native long buildInterruptUrb( int endPointDescNumber , int Flags, byte[] bufferData, int bufferLength,int usedLength, int urbHandleServer,int urbItemId, boolean isInTransfer);
    private native long buildBulkUrb( int endPointDescNumber , int Flags, byte[] bufferData, int bufferLength,int usedLength, int urbHandleServer,int urbItemId, boolean isInTransfer);
    /**
     * Builds and submits in one call. Callers read the URB address from reapData[2] and the submit
     * status from reapData[3]; handleUrbSubmissionResponseFromKernel compares reapData[0] with
     * ENODEV.
     */
    private native void buildAndSubmitURB( int endPointDescNumber , int Flags, byte[] bufferData, int bufferLength,int usedLength, int urbHandleServer,int urbItemId, boolean isInTransfer,int fd, long[] reapData,int ptrValue );
    public native int discardUrb(int fileDescriptor,long ptrToUrb);
    public native void freeUrb(long ptr);
    public native int disconnectFromKernel(int fileDescriptor,int deviceid);
    public native boolean isFileDescriptorChanged(int fd);
    public native int resetEndpoint(int fd,int enpointAddress);
    public native int clearHalt(int fd,int endpointAddress);
    public native int resetDevice(int fd);
    public native int claimInterface(int fd, int interfaceNumber);
    public native int releaseInterface(int fd, int interfaceNumber);
    public native int controlTransfer(int fd, int request_type, int request, int value, int index, int length, byte[] buffer);
    public native int setConfiguration(int fd,int index);
    public native int setAltInterface(int fd,int interfaceNumber,int altsettingNumber);

    /**
     * Sends one analytics event per device. The label is the device name with spaces turned into
     * underscores, then an underscore and the app identifier, so "My Key" with app id "abc"
     * becomes "My_Key_abc".
     */
    public void sendAnalyticsEventForDevices(List<CtxDeviceDetailForAnalytics> ctxDeviceDetailForAnalyticsList, String eventAction)
    {
        String appIdentifier = ConfigUtils.getAppIdentifier(CtxUsbContext.getApplicationContext());
        // Goes through the CtxUsbContext static entry point rather than calling the method below
        // on this instance.
        ctxDeviceDetailForAnalyticsList.forEach(device -> CtxUsbContext.sendAnalyticsEventForUsbRedirection(eventAction, device.getDeviceName().replace(" ", "_") + "_" + appIdentifier));
    }

    /**
     * Posts the event under the fixed category "Usb_Redirection".
     */
    public void sendAnalyticsEventForUsbRedirection(final String eventAction, final String eventLabel)
    {
        AnalyticsTracker.getInstance().trackEvent("Usb_Redirection", eventAction, eventLabel);
    }

    /**
     * Acts only on a negative submit status; zero and positive values leave the request untouched.
     * On failure it reports status 3 to the virtual driver when reapData[0] equals the positive
     * ENODEV, otherwise -1. It then marks the request complete with no outstanding items, so the
     * reaper's final checks send nothing more for it.
     */
    private void handleUrbSubmissionResponseFromKernel(final long submissionStatus, long[] submissionReturnValue, int deviceId, int urbHandle, CtxUrbItem ctxUrbItem, final CtxUrbReq ctxUrbTransferRequest ,CtxUsbMonitorClient ctxUsbMonitorClient)
    {
        if(submissionStatus <= 0 )
        {

            if (submissionStatus < 0)
            {
                if (submissionReturnValue[0] == OsConstants.ENODEV)
                {
                    ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId, urbHandle, 3);
                }
                else
                {
                    ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                }
                // Setting completed and zeroing the outstanding count stops the reaper's success
                // branches from sending a second report for this request.
                ctxUrbTransferRequest.getTransferCompleted().set(true);

                ctxUrbTransferRequest.getOutStandingRequests().set(0);
            }
        }
    }
    /**
     * Maps the transfer type to the native type argument: INTERRUPT becomes 1, BULK becomes 3, and
     * any other type 0, the same value held in USBDEVFS_URB_TYPE_ISO.
     */
    public void buildAndSubmitUrbForTransferType( CtxUsbTransferTypes ctxTransferTypes ,int orginalEndPoint, int orginalFlags,byte[] itemData, int length,int orginalUsedLength, int urbHandle, int urbItemId, boolean isInTransfer,int fd,long[] reapArray)
    {
        this.buildAndSubmitURB( orginalEndPoint ,orginalFlags, itemData, length,orginalUsedLength,urbHandle,urbItemId,isInTransfer,fd,reapArray, ctxTransferTypes.equals(CtxUsbTransferTypes.INTERRUPT)?1:ctxTransferTypes.equals(CtxUsbTransferTypes.BULK)?3:0 );
    }

    /**
     * Builds a URB without submitting it and returns the native pointer for interrupt or bulk
     * transfers; any other type returns -1 and builds nothing.
     */
    public long buildUrbForTransferType( CtxUsbTransferTypes ctxTransferTypes ,int orginalEndPoint, int orginalFlags,byte[] originalData, int length,int orginalUsedLength, int urbHandle, int urbItemId, boolean isInTransfer)
    {
        long returnValue=-1;
        if(ctxTransferTypes.equals(CtxUsbTransferTypes.INTERRUPT))
        {
            return this.buildInterruptUrb( orginalEndPoint ,orginalFlags , originalData, length,orginalUsedLength,urbHandle,urbItemId,isInTransfer);

        }
        else if( ctxTransferTypes.equals(CtxUsbTransferTypes.BULK) )
        {
            return this.buildBulkUrb( orginalEndPoint ,orginalFlags , originalData, length,orginalUsedLength,urbHandle,urbItemId,isInTransfer);


        }
        return returnValue;
    }


    /**
     * Starts the per-device reaper thread. The repository entry and the CtxUsbDevice for deviceId
     * must both exist, or this throws before any thread starts.
     */
    public void initializeUsbReaperForTransfers(int deviceId,CtxUsbMonitorClient ctxUsbMonitorClient)
    {


        CtxUsbUrbRepoItem repoItem=CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
        // The file descriptor is read once here, and the reaper keeps using this value for the
        // whole life of the thread.
        int fd = CtxUsbDevice.getDeviceForID(deviceId).getConnection().getFileDescriptor();
        // The thread is stored on the repository item before start so it can be reached through
        // the item that cleanup also uses.
        Thread t2 = new Thread(()->{

            reapURBFor(deviceId,fd, repoItem,ctxUsbMonitorClient);
        });
        repoItem.setReaperThreadForTransfer(t2);
        repoItem.getReaperThreadForTransfer().setPriority(Thread.MAX_PRIORITY);
        repoItem.getReaperThreadForTransfer().setName("ReaperThreadUSB for Device " + deviceId);
        // An exception that escapes the thread is only logged; nothing restarts the reaper.
        repoItem.getReaperThreadForTransfer().setUncaughtExceptionHandler((thread, ex) -> LogFacade.logError(LOGTAG, " Reaper Thread has an uncaught Exception for Device " + thread.getName() + " and Exception is " + ex));
        repoItem.getReaperThreadForTransfer().start();
    }
    private static final String LOGTAG = "CtxUsb";
    /**
     * Reaper state machine. Each pass reaps one completion, finds its request by handle and its
     * item by item id, then either fails it, finishes it as cancelled, reports an error status,
     * sends IN data, submits the next IN item, or reports OUT success. A finished request is
     * always purged from the repository.
     */
    private void reapURBFor(final int deviceId, final int fd, CtxUsbUrbRepoItem ctxUsbUrbRepoItem, CtxUsbMonitorClient ctxUsbMonitorClient){


        try
        {
            // The loop runs until cleanUpUrbsOnDeviceRemovalForDeviceId sets the terminate flag.
            // Any Throwable ends the thread through the catch below.
            while(true && !ctxUsbUrbRepoItem.getShouldTerminate().get()){
                // Each break leaves only this single-pass block, so control returns to the outer
                // loop, which checks the terminate flag before reaping again.
                do{
                    LogFacade.logVerbose(LOGTAG, "Reaping For Device " + deviceId);
                    // A fresh array each pass keeps fields from the previous completion from
                    // leaking into this one.
                    long[] arr= new long[17];

                    byte bData[] = CtxUsbContext.reapUrb(fd,arr);
                    long returnValue=arr[0];
                    long logEndPoint=arr[1];
                    long ioctlStatus=arr[2];
                    long urbFlags=arr[3];
                    long bufferLength =arr[4];
                    long usedLength=arr[5];
                    long localErrorNo=arr[10];/*Some sort of error occurred before the transaction reached the device*/
                    long urbHandleNumber=arr[11];
                    long urbItemId=arr[12];
                    long reapReturnStatus=arr[13];
                    // Reduces the handle to its sign, -1, 0 or 1. Only zero is treated specially,
                    // as "no URB to process".
                    int urbHandle = (urbHandleNumber < 0 ?-1:(urbHandleNumber == 0 ? 0: 1));

                    if( urbHandle == 0  )
                        break;
                    // Completions whose request or item is no longer registered, for example after
                    // a purge, fall through to the next break and are dropped.
                    CtxUrbReq urbTransferRequest = ctxUsbUrbRepoItem.getUrbReqByUrbId(((int) urbHandleNumber));
                    LogFacade.logVerbose(LOGTAG,String.format(Locale.US,"The Reap return status is %d. URB handle number %d, Endpoint %d, Ioctl status %d, localerror no %d, buf length %d, Used length %d.", reapReturnStatus,urbHandleNumber,logEndPoint,ioctlStatus,localErrorNo,bufferLength,usedLength));
                    CtxUrbItem ctxUrbItem= null;
                    if(urbTransferRequest!=null){
                        ctxUrbItem=  urbTransferRequest.getUrbItemForURB(((int) urbItemId));
                    }

                    if( urbTransferRequest==null || ctxUrbItem==null )
                        break;
                    else if(reapReturnStatus != 0){

                        LogFacade.logInfo(LOGTAG,"Reap URB failed.");
                        /*if it reached here and status is not 0 and is segment one urban to server saying that there has been no success*/
                        if(urbHandle != 0 ){


                            // transferSuccess is set even on failure, so this item is freed with
                            // the failure flag false. Status -1 goes to the driver before the
                            // request is purged.
                            ctxUrbItem.transferSuccess.set(true);
                            urbTransferRequest.getTransferCompleted().set(true);

                            ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),-1);
                            purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);
                        }
                        break;
                    }
                    else{

                        // Marks this item as completed by the kernel, which changes how purge
                        // frees it.
                        ctxUrbItem.transferSuccess.set(true);

                        // For a cancelled request, this path marks it complete and purges it
                        // without sending any status to the driver.
                        if(urbTransferRequest.getIsUrbTransferReqCancelled().get()){

                            if(!urbTransferRequest.getTransferCompleted().get())
                            {
                                LogFacade.logInfo(LOGTAG, "Urb " + urbHandleNumber + " and urbitem  " + urbItemId + " has been cancelled sending cancel to server");
                                urbTransferRequest.getTransferCompleted().set(true);
                            }


                            purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);

                            break ;
                        }
                        // IN data replaces the item's preallocated buffer with the bytes returned
                        // by the reap, which later feed the concatenated response.
                        if(urbTransferRequest.getIsInTransfer().get()){
                            ctxUrbItem.itemData= ByteBuffer.wrap(bData);
                        }

                        if(returnValue==USBDEVFS_URB_TYPE_ISO) /*No need to handle currently*/
                            break ;

                        // Decremented before the status checks. A request queued with one item
                        // reaches 0 here, which the final IN and OUT checks rely on.
                        urbTransferRequest.getOutStandingRequests().decrementAndGet();

                        // A status of -2 is handled like success, as the existing note explains.
                        // Any other nonzero status is mapped below by its value.
                        if(ioctlStatus != 0 && ioctlStatus != -2  ) {
                            /*There is a bad special case where the URB is processed but the device claims there is error while processing the data sometimes. -2 basically says urb was unlinked which is fine*/
                            urbTransferRequest.getTransferCompleted().set(true);
                            // Math.abs accepts EPIPE with either sign. Status 2, which the log
                            // reports as Stalled, is sent.
                            if(Math.abs(ioctlStatus)==OsConstants.EPIPE){
                                ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),2);
                                LogFacade.logInfo(LOGTAG,"Urb Reaped with Status other than 0 or -2 for urbhandle " +urbHandleNumber + " for device "+deviceId+" status sent is Stalled");
                            }
                            else  if (ioctlStatus == -OsConstants.ENODEV){
                                ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),3);
                                LogFacade.logInfo(LOGTAG,"Urb Reaped with Status other than 0 or -2 for urbhandle " +urbHandleNumber+" for device "+deviceId+" status sent is Gone");
                            }

                            else {
                                // Any other error sends -1, which the log reports as Failed.
                                ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),-1);
                                LogFacade.logInfo(LOGTAG,"Urb Reaped with Status other than 0 or -2 for urbhandle " +urbHandleNumber+" for device "+deviceId+" status sent is Failed");
                            }
                            //make sure no out standing requests for this urb
                            purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);

                        }else{
                            // IN success path. A short read ends the transfer, an overrun fails
                            // it, and a full buffer either triggers the next item or falls through
                            // to the outstanding-count check.
                            if(urbTransferRequest.getIsInTransfer().get()){
                                // usedLength below bufferLength marks a short packet and the end
                                // of the data.
                                if( usedLength < bufferLength ){


                                    /*This will be Final Success*/
                                    urbTransferRequest.getTransferCompleted().set(true);
                                    /* make sure there is no out standing request for server urb*/
                                    urbTransferRequest.getOutStandingRequests().set(0);

                                    // Concatenates item data from index 0 up to index urbItemId-1.
                                    // For item id 2 it joins items 0 and 1 and stops, so later
                                    // items are left out.
                                    byte[]  serverDataToSend=new byte[0];
                                    synchronized(urbTransferRequest.getCtxUrbItems())
                                    {
                                        for(int i=0;i<urbTransferRequest.getCtxUrbItems().size();i++){
                                            serverDataToSend=CtxUsbDescriptorParser.combineBytes(serverDataToSend,urbTransferRequest.getCtxUrbItems().get(i).itemData.array());
                                            if(urbItemId-1== i) {
                                                break;
                                            }
                                        }
                                    }

                                    // Status 0 goes out with the joined bytes and their total
                                    // length, and the request is then purged.
                                    ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),0,(int)serverDataToSend.length,serverDataToSend);
                                    LogFacade.logVerbose(LOGTAG,"Success sent to server for urb "+urbTransferRequest.getUrbHandle());
                                    purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);
                                }else if(usedLength > bufferLength ){
                                    /* this is kind of memory corruption sitauation */

                                    /* make sure there is no out standing request for server urb*/
                                    urbTransferRequest.getOutStandingRequests().set(-1);

                                    // Reports -1 for the overrun after setting the outstanding
                                    // count to -1, so the count check below cannot match.
                                    urbTransferRequest.getTransferCompleted().set(true);
                                    ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbTransferRequest.getUrbHandle(),-1);
                                    LogFacade.logInfo(LOGTAG,"Buffer corruption happened sending failure status for "+ urbTransferRequest.getUrbHandle());
                                    purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);
                                }else if(urbItemId + 1 <= urbTransferRequest.getCtxUrbItems().size()){
                                    /*Submit next URB*/
                                    LogFacade.logInfo(LOGTAG,"Submit the next In Transfer request ");
                                    // Only reached when the buffer was exactly filled. Item ids
                                    // start at 1, so id+1 within the list size means an
                                    // unsubmitted item remains. For two items, reaping id 1
                                    // submits id 2.
                                    CtxUrbItem ctxUrbItem1=urbTransferRequest.getUrbItemForURB((int)(urbItemId + 1));
                                    long[] reapData= new long[4];

                                    // Reuses the flags reported by the reap, passes a used length
                                    // of 0 and marks the transfer as IN. The new URB's address and
                                    // status come back in reapData.
                                    CtxUsbContext.buildAndSubmitUrbForTransferType(urbTransferRequest.getTransferType() ,urbTransferRequest.getOrginalEndPoint(), (int)urbFlags, ctxUrbItem1.itemData.array(), (int)ctxUrbItem1.itemData.array().length,0,urbTransferRequest.getUrbHandle(),(int)ctxUrbItem1.urbItemId, true,fd,reapData);
                                    // The address is stored before the status is checked so purge
                                    // can free this URB if the submit failed.
                                    ctxUrbItem1.urbPointerAddress = reapData[2];
                                    long submissionStatus = reapData[3];
                                    // A negative status has already reported an error and zeroed
                                    // the count. The purge that follows frees every item of the
                                    // request.
                                    handleUrbSubmissionResponseFromKernel(submissionStatus, reapData, deviceId, urbTransferRequest.getUrbHandle(), ctxUrbItem1, urbTransferRequest,ctxUsbMonitorClient);
                                    if(submissionStatus < 0){
                                        // clean up the urb
                                        purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);

                                    }

                                }
                                // Finishes an IN request whose items are all reaped. For example,
                                // a one-item 64-byte read that comes back full goes from 1 to 0
                                // outstanding, has no next item, and lands here to send all data.
                                if(urbTransferRequest.getOutStandingRequests().get()==0 && !urbTransferRequest.getTransferCompleted().get())
                                {   /*This is not anticipated right now*/
                                    urbTransferRequest.getTransferCompleted().set(true);

                                    // Unlike the short-read path, this joins the data of every
                                    // item in list order.
                                    byte[]  serverDataToSend=new byte[0];
                                    synchronized(urbTransferRequest.getCtxUrbItems())
                                    {
                                        for(int i=0;i<urbTransferRequest.getCtxUrbItems().size();i++){
                                            serverDataToSend=CtxUsbDescriptorParser.combineBytes(serverDataToSend,urbTransferRequest.getCtxUrbItems().get(i).itemData.array());
                                        }
                                    }

                                    ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),0,(int)serverDataToSend.length,serverDataToSend);
                                    LogFacade.logVerbose(LOGTAG,"Success sent to server for urb "+urbTransferRequest.getUrbHandle());
                                    purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);
                                }
                            }else{
                                /* OutTransfer handling*/
                                if(urbTransferRequest.getOutStandingRequests().get()==0){


                                    // An OUT request reports status 0 only once all items are
                                    // reaped. The completed flag keeps it from reporting twice,
                                    // but the request is purged either way.
                                    if(!urbTransferRequest.getTransferCompleted().get()) {
                                        ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),0);
                                        urbTransferRequest.getTransferCompleted().set(true);
                                        LogFacade.logVerbose(LOGTAG,String.format(Locale.US,"URB with handle %d successfully completed and status sent to the server.",urbTransferRequest.getUrbHandle()));
                                    }
                                    purgeAndRemoveUrbFromMainList(urbTransferRequest,ctxUsbUrbRepoItem);

                                }



                            }
                        }
                    }
                }while( false );
            }
            // Reached only when the terminate flag stops the loop.
            LogFacade.logInfo(LOGTAG, "Exiting the Reaper thread for Device with Device ID " + deviceId +" and normal termination for device ");
        }
        catch (Throwable ex)
        {
            LogFacade.logError(LOGTAG,"Exiting the Reaper thread for Device with Device ID " + deviceId +" with a throwable thrown "+ ex);
            LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(ex));
        }
    }
    /**
     * Reaps and discards completions in a loop for as long as the device stays registered, and
     * logs any Throwable instead of rethrowing it.
     */
    private void tryReapForDevice(final int deviceId, final int fd, CtxUsbUrbRepoItem ctxUsbUrbRepoItem){
        try
        {
            while(CtxUsbDevice.getDeviceForID(deviceId) != null){
                CtxUsbContext.reapUrb(fd, new long[17]);
            }
            LogFacade.logInfo(LOGTAG, "Exiting the Reaper thread for Device with Device ID " + deviceId +" and normal termination for device ");
        }
        catch (Throwable ex)
        {
            LogFacade.logWithCategory(LOGTAG, "USB", String.format("Exception in Reaper Thread for Device %s, exception is: %s", deviceId, LogFacade.describeThrowable(ex)));
        }
    }
    /**
     * Applies the same decision steps as reapURBFor to one completion already reaped into arr and
     * bData. It returns early where the loop would break, and any Throwable is logged with the
     * device id only.
     */
    private void processReapedData(int deviceId,final int fd,CtxUsbUrbRepoItem reapedDeviceUrbRepo,  long[] arr, byte[]bData ,CtxUsbMonitorClient ctxUsbMonitorClient){

        try {
            long returnValue=arr[0];
            long logEndPoint=arr[1];
            long ioctlStatus=arr[2];
            long urbFlags=arr[3];
            long bufferLength =arr[4];
            long usedLength=arr[5];
            long localErrorNo=arr[10];/*Some sort of error occurred before the transaction reached the device*/
            long urbHandleNumber=arr[11];
            long urbItemId=arr[12];
            long reapReturnStatus=arr[13];
            int urbHandle = (urbHandleNumber < 0 ?-1:(urbHandleNumber == 0 ? 0: 1));
            CtxUrbReq urbTransferRequest = reapedDeviceUrbRepo.getUrbReqByUrbId(((int) urbHandleNumber));
            CtxUrbItem ctxUrbItem= null;
            LogFacade.logInfo(LOGTAG, "The Reap return status is " + reapReturnStatus);
            LogFacade.logInfo(LOGTAG,"URB handle number " +urbHandleNumber+" and Endpoint "+logEndPoint+" Ioctl status is "+ioctlStatus+" and localerror no is "+localErrorNo+" and buf length is "+bufferLength+" and Used length is "+usedLength+" and transfer is ");


            if(urbTransferRequest!=null){
                ctxUrbItem=  urbTransferRequest.getUrbItemForURB(((int) urbItemId));
            }

            // Also drops the result when the device is no longer registered, a check the reaper
            // loop does not make.
            if ((CtxUsbDevice.getDeviceForID(deviceId) == null ) || (urbTransferRequest == null || ctxUrbItem == null) )
                return;
            else if (reapReturnStatus != 0)
            {
                LogFacade.logInfo(LOGTAG,"Reap URB failed.");
                /*if it reached here and status is not 0 and is segment one urban to server saying that there has been no success*/
                if (urbHandle != 0)
                {
                    ctxUrbItem.transferSuccess.set(true);
                    urbTransferRequest.getTransferCompleted().set(true);
                    ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(), -1);

                    purgeAndRemoveUrbFromMainList(urbTransferRequest, reapedDeviceUrbRepo);

                }
            }
            else{

                ctxUrbItem.transferSuccess.set(true);

                // Unlike the reaper loop, this cancelled path sends status 0 to the driver the
                // first time before purging.
                if (urbTransferRequest.getIsUrbTransferReqCancelled().get())
                {
                    if (!urbTransferRequest.getTransferCompleted().get())
                    {
                        LogFacade.logInfo(LOGTAG,"Urb " +urbHandleNumber+" and urbitem  "+urbItemId+" has been cancelled sending cancel to server");
                        urbTransferRequest.getTransferCompleted().set(true);
                        ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(), urbTransferRequest.getUrbHandle(), 0);

                    }

                    purgeAndRemoveUrbFromMainList(urbTransferRequest, reapedDeviceUrbRepo);

                    return;
                }
                if (urbTransferRequest.getIsInTransfer().get())
                {
                    ctxUrbItem.itemData = ByteBuffer.wrap(bData);
                }

                // Returns before the outstanding count changes, as in the reaper loop.
                if (returnValue == USBDEVFS_URB_TYPE_ISO) /*No need to handle currently*/
                {
                    return;
                }

                // The rest of this method mirrors the reaper loop step by step. The error mapping,
                // short-read join, overrun, next-item submit and final checks all behave the same.
                urbTransferRequest.getOutStandingRequests().decrementAndGet();

                if (ioctlStatus != 0 && ioctlStatus != -2)
                {
                    /*There is a bad special case where the URB is processed but the device claims there is error while processing the data sometimes. -2 basically says urb was unlinked which is fine*/
                    urbTransferRequest.getTransferCompleted().set(true);
                    if (Math.abs(ioctlStatus) == OsConstants.EPIPE){
                        ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(), urbTransferRequest.getUrbHandle(), 2);

                        LogFacade.logInfo(LOGTAG, "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandleNumber + " for device " + deviceId + " status sent is Stalled");
                    }

                    else if (ioctlStatus == -OsConstants.ENODEV){
                        ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(), urbTransferRequest.getUrbHandle(), 3);
                        LogFacade.logInfo(LOGTAG, "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandleNumber + " for device " + deviceId + " status sent is Gone");

                    }

                    else
                    {   ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(), urbTransferRequest.getUrbHandle(), -1);

                        LogFacade.logInfo(LOGTAG, "Urb Reaped with Status other than 0 or -2 for urbhandle " + urbHandleNumber + " for device " + deviceId + " status sent is Failed");
                    }
                    //make sure no out standing requests for this urb
                    purgeAndRemoveUrbFromMainList(urbTransferRequest, reapedDeviceUrbRepo);

                }
                else
                {
                    if (urbTransferRequest.getIsInTransfer().get())
                    {
                        // A short read finishes the transfer with the items up to this item id
                        // joined.
                        if (usedLength < bufferLength)
                        {
                            /*This will be Final Success*/
                            urbTransferRequest.getTransferCompleted().set(true);
                            /* make sure there is no out standing request for server urb*/
                            urbTransferRequest.getOutStandingRequests().set(0);

                            byte[] serverDataToSend = new byte[0] ;
                            synchronized (urbTransferRequest.getCtxUrbItems())
                            {
                                for (int i = 0; i < urbTransferRequest.getCtxUrbItems().size(); i++)
                                {
                                    serverDataToSend = CtxUsbDescriptorParser.combineBytes(serverDataToSend, urbTransferRequest.getCtxUrbItems().get(i).itemData.array());
                                    // Stops after the item at index urbItemId-1, the item just
                                    // reaped.
                                    if (urbItemId - 1 == i)
                                        break;
                                }
                            }

                            ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),0,(int)serverDataToSend.length,serverDataToSend);
                            LogFacade.logVerbose(LOGTAG,"Success sent to server for urb "+urbTransferRequest.getUrbHandle());

                            purgeAndRemoveUrbFromMainList(urbTransferRequest, reapedDeviceUrbRepo);
                        }
                        else if (usedLength > bufferLength)
                        {
                            /* this is kind of memory corruption sitauation */

                            /* make sure there is no out standing request for server urb*/
                            urbTransferRequest.getOutStandingRequests().set(-1);

                            urbTransferRequest.getTransferCompleted().set(true);
                            ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(deviceId,urbTransferRequest.getUrbHandle(),-1);
                            LogFacade.logInfo(LOGTAG,"Buffer corruption happened sending failure status for "+urbTransferRequest.getUrbHandle());

                            purgeAndRemoveUrbFromMainList(urbTransferRequest, reapedDeviceUrbRepo);
                        }
                        else if (urbItemId + 1 <= urbTransferRequest.getCtxUrbItems().size())
                        {
                            /*Submit next URB*/
                            LogFacade.logInfo(LOGTAG,"Submit the next In Transfer request ");
                            // Submits the next IN item with a used length of 0, and on a negative
                            // status purges the request after the failure has been reported.
                            CtxUrbItem ctxUrbItem1 = urbTransferRequest.getUrbItemForURB((int)(urbItemId + 1));
                            long[] reapData= new long[4];

                            CtxUsbContext.buildAndSubmitUrbForTransferType(urbTransferRequest.getTransferType() ,urbTransferRequest.getOrginalEndPoint(), (int)urbFlags, ctxUrbItem1.itemData.array(), (int)ctxUrbItem1.itemData.array().length,0,urbTransferRequest.getUrbHandle(),(int)ctxUrbItem1.urbItemId, true,fd,reapData);
                            ctxUrbItem1.urbPointerAddress = reapData[2];
                            long submissionStatus = reapData[3];
                            handleUrbSubmissionResponseFromKernel(submissionStatus, reapData, deviceId, urbTransferRequest.getUrbHandle(), ctxUrbItem1, urbTransferRequest, ctxUsbMonitorClient);
                            if (submissionStatus < 0)
                            {
                                /* clean up the urb*/
                                purgeAndRemoveUrbFromMainList(urbTransferRequest,reapedDeviceUrbRepo);

                            }
                        }
                        // Sends all joined item data once the count reaches 0 while the request is
                        // still open.
                        if (urbTransferRequest.getOutStandingRequests().get() == 0 && !urbTransferRequest.getTransferCompleted().get())
                        {
                            /*This is not anticipated right now*/
                            urbTransferRequest.getTransferCompleted().set(true);

                            byte[]  serverDataToSend = new byte[0];
                            synchronized (urbTransferRequest.getCtxUrbItems())
                            {
                                for (int i = 0; i < urbTransferRequest.getCtxUrbItems().size(); i++)
                                {
                                    serverDataToSend = CtxUsbDescriptorParser.combineBytes(serverDataToSend, urbTransferRequest.getCtxUrbItems().get(i).itemData.array());
                                }
                            }

                            ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbResponseC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),0,(int)serverDataToSend.length,serverDataToSend);
                            LogFacade.logVerbose(LOGTAG,"Success sent to server for urb "+urbTransferRequest.getUrbHandle());

                            purgeAndRemoveUrbFromMainList(urbTransferRequest,reapedDeviceUrbRepo);
                        }
                    }
                    else
                    {
                        /* OutTransfer handling*/
                        if (urbTransferRequest.getOutStandingRequests().get() == 0)
                        {
                            if (!urbTransferRequest.getTransferCompleted().get())
                            {

                                // Status 0 for the OUT request is sent once; the request is purged
                                // in either case.
                                ctxUsbMonitorClient.getCtxSessionInfo().getUsbVirtualDriver().processCmdUrbStatusC2H(urbTransferRequest.getDeviceId(),urbTransferRequest.getUrbHandle(),0);

                                urbTransferRequest.getTransferCompleted().set(true);
                                LogFacade.logVerbose(LOGTAG,"Success sent to server for urb "+urbTransferRequest.getUrbHandle());

                            }

                            purgeAndRemoveUrbFromMainList(urbTransferRequest,reapedDeviceUrbRepo);

                        }
                    }
                }
            }}catch (Throwable throwable){

            LogFacade.logError(LOGTAG,"Exception during Reap Processing for device id "+deviceId);
        }
    }
    /**
     * Frees each item's native URB, passing true as the failure flag for items never marked
     * successful. It then empties the item list and removes the request from the device's list, so
     * later lookups by handle no longer find it.
     */
    private void purgeAndRemoveUrbFromMainList(CtxUrbReq ctxUrbReq,CtxUsbUrbRepoItem reapedDeviceUrbRepo){
        // Locks the item list so the joins in the reaper, which lock the same list, never read an
        // item whose memory is being freed.
        synchronized (ctxUrbReq.getCtxUrbItems()){
            for(CtxUrbItem item: ctxUrbReq.getCtxUrbItems() ) {
                CtxUsbContext.freeMemoryForURB(item.urbPointerAddress, !item.transferSuccess.get());
            }
            ctxUrbReq.getCtxUrbItems().clear();
        }
        reapedDeviceUrbRepo.getUrbReqs().remove(ctxUrbReq);
    }


    /**
     * Registers one transfer and submits it. Bit 0 of Flags selects IN. The request gets one item
     * holding bytesToSend, plus a zero-length second item when length is 0. Its outstanding count
     * is set to the item count before any submit, so the reaper's decrements start from the right
     * value.
     */
    public void queueTransfer(CtxUsbTransferTypes typeOfTransfer, CtxUsbMonitorClient ctxUsbMonitorClient, int deviceId, int urbHandle, int endPointAddress, int Flags, int length, byte[] bytesToSend, UsbEndpoint endpoint, UsbDeviceConnection connection) {
        CtxUsbUrbRepoItem repoItem=CtxUrbRequestRepo.getUrbRequestRepo().get(deviceId);
        CtxUrbReq ctxUrbTransferRequest = new CtxUrbReq();
        ctxUrbTransferRequest.setDeviceId(deviceId);
        ctxUrbTransferRequest.setTransferType(typeOfTransfer);
        // The request keeps a copy of the caller's bytes, while an OUT item wraps the caller's own
        // array.
        ctxUrbTransferRequest.setOrginalData(bytesToSend.clone());
        ctxUrbTransferRequest.getIsInTransfer().set((Flags & 1) != 0);

        List<byte[]> byteArrayList=new ArrayList<>();

        // The list always holds exactly this one array, so the loop below creates a single item
        // with id 1.
        byteArrayList.add(bytesToSend);

        int i=0;
        for (byte[] bufferData: byteArrayList) {

            CtxUrbItem ctxUrbItem= new CtxUrbItem();
            i++;
            ctxUrbItem.urbItemId=i;
            // An IN item gets an empty buffer the size of bytesToSend, so the caller's array
            // length sets the read size. An OUT item sends the array's bytes.
            if(ctxUrbTransferRequest.getIsInTransfer().get())
                ctxUrbItem.itemData=ByteBuffer.allocate(bufferData.length);
            else{
                ctxUrbItem.itemData=ByteBuffer.wrap(bufferData);
            }
            ctxUrbTransferRequest.getCtxUrbItems().add(ctxUrbItem);
        }

        // A zero length adds item 2 with no data. For an IN request this makes outstanding 2, and
        // the second URB is submitted by the reaper after item 1 comes back full.
        if(length==0) {
            CtxUrbItem ctxUrbItem = new CtxUrbItem();
            i++;
            ctxUrbItem.urbItemId = i;
            if (ctxUrbTransferRequest.getIsInTransfer().get())
                ctxUrbItem.itemData = ByteBuffer.allocate(0);
            else {
                byte[] zeroArray = new byte[0];
                ctxUrbItem.itemData = ByteBuffer.wrap(zeroArray);
            }
            ctxUrbTransferRequest.getCtxUrbItems().add(ctxUrbItem);
            LogFacade.logInfo("devjni","zero URB data Length");
        }
        ctxUrbTransferRequest.getIsUrbTransferReqCancelled().set(false);
        ctxUrbTransferRequest.setUrbHandle(urbHandle);
        ctxUrbTransferRequest.setOrginalEndPoint(endPointAddress);
        ctxUrbTransferRequest.setOrginalDataLength(length);
        ctxUrbTransferRequest.setOrginalFlags(Flags);
        ctxUrbTransferRequest.setUsbEndpoint(endpoint);

        // The request is added to the repository before any submit so the reaper can find it by
        // handle as soon as a URB completes.
        repoItem.getUrbReqs().add(ctxUrbTransferRequest);


        ctxUrbTransferRequest.getOutStandingRequests().set(ctxUrbTransferRequest.getCtxUrbItems().size());

        // OUT items are submitted back to back with used length equal to their size. The first
        // negative status reports the error, purges the whole request and stops the loop.
        if(!ctxUrbTransferRequest.getIsInTransfer().get()){

            for (CtxUrbItem item: ctxUrbTransferRequest.getCtxUrbItems()) {
                long[] reapData= new long[4];

                CtxUsbContext.buildAndSubmitUrbForTransferType(typeOfTransfer, ctxUrbTransferRequest.getOrginalEndPoint(), Flags, item.itemData.array(), item.itemData.array().length,item.itemData.array().length,ctxUrbTransferRequest.getUrbHandle(),item.urbItemId,false,connection.getFileDescriptor(),reapData);
                item.urbPointerAddress = reapData[2];
                long submissionStatus = reapData[3];
                handleUrbSubmissionResponseFromKernel(submissionStatus, reapData, deviceId, urbHandle, item, ctxUrbTransferRequest,ctxUsbMonitorClient);
                if(submissionStatus < 0)
                {    // clean up the urb
                    purgeAndRemoveUrbFromMainList(ctxUrbTransferRequest, repoItem);
                    break;

                }
            }


        }


        // Only the first IN item is submitted here with used length 0. Any later item is submitted
        // by the reaper when this one completes with a full buffer.
        if(ctxUrbTransferRequest.getIsInTransfer().get()){
            CtxUrbItem ctxUrbItem =ctxUrbTransferRequest.getCtxUrbItems().get(0);
            long []reapData = new long[4];
            // The URB address goes into reapData[2] and the submit status into reapData[3]. A
            // negative status reports the error, and the request is then purged.
            CtxUsbContext.buildAndSubmitUrbForTransferType(ctxUrbTransferRequest.getTransferType(),ctxUrbTransferRequest.getOrginalEndPoint(),Flags,ctxUrbItem.itemData.array(),ctxUrbItem.itemData.array().length,0,ctxUrbTransferRequest.getUrbHandle(),ctxUrbItem.urbItemId,true,connection.getFileDescriptor(),reapData);
            ctxUrbItem.urbPointerAddress = reapData[2];
            long lRet = reapData[3];
            CtxUrbReq ctxUrbReq = ctxUrbTransferRequest;
            handleUrbSubmissionResponseFromKernel(lRet, reapData, deviceId, urbHandle, ctxUrbItem, ctxUrbTransferRequest,ctxUsbMonitorClient);
            if (lRet < 0)
            {
                purgeAndRemoveUrbFromMainList(ctxUrbReq, repoItem);

            }
        }


    }


}
