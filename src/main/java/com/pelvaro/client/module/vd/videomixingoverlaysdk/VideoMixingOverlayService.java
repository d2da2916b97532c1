/*
 * Bound service that hands clients an AIDL interface for creating video overlays, each driven by
 * its own handler thread. createOverlay must be called first: it starts a thread, waits until its
 * handler is ready and stores it under a new integer handle. Most later per-handle calls wrap
 * their arguments in an android.os.Message with a numeric code and payload and route it through
 * processMessage to that thread. The handle-to-thread map and the activity are static, so every
 * instance of the service shares them. The handle counter, callback and factories belong to one
 * instance.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.pelvaro.client.Receiver.util.AppLogger;

import com.pelvaro.client.Receiver.util.AppPreferences2;

import resources.StringResources;

public class VideoMixingOverlayService extends Service {

    private static final String TAG = "VideoMixingOverlayServ";

    /**
     * Written by createOverlay and removeOverlay and read by every per-handle call; onDestroy
     * empties it after tearing each entry down.
     */
    private static Map<Integer, IHandlerThread> mHandlerThreadMap = new HashMap<>();
    /**
     * Passed to each new handler thread; registerCallback also reads its application context, so
     * setActivity must run before a callback is registered.
     */
    private static Activity mActivity;

    /**
     * Replaced on every createOverlay, while threads created earlier keep the factory they were
     * given.
     */
    private IVideoRendererFactory mVideoRendererFactory;
    private IDecoderFactory mDecoderFactory;
    private int mNextHandle;
    private IVideoMixingOverlayCallback mCallback;

    public VideoMixingOverlayService(){
        // Starts at -1 so that the pre-increment in createOverlay hands out 0 first, then 1, 2 and
        // so on.
        mNextHandle = -1;
        // One decoder factory serves every overlay this instance creates.
        mDecoderFactory = new H264DecoderFactory();
    }

    protected final IVideoMixingOverlayService.Stub binder = new IVideoMixingOverlayService.Stub() {

        // Synchronized on the stub so two concurrent creations cannot read the same counter value;
        // the handle argument is ignored.
        @Override
        public synchronized int createOverlay(int handle) throws RemoteException {
            mNextHandle++;
            RTOPLogger.i(TAG, "createOverlay handle = " + mNextHandle);

            int scalingMode = 0;
            // The scaling mode is read from the client only when the peer version is at least 1.1
            // and a callback is registered; for a peer at 1.0 the mode stays 0 and a warning is
            // logged.
            if(AIDLServiceVersionManager.getPeerSupportedVersion() >= 1.1){
                if(mCallback != null) {
                    scalingMode = mCallback.getVideoScalingMode();
                }
            } else {
                RTOPLogger.w(TAG, "video scaling not supported");
            }

            mVideoRendererFactory = new GLVideoRendererFactory(scalingMode);
            VideoMixingHandlerThread thread = new VideoMixingHandlerThread(mNextHandle, mActivity, mVideoRendererFactory, mDecoderFactory);
            thread.start();
            // Blocks until the thread's handler exists, so messages sent right after createOverlay
            // returns can be delivered.
            thread.waitUntilHandlerReady();
            mHandlerThreadMap.put(mNextHandle, thread);
            return mNextHandle;
        }

        @Override
        public void setFormat(int handle, com.pelvaro.client.module.vd.videomixingoverlaysdk.PixelFormat format, int surfaceWidth, int surfaceHeight) throws RemoteException {
            RTOPLogger.i(TAG, "setFormat, handle = " + handle);
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = surfaceWidth;
            msg.arg2 = surfaceHeight;
            msg.obj = format;
            processMessage(handle, msg);
        }

        @Override
        public void setLayout(int handle, Rect clipRect, int numVisibleRects, Rect[] visibleRects) throws RemoteException {
            RTOPLogger.i(TAG, "setLayout, handle = " + handle + ", numClippsRects = " + numVisibleRects + ", visibleRects = " + Arrays.toString(visibleRects));
            LayoutRects rects = new LayoutRects();
            rects.clipRect = clipRect;
            // The first rectangle is always dropped: a 3-element array keeps elements 1 and 2,
            // while null, empty or 1-element input yields an empty array; numVisibleRects is only
            // logged.
            if(visibleRects != null && visibleRects.length >= 2) {
                rects.visibleRects = Arrays.copyOfRange(visibleRects, 1, visibleRects.length);
            } else {
                rects.visibleRects = new Rect[0];
            }

            Message msg = new Message();
            msg.what = 1;
            msg.obj = rects;
            processMessage(handle, msg);
        }

        @Override
        public void startRendering(int handle) throws RemoteException {
            RTOPLogger.i(TAG, "startRendering");
            Message msg = new Message();
            msg.what = 2;
            processMessage(handle, msg);
        }

        @Override
        public void stopRendering(int handle) throws RemoteException {
            RTOPLogger.i(TAG, "stopRendering");
            Message msg = new Message();
            msg.what = 3;
            // Same message code as removeOverlayHelper uses, but with obj false instead of true.
            msg.obj = false;
            processMessage(handle, msg);
        }

        @Override
        public void removeOverlay(int handle) throws RemoteException {
            RTOPLogger.i(TAG, "removeOverlay");
            removeOverlayHelper(handle);
            mHandlerThreadMap.remove(handle);
        }

        @Override
        public boolean isHWDecodingSupported() throws RemoteException {
            boolean supported = DeviceCapabilityManager.supportHWDecoding();
            RTOPLogger.i(TAG, "isHWDecodingSupported = " + supported);
            return supported;
        }

        @Override
        public double getServiceVersion() throws RemoteException {
            return AIDLServiceVersionManager.getSupportedVersion();
        }

        @Override
        public void sendClientVersion(double clientVersion) throws RemoteException {
            AIDLServiceVersionManager.setPeerSupportedVersion(clientVersion);
        }

        @Override
        public void sendBuffer(int handle, ByteArray buffer, int length) throws RemoteException {
            Message msg = new Message();
            msg.what = 5;
            // Only the byte array is forwarded; the length argument is not put in the message.
            msg.obj = buffer.getBytes();
            processMessage(handle, msg);
        }

        @Override
        public void createBuffer(int handle, int size, long id) throws RemoteException {
            Message msg = new Message();
            msg.what = 4;
            msg.arg1 = size;
            msg.obj = id;
            processMessage(handle, msg);
        }

        @Override
        public void renderBuffer(int handle) throws RemoteException {
            Message msg = new Message();
            msg.what = 6;
            processMessage(handle, msg);
        }

        @Override
        public void registerCallback(int handle, IVideoMixingOverlayCallback callback) throws RemoteException {
            // Replaces any earlier callback regardless of handle, and it is the source of the
            // scaling mode read in createOverlay.
            mCallback = callback;
            RTOPLogger.setCallback(callback, mActivity.getApplicationContext());
        }

        @Override
        public int getDecoderState(int handle) throws RemoteException {
            IHandlerThread thread = mHandlerThreadMap.get(handle);
            return thread.getDecoderState();
        }

        @Override
        public double getRenderingFPS(int handle) throws RemoteException {
            IHandlerThread thread = mHandlerThreadMap.get(handle);
            return thread.getRenderingFPS();
        }

    };

    /**
     * Messages for a handle that was never created or was already removed are silently discarded.
     */
    private void processMessage(int handle, Message msg){
        IHandlerThread thread = mHandlerThreadMap.get(handle);
        if(thread != null){
            thread.sendMessage(msg);
        }
    }

    private void removeOverlayHelper(int handle){
        IHandlerThread thread = mHandlerThreadMap.get(handle);
        RTOPLogger.i(TAG, "destroying " + thread.getThreadName());
        Message msg = new Message();
        msg.what = 3;
        // Sent before the quit request so that this final message is queued ahead of it on the
        // thread.
        msg.obj = true;
        processMessage(handle, msg);
        thread.quitThreadSafely();
    }

    public static void setActivity(Activity activity){
        AppLogger.info(TAG, "setActivity, activity = " + activity);
        mActivity = activity;
    }

    protected Map<Integer, IHandlerThread> getHandlerThreadMap(){
        return mHandlerThreadMap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        String letUserStartSessionFragmentName = getString(StringResources.videoOverlayFeatureKey);

        boolean supported = true;
        // The feature preference defaults to true when unset.
        if(!AppPreferences2.getInstance().getBoolean(letUserStartSessionFragmentName, true)){
            RTOPLogger.i(TAG, "onBind - " + letUserStartSessionFragmentName + " disabled");
            supported = false;
        } else {
            RTOPLogger.i(TAG, "onBind - " + letUserStartSessionFragmentName + " enabled");
        }

        //If the service is not supported, then it should not be possible to create the binding.
        return(supported ? binder : null);
    }

    /**
     * Clears any logger callback left from an earlier service instance before new bindings arrive.
     */
    @Override
    public void onCreate() {
        RTOPLogger.resetCallback();
        AppLogger.info(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        RTOPLogger.resetCallback();
        AppLogger.info(TAG, "onDestroy");
        // Walks every handle still in the shared map, tearing down each thread before the map is
        // cleared.
        for(Integer handle : mHandlerThreadMap.keySet()){
            removeOverlayHelper(handle);
        }
        mHandlerThreadMap.clear();
    }

}
