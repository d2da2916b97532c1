// Stand-in for the UVC camera library's UVCCameraHandler (UVC camera library com.serenegiant, not on Maven Central):
// the camera's open/preview/close life cycle. Streaming from the camera runs in the library's native UVC
// driver, a device stack that is not rebuilt: the handler keeps the opened device and the preview state,
// and no frames arrive on the preview surface. Like the library's, it is a Handler on the camera's own thread.
// Used by WebcamPlayer.
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.widget.CameraViewInterface;

public final class UVCCameraHandler extends Handler {
    private final int width;
    private final int height;
    private USBMonitor.UsbControlBlock device;
    private Surface previewSurface;

    private UVCCameraHandler(HandlerThread thread, int width, int height) {
        super(thread.getLooper());
        this.width = width;
        this.height = height;
    }

    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView, int encoderType,
            int width, int height, int format) {
        HandlerThread thread = new HandlerThread("UVCCamera");
        thread.start();
        return new UVCCameraHandler(thread, width, height);
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (device != null) {
            device.close();
        }
        device = ctrlBlock;
    }

    public synchronized void startPreview(Surface surface) {
        if (device == null) {
            throw new IllegalStateException("camera not opened");
        }
        previewSurface = surface;
    }

    public synchronized boolean isPreviewing() {
        return previewSurface != null;
    }

    public synchronized void stopPreview() {
        previewSurface = null;
    }

    public synchronized void release() {
        stopPreview();
        if (device != null) {
            device.close();
            device = null;
        }
        getLooper().quitSafely();
    }
}
