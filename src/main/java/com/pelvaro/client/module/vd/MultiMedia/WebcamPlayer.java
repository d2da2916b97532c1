/*
 * Captures webcam video from either an internal Camera2 device or an external USB camera, converts
 * each frame to I420, rotates and scales it to the configured size, encodes it with an OpenH264
 * encoder and sends the encoded buffers through MultiMediaVirtualDriver. initialize must run
 * first: it gets the system services, starts the camera handler thread and, when the
 * external-webcam flag is on, sets up the USB monitor and UVC handler. play sets isRecording,
 * opens a camera and starts the sender thread. The internal path goes openCamera, then onOpened,
 * then startPreview(camera); the USB path goes onConnect, then handleExternalCameraConnect, then
 * startPreview(null). Both feed an ImageReader whose listener, handleImage, encodes frames into
 * the sender thread's queue. isRecording gates both the frame callback and the sender loop, and
 * usbCameraLock guards the UVC handler across USB callbacks, closeCamera and release.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import app.receiver.ReceiverConfigHolder;

import app.resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import app.analytics2.CasEventUtil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;
import com.pelvaro.hdx.client.util.CameraUtil;
import com.pelvaro.sdk.webcam.YuvUtils;
import com.pelvaro.sdk.webcam.entities.YuvFrame;
import com.pelvaro.util.LogFacade;
import com.google.gson.Gson;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.uvccamera.R;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import audio.FeatureFlags;

public class WebcamPlayer extends Player {
    /**
     * Width, height, frame rate and bitrate are read once from the receiver settings when the
     * class loads. Both the ImageReader size and the encoder output size use them.
     */
    public static final int WEBCAM_DEFAULT_WIDTH = ReceiverConfigHolder.getSettings().getWebcamWidthValue();
    public static final int WEBCAM_DEFAULT_HEIGHT = ReceiverConfigHolder.getSettings().getWebcamHeightValue();
    public static final int FRAMERATE = ReceiverConfigHolder.getSettings().getWebcamFrameRateValue();
    public static final int BITRATE = ReceiverConfigHolder.getSettings().getWebcamBitRateValue();
    /**
     * When false, the constructor creates no OpenH264 wrapper and startPreview passes a null
     * converter to the frame listener.
     */
    public static boolean shouldLoadNative = true;

    private static final String TAG = "MMA: WebcamPlayer";
    private Context mAndroidContext = null;
    /**
     * Holds a Camera2 id for internal cameras, or "2" once a USB camera has been connected. It is
     * saved to preferences under CAMERA_ID_STRING by startPreview.
     */
    private String mCameraId = COMPRESSED_FRONT_CAMERA_ID;
    private CameraViewInterface mUVCCameraView;
    private DisplayManager displayManager;
    private UVCCameraHandler uvcCameraHandler;
    /**
     * Read by handleImage and by the sender thread's loop. Clearing it stops frame encoding and
     * ends the sender thread.
     */
    private boolean isRecording = false;
    /**
     * Running byte counts, used only in the log message written by release.
     */
    private int totalBytes = 0;
    private int totalUncompressBytes = 0;
    /**
     * Native encoder handle returned by createEncoder in startPreview and passed to every encode
     * call.
     */
    private long pEncoder;
    /**
     * Set by play. release sends a usage event only when this is nonzero.
     */
    private long beginTime;
    private EncodedH264DataProcessor h264Processor;
    private Openh264UtilsWrapper openh264UtilsWrapper;

    public USBMonitor mExternalCameraMonitor;
    /**
     * Serializes access to uvcCameraHandler between the USB connect callback, closeCamera and
     * release.
     */
    private final Object usbCameraLock = new Object();

    /**
     * Preview size for the UVC view and handler. It is separate from the encoded output size.
     */
    private final static int PREVIEW_WIDTH = 640;
    private final static int PREVIEW_HEIGHT = 480;
    private final static int PREVIEW_MODE = 0;

    Gson gson = new Gson();
    SharedPreferences sharedPreferences;

    /**
     * Boxed flag set in initialize. play and startPreview unbox it, so initialize must have run
     * before either is called.
     */
    private Boolean isExternalWebcamfeatureEnabled;

    /**
     * Single-image reader whose surface is the capture target. startPreview replaces it on each
     * call, and the previous one is closed in onOpened or handleExternalCameraConnect.
     */
    public ImageReader mImageReader;

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder mCaptureRequest;
    /**
     * Thread and handler created by initLooper. Camera2 device callbacks, session callbacks and
     * internal-camera frame callbacks run on this thread.
     */
    private HandlerThread mThreadHandler;
    private Handler mHandler;
    /**
     * Raw list of USB device filters loaded from the device_filter XML in initialize. It stays
     * null when the external-webcam flag is off.
     */
    List deviceFilters;

    /**
     * On disconnect or error, the device is closed and cameraDevice is cleared, so closeCamera and
     * the USB detach check see no open internal camera.
     */
    CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // The reader from an earlier preview is released before startPreview builds a new one
            // for this device.
            if (mImageReader != null) {
                if (mImageReader.getSurface() != null) mImageReader.getSurface().release();
                mImageReader.close();
                LogFacade.logInfo(TAG, "mImageReader.close() called");
            }
            cameraDevice = camera;
            startPreview(camera);
        }
    };

    /**
     * Once the session built by startPreview is configured, it starts the repeating preview
     * request so frames flow into mImageReader on mHandler.
     */
    private CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            LogFacade.logError(TAG, "onConfigureFailed and close capture session" + session.toString());
            session.close();
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                session.setRepeatingRequest(mCaptureRequest.build(), null, mHandler);
            } catch (CameraAccessException e) {
                LogFacade.logThrowable(TAG, e.getMessage(), e);
            } catch (Exception e) {
                LogFacade.logThrowable(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * Attach and detach both push the refreshed USB camera list to the UI. Connect hands the
     * device to handleExternalCameraConnect.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            LogFacade.logInfo(TAG, String.format(Locale.US, "USB device %s attached", device.getDeviceName()));
            CameraUtil.postCameraListToUi(true, MultiMediaVirtualDriver.getInstance().getActivityContext(), mExternalCameraMonitor.getDeviceList(deviceFilters));
        }

        @Override
        public void onDettach(final UsbDevice device) {
            LogFacade.logInfo(TAG, " USBMonitor onDettach");
            CameraUtil.postCameraListToUi(true, MultiMediaVirtualDriver.getInstance().getActivityContext(), mExternalCameraMonitor.getDeviceList(deviceFilters));
            // A new UVC handler is created only when no filtered USB camera is left and no
            // internal Camera2 device is open.
            if (mExternalCameraMonitor.getDeviceList(deviceFilters).size() == 0 && cameraDevice == null) {
                uvcCameraHandler = UVCCameraHandler.createHandler((ReceiverViewActivity) MultiMediaVirtualDriver.getInstance().getActivityContext(), mUVCCameraView, 2, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0);
                LogFacade.logInfo(TAG, " UVCCameraHandler.createHandler called");
            }

        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            LogFacade.logInfo(TAG, String.format(Locale.US, "USB device %s connected", device.getDeviceName()));
            handleExternalCameraConnect(ctrlBlock, device);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            LogFacade.logInfo(TAG, String.format(Locale.US, "USB device %s disconnected", device.getDeviceName()));
        }

        @Override
        public void onCancel(final UsbDevice device) {
            LogFacade.logInfo(TAG, " USBMonitor onCancel");
        }
    };

    /**
     * The OpenH264 wrapper exists only when native loading is enabled. startPreview uses it to
     * create the encoder.
     */
    public WebcamPlayer(long majorId, long minorId) {
        super(majorId, minorId);
        if (shouldLoadNative) {
            openh264UtilsWrapper = new Openh264UtilsWrapper();
        }
    }

    @Override
    public void setClippingRegion(List<ProtocolTypes.RECT> clips) {
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return WEBCAM_DEFAULT_HEIGHT;
    }

    @Override
    public int getVideoWidth() {
        return WEBCAM_DEFAULT_WIDTH;
    }

    @Override
    public void setVideoWindowPos(long x, long y, long w, long h) {
    }


    @Override
    public View getView() {
        return null;
    }

    @Override
    public void seekTo(long positionInMs, long durationId) {
        throw new UnsupportedOperationException("webcam player doesn't support seekTo");
    }

    public long getCharacteristics() {
        return 1L;
    }

    @Override
    protected void setPlayerVolume() {
        super.setPlayerVolume();
    }

    @Override
    public void initializeView(Context context) {
        mAndroidContext = context;
    }

    /**
     * Context, services, feature flag and the handler thread are set up here. Without the flag,
     * the UI gets a null USB device list.
     */
    @Override
    public void initialize(Context context) throws DriverException {
        mAndroidContext = context;

        cameraManager = (CameraManager) mAndroidContext.getSystemService(Context.CAMERA_SERVICE);
        displayManager = (DisplayManager) mAndroidContext.getSystemService(Context.DISPLAY_SERVICE);
        // Looks up the external-webcam feature flag by its resource key, with
        // CameraUtil.TRUE_VALUE as the default.
        isExternalWebcamfeatureEnabled = FeatureFlags.getInstance().isEnabled(mAndroidContext.getString(ResourceIds.externalWebcamFeatureKey), CameraUtil.TRUE_VALUE);

        // Init thread
        initLooper();

        LogFacade.logInfo(TAG, String.format(Locale.US,
                "Initializing WebcamPlayer with video dimensions: width=%d, height=%d, framerate=%d fps, bitrate=%d kbps, display rotation=%d degrees.",
                WEBCAM_DEFAULT_WIDTH, WEBCAM_DEFAULT_HEIGHT, FRAMERATE, BITRATE,
                displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation()));

        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(mAndroidContext);
        List<UsbDevice> usbDevices = null;
        if(isExternalWebcamfeatureEnabled) {
            initExternalCameraViewAndMonitor();
            // The last camera id saved by startPreview is restored, defaulting to the front camera
            // id "1".
            mCameraId = sharedPreferences.getString(CAMERA_ID_STRING, COMPRESSED_FRONT_CAMERA_ID);
            deviceFilters = DeviceFilter.getDeviceFilters(mAndroidContext, R.xml.device_filter);
            usbDevices = mExternalCameraMonitor.getDeviceList(deviceFilters);
        }

        CameraUtil.postCameraListToUi(true, MultiMediaVirtualDriver.getInstance().getActivityContext(), usbDevices);
    }

    /**
     * Queries the monitor with only the first filter and returns its first device, or null when
     * none match. This requires deviceFilters to be loaded and non-empty.
     */
    private UsbDevice getFirstAvailableUsbDevice() {
        UsbDevice usbDevice = null;
        List<UsbDevice> list = mExternalCameraMonitor.getDeviceList((DeviceFilter) deviceFilters.get(0));
        if(list.size() > 0) {
            usbDevice = list.get(0);
        }
        return usbDevice;
    }

    /**
     * Creates the UVC texture view at a 640/480 = 1.333 aspect ratio, registers the USB monitor
     * with the shared listener and builds the UVC handler on the activity from
     * MultiMediaVirtualDriver.
     */
    private void initExternalCameraViewAndMonitor() {
        mUVCCameraView = new UVCCameraTextureView(MultiMediaVirtualDriver.getInstance().getActivityContext());
        mUVCCameraView.setAspectRatio(PREVIEW_WIDTH / (float) PREVIEW_HEIGHT);
        mExternalCameraMonitor = new USBMonitor(MultiMediaVirtualDriver.getInstance().getActivityContext(), mOnDeviceConnectListener);
        mExternalCameraMonitor.register();
        uvcCameraHandler = UVCCameraHandler.createHandler((ReceiverViewActivity) MultiMediaVirtualDriver.getInstance().getActivityContext(), mUVCCameraView, 2, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
    }

    /**
     * The looper of this "CAMERA2" thread backs mHandler, so camera work stays off the caller's
     * thread.
     */
    private void initLooper() {

        mThreadHandler = new HandlerThread("CAMERA2");
        mThreadHandler.start();
        mHandler = new Handler(mThreadHandler.getLooper());
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    /**
     * Opens the Camera2 device by mCameraId. The result arrives asynchronously in
     * cameraStateCallback.
     */
    void openCamera() {
        try {
            LogFacade.logInfo(TAG, String.format("Open camera operation. mAndroidContext: %s", mAndroidContext));
            // Because && binds tighter than ||, this reads as (context set and system permission
            // denied) or the user has not granted camera access in the driver. With a null context
            // only the user check applies, and nothing opens further down.
            if (mAndroidContext != null && mAndroidContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || !MultiMediaVirtualDriver.getInstance().isCameraPermissionGrantedByUser()) {
                return;
            }
            if (mAndroidContext != null) {
                cameraManager.openCamera(mCameraId, cameraStateCallback, mHandler);
                LogFacade.logInfo(TAG, " cameraManager open camera called");
            }

        } catch (CameraAccessException e) {
            LogFacade.logThrowable(TAG, e.getMessage(), e);
        }
    }

    /**
     * Closes the internal device if it is open and stops any UVC preview. The lock is rechecked
     * because release may null the handler concurrently. The reader and encoder are left as they
     * are, and clearing isRecording also ends the sender thread.
     */
    void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (uvcCameraHandler != null) {
            synchronized (usbCameraLock) {
                if (uvcCameraHandler != null) {
                    uvcCameraHandler.stopPreview();
                    LogFacade.logInfo(TAG, "uvcCameraHandler.stopPreview called");
                }
            }

        }
        isRecording = false;
        LogFacade.logInfo(TAG, String.format("Camera operation completed. Action: %s", "close camera"));
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * Creates a new encoder on every call, then picks the path: a non-null camera means Camera2,
     * and null means the UVC camera already opened by handleExternalCameraConnect. Any exception
     * is logged and reported as a failed usage event instead of propagating.
     */
    private void startPreview(CameraDevice camera) {
        try {
            Openh264UtilsWrapper openh264UtilsWrapper = this.openh264UtilsWrapper;
            int videoWidth = WEBCAM_DEFAULT_WIDTH;
            int videoHeight = WEBCAM_DEFAULT_HEIGHT;
            int framerate = FRAMERATE;
            int bitrate = BITRATE;
            pEncoder = openh264UtilsWrapper.createEncoder(videoWidth, videoHeight, framerate, bitrate);
            final YuvUtils converter = shouldLoadNative ? new YuvUtils() : null;


            if (camera != null) {
                LogFacade.logVerbose(TAG, "startPreview camera not null");
                if (uvcCameraHandler != null) {
                    // Any running UVC preview is stopped so only the internal camera feeds frames.
                    if (uvcCameraHandler.isPreviewing()) {
                        uvcCameraHandler.stopPreview();
                        LogFacade.logVerbose(TAG, "uvcCameraHandler stopPreview called");
                    }
                }

                // Camera2 delivers YUV_420_888 at the output size. maxImages of 1 together with
                // acquireLatestImage in handleImage means late frames are dropped rather than
                // queued.
                mImageReader = ImageReader.newInstance(videoWidth, videoHeight, ImageFormat.YUV_420_888, 1);
                mImageReader.setOnImageAvailableListener(reader -> handleImage(reader, converter), mHandler);

                mCaptureRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mCaptureRequest.addTarget(mImageReader.getSurface());

                // The session delivers only to the reader surface. The repeating request starts
                // later in mSessionStateCallback.onConfigured.
                camera.createCaptureSession(Arrays.asList(mImageReader.getSurface()), mSessionStateCallback, mHandler);
                LogFacade.logVerbose(TAG, "startPreview mImageReader camera.createCaptureSession called");

            } else {
                LogFacade.logVerbose(TAG, "startPreview device camera null");
                // An internal device still open is closed so it doesn't compete with the USB
                // camera.
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                // The UVC preview renders RGBA into this surface. handleImage detects that format
                // and uses the RGBA converter.
                mImageReader = ImageReader.newInstance(videoWidth, videoHeight, PixelFormat.RGBA_8888, 1);
                // uvcCameraHandler is passed as the Handler here, so USB frame callbacks run on
                // its thread rather than on mHandler.
                mImageReader.setOnImageAvailableListener(reader -> handleImage(reader, converter), uvcCameraHandler);
                uvcCameraHandler.startPreview(mImageReader.getSurface());
                LogFacade.logVerbose(TAG, "startPreview uvcCameraHandler.startPreview  called");
            }

            // The chosen camera id is saved so the next initialize starts from it, unless the
            // toolbar asks to skip saving.
            if(isExternalWebcamfeatureEnabled && !ToolbarUtil.Companion.shouldSkipCameraIdSave()){
                sharedPreferences.edit().putString(CAMERA_ID_STRING, mCameraId).apply();
            }

            reportCameraUsage(camera, true);

        } catch (Exception ex) {
            reportCameraUsage(camera, false);
            LogFacade.logThrowable(TAG, ex.getMessage() == null ? "" : ex.getMessage(), ex);
        }
    }

    /**
     * Tags the analytics event by camera kind: a null camera means external, and ids "1" and "0"
     * mean internal front and back. Any other internal id sends the event with no Device_Type.
     */
    void reportCameraUsage(CameraDevice camera, boolean isSuccess) {
        Map<String, String> properties = new HashMap<>();
        if (camera != null) {
            if (FRONT_CAMERA_ID.equals(mCameraId)) {
                properties.put("Device_Type", "Internal front webcam");
            } else if (BACK_CAMERA_ID.equals(mCameraId)) {
                properties.put("Device_Type", "Internal back webcam");
            }
        } else {
            properties.put("Device_Type", "External webcam");
        }
        if (isSuccess) {
            AnalyticsTracker.getInstance().trackEvent("webcam_redirection_device_type", properties);
        } else {
            AnalyticsTracker.getInstance().trackEvent("webcam_redirection_failure_device", properties);
        }
    }

    /**
     * Takes the newest image, dropping any older ones. While recording it converts the frame to
     * I420 according to its pixel format, rotates it, scales it to the output size, encodes it and
     * queues the result. The return value is the running uncompressed byte total, or 0 when no
     * image was ready.
     */
    public int handleImage(ImageReader reader, YuvUtils converter) {
        Image image = reader.acquireLatestImage();
        if (image == null) return 0;

        try {
            if (isRecording) {
                YuvFrame frame;
                if (image.getFormat() == PixelFormat.RGBA_8888) {
                    frame = converter.convertRGBAToI420(image);
                } else{
                    frame = converter.convertToI420(image);
                }
                int rotation = CameraUtil.getCameraOrientation(mAndroidContext, mCameraId);
                // Rotation is skipped in two cases: the front camera ("1") when its orientation is
                // 180, and the USB camera ("2") when its orientation is 0, the activity is in
                // Samsung DeX desktop mode and DeviceEdgeCase does not flag the device. Every
                // other case rotates by the reported orientation, for example 90.
                if (rotation == 180 && FRONT_CAMERA_ID.equals(mCameraId) || rotation == 0 && "2".equals(mCameraId) && PlatformUtils.isSemDesktopMode(MultiMediaVirtualDriver.getInstance().getActivityContext().getResources().getConfiguration()) && !DeviceEdgeCase.isZebraDevice()) {
                    frame = converter.rotate(frame, 0);
                } else {
                    frame = converter.rotate(frame, rotation);
                }

                int outputWidth = WEBCAM_DEFAULT_WIDTH;
                int outputHeight = WEBCAM_DEFAULT_HEIGHT;
                byte[] output = converter.scale(frame, outputWidth, outputHeight, 3).asArray();

                byte[] encodedData = openh264UtilsWrapper.encode(pEncoder, output, outputWidth, outputHeight);
                // Empty encoder output is not queued, and neither is any output produced before
                // play has created the sender thread.
                if (encodedData != null && encodedData.length > 0 && h264Processor != null) {
                    h264Processor.pushBuf(encodedData, encodedData.length);
                }
                totalUncompressBytes += output.length;
            }
            image.close();
        } catch (Exception ex) {
            LogFacade.logThrowable(TAG, ex.getMessage(), ex);
        }
        return totalUncompressBytes;
    }

    /**
     * Keeps the ids whose LENS_FACING equals lensFacing, in input order. If characteristics can't
     * be read, the ids matched so far are returned.
     */
    public List<String> filterCameraIdsFacing(List<String> cameraIds, int lensFacing) {
        List<String> cameraIdsFacing = new ArrayList<>();
        try {
            for (String cameraId : cameraIds) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if(facing == lensFacing)    {
                    cameraIdsFacing.add(cameraId);
                }
            }
        }   catch (CameraAccessException e) {
            LogFacade.logError(TAG, "filterCameraIdsFacing: " + e.getMessage());
        }

        return cameraIdsFacing;
    }

    /**
     * FRONT_CAMERA_ID and COMPRESSED_FRONT_CAMERA_ID are both "1". The USB camera uses the literal
     * "2" elsewhere.
     */
    private static final String FRONT_CAMERA_ID = "1";
    private static final String BACK_CAMERA_ID = "0";
    private static final String CAMERA_ID_STRING = "Camera_Id";
    private static final String COMPRESSED_FRONT_CAMERA_ID = "1";

    /**
     * Keeps the ids that list BACKWARD_COMPATIBLE among their capabilities. On an access error,
     * the partial list gathered so far is returned.
     */
    public List<String> filterCompatibleCameras(String[] cameraIds) {
        List<String> compatibleCameras = new ArrayList<>();
        try {
            for (String cameraId : cameraIds) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

                for(int capability : capabilities)
                    if(capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                        compatibleCameras.add(cameraId);
           }
        }   catch (CameraAccessException e)  {
            LogFacade.logError(TAG, "filterCompatibleCameras: " + e.getMessage());
        }

        return compatibleCameras;
    }

    /**
     * Builds a cycle of the first front camera, the first back camera, then every external camera,
     * and returns the entry after cameraIdToSkip. With a cycle of ["1","0"], skipping "0" gives
     * index (1+1)%2 = 0, which is "1". An id not in the cycle, such as "2", returns the first
     * entry. An empty cycle or an access error returns null.
     */
    public String getNextCameraId(String cameraIdToSkip) {
        String nextCameraId = null;
        try {
            List<String> compatibleCameras = filterCompatibleCameras(cameraManager.getCameraIdList());
            List<String> backCameras = filterCameraIdsFacing(compatibleCameras, CameraCharacteristics.LENS_FACING_BACK);
            List<String> frontCameras = filterCameraIdsFacing(compatibleCameras, CameraCharacteristics.LENS_FACING_FRONT);
            List<String> externalCameras = filterCameraIdsFacing(compatibleCameras, CameraCharacteristics.LENS_FACING_EXTERNAL);

            List<String> orderedCameras = new ArrayList<>();
            if (!frontCameras.isEmpty()) {
                orderedCameras.add(frontCameras.get(0));
            }
            if (!backCameras.isEmpty()) {
                orderedCameras.add(backCameras.get(0));
            }
            if (!externalCameras.isEmpty()) {
                orderedCameras.addAll(externalCameras);
            }

            int indexOfSkipCamera = orderedCameras.indexOf(cameraIdToSkip);

            if (indexOfSkipCamera == -1) {
                // If cameraIdToSkip is not found, return the first camera in the list
                if (!orderedCameras.isEmpty()) {
                    nextCameraId = orderedCameras.get(0);
                }
            } else {
                // If cameraIdToSkip is found, return the next camera in the list
                int nextIndex = (indexOfSkipCamera + 1) % orderedCameras.size();
                nextCameraId = orderedCameras.get(nextIndex);
            }
        } catch (CameraAccessException e) {
            LogFacade.logError(TAG, "getNextCameraId: " + e.getMessage());
        }
        return nextCameraId;
    }

    /**
     * Cycles to the next internal or external Camera2 id after the current one.
     */
    public void switchCamera() {
        switchToCamera(getNextCameraId(mCameraId));
    }

    /**
     * Does nothing when the id is unchanged. Otherwise closeCamera clears isRecording, which ends
     * the current sender thread, and play sets it again, reopens the camera and starts a new
     * sender thread.
     */
    public void switchToCamera(String newCameraId) {
        if (Objects.equals(newCameraId, mCameraId)) {
            return;
        }
        closeCamera();
        mCameraId = newCameraId;
        LogFacade.logInfo(TAG, String.format("Switch camera operation initiated. Current cameraId: %s", newCameraId));

        play();
    }

    public String getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(String mCameraId) {
        this.mCameraId = mCameraId;
    }

    /**
     * True when the monitor lists at least one device matching the loaded filters. It needs
     * initialize to have run with the feature flag on.
     */
    public boolean isExternalCameraConnected() {
        boolean isExternalCameraConnected;
            isExternalCameraConnected = mExternalCameraMonitor.getDeviceList(deviceFilters).size() > 0;

        return isExternalCameraConnected;
    }

    /**
     * Runs only while a UVC handler exists. It releases the old reader, opens the USB device,
     * marks the id as "2" and builds the RGBA preview path through startPreview(null).
     */
    void handleExternalCameraConnect(USBMonitor.UsbControlBlock usbControlBlock, UsbDevice usbDevice) {
        synchronized (usbCameraLock) {
            if(uvcCameraHandler != null ) {
                if(mImageReader != null && mImageReader.getSurface() != null) {
                    mImageReader.getSurface().release();
                    mImageReader.close();
                    LogFacade.logInfo(TAG, " handleExternalCameraOnConnect mImageReader.release()  close() called");
                }
                uvcCameraHandler.open(usbControlBlock);
                mCameraId = "2";
                startPreview(null);
            }
        }
    }

    /**
     * Marks the player as playing before opening a camera, so frames are encoded as soon as they
     * arrive.
     */
    @Override
    public void play() {
        state = PlayerState.PLAYING;
        LogFacade.logInfo(TAG, String.format("Player state changed to PLAYING. Current state: %s", state));
        this.isRecording = true;
        if(isExternalWebcamfeatureEnabled) {
            // With id "2", a present USB device leads to a USB permission request and the USB path
            // continues once the monitor reports a connection. Without one, the player falls back
            // to the front camera through Camera2.
            if (mCameraId != null && mCameraId.equals("2")) {
                UsbDevice usbDevice = getFirstAvailableUsbDevice();
                if(isExternalCameraConnected() && usbDevice != null) {
                    ((ReceiverViewActivity) MultiMediaVirtualDriver.getInstance().getActivityContext()).onDialogResult(false);
                    mExternalCameraMonitor.requestPermission(usbDevice);
                } else {
                    mCameraId = FRONT_CAMERA_ID;
                    openCamera();
                }
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }

        // The sender thread starts only after isRecording is true; otherwise its loop would end at
        // once.
        h264Processor = new EncodedH264DataProcessor();
        h264Processor.start();
        // set the actual beginning time of the session
        beginTime = System.currentTimeMillis();
    }

    /**
     * Pausing and stopping both clear isRecording and close the camera. They differ only in the
     * state they record.
     */
    @Override
    public void pause() {
        state = PlayerState.PAUSED;
        LogFacade.logInfo(TAG, String.format("Player state changed to PAUSED. Current state: %s", state));
        this.isRecording = false;
        closeCamera();
    }

    @Override
    public void stop() {
        state = PlayerState.STOPPED;
        LogFacade.logInfo(TAG, String.format("Player state changed to STOPPED. Current state: %s", state));
        this.isRecording = false;
        closeCamera();
    }

    /**
     * Clears recording and the context, then releases the UVC handler under the lock and destroys
     * the USB monitor. When play ran before, it logs the byte totals and sends a usage event with
     * the camera type, codec, duration in seconds and the "WIDTHxHEIGHT" output size.
     */
    @Override
    public void release() {
        isRecording = false;
        mAndroidContext = null;
        super.release();
        if (uvcCameraHandler != null) {
            synchronized (usbCameraLock) {
                uvcCameraHandler.release();
                LogFacade.logInfo(TAG, "Releasing UVC camera handler resources.");
                uvcCameraHandler = null;
            }
        }
        if (mExternalCameraMonitor != null) {
            mExternalCameraMonitor.destroy();
            LogFacade.logInfo(TAG, "Destroying USB monitor and releasing associated resources.");
            mExternalCameraMonitor = null;
        }
        mUVCCameraView = null;
        String cameraType = "InternalCamera";
        if ("2".equals(mCameraId)) {
            cameraType = "USBCamera";
        }
        if (beginTime != 0) { // avoid sending usage event when release is called but play wasn't called before
            // make sure release() isn't called 2x in a row else this will get sent 2x
            LogFacade.logInfo(TAG, "release called, video bytes=" + (totalUncompressBytes / 1024 + "k, data send="+ totalBytes/1024 +"k"+",duration="
                    +(System.currentTimeMillis() - beginTime)/1000+"s"));
                    // The cast applies before the division, so a session of 12500 ms reports 12500
                    // / 1000 = 12 seconds.
                    CasEventUtil.sendHeliosUsage(cameraType, "h264", (int) (System.currentTimeMillis() - beginTime) / 1000, WEBCAM_DEFAULT_WIDTH + "x" + WEBCAM_DEFAULT_HEIGHT);
        }
    }

    /**
     * Sender thread for encoded buffers. It polls every 20 ms while its queue is empty, then
     * drains the queue in order until isRecording goes false.
     */
    public class EncodedH264DataProcessor extends Thread {

        private ArrayList<ByteBuffer> mList = new ArrayList<>();

        /**
         * Copies exactly dataLength bytes into a new heap buffer, so its capacity equals the
         * payload size and array() returns only the encoded bytes.
         */
        public void pushBuf(byte[] buf, int dataLength) {
            ByteBuffer bb = ByteBuffer.allocate(dataLength);
            bb.put(buf, 0, dataLength);
            mList.add(bb);
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            ByteBuffer bb;
            final MultiMediaVirtualDriver virtualDriver = MultiMediaVirtualDriver.getInstance();
            while (isRecording) {
                if (mList.size() <= 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException exception) {
                        LogFacade.logInfoThrowable(TAG, exception.getMessage(), exception);
                        // The interrupt flag is restored after logging. The loop itself still runs
                        // until isRecording is cleared.
                        Thread.currentThread().interrupt();

                    }
                }
                while (mList.size() > 0) {
                    bb = mList.get(0);
                    if (bb != null) {
                        try {
                            // Each buffer's capacity is added to the sent total before the buffer
                            // goes to the host through the driver.
                            totalBytes += bb.capacity();
                            virtualDriver.send_MMVD_CMD_TRANSMIT_C2H(majorId, minorId, bb.array());
                        } catch (Exception ex) {
                            LogFacade.logThrowable(TAG, ex.getMessage(), ex);
                            // A send failure stops recording and closes the camera, which also
                            // ends this loop after the queue is drained.
                            isRecording = false;
                            closeCamera();
                        }
                    }
                    // The head of the queue is removed only after it has been sent, or after the
                    // send failed.
                    if (!mList.isEmpty())
                        mList.remove(0);
                }
            }
        }
    }

}
