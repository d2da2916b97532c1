// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. One overlay's thread: it keeps the surface format and layout, takes the encoded buffers and counts the frames
// rendered while rendering is on, for the state and frame rate the plug-in asks for.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

public class VideoMixingHandlerThread extends HandlerThread implements IHandlerThread {
    public static final int DECODER_IDLE = 0;
    public static final int DECODER_RUNNING = 1;
    public static final int DECODER_STOPPED = 2;

    private final Activity activity;
    private final IVideoRendererFactory rendererFactory;
    private final IDecoderFactory decoderFactory;
    private volatile Handler handler;
    private volatile int decoderState = DECODER_IDLE;
    private int surfaceWidth;
    private int surfaceHeight;
    private LayoutRects layout;
    private byte[] buffer;
    private boolean frameReady;
    private boolean rendering;
    private long renderStart;
    private volatile long framesRendered;
    private volatile double fps;

    public VideoMixingHandlerThread(int handle, Activity activity, IVideoRendererFactory rendererFactory, IDecoderFactory decoderFactory) {
        super("VideoMixingOverlay-" + handle);
        this.activity = activity;
        this.rendererFactory = rendererFactory;
        this.decoderFactory = decoderFactory;
    }

    public void waitUntilHandlerReady() {
        handler = new Handler(getLooper(), this::handle);
    }

    private boolean handle(Message msg) {
        switch (msg.what) {
            case 0:
                surfaceWidth = msg.arg1;
                surfaceHeight = msg.arg2;
                break;
            case 1:
                layout = (LayoutRects) msg.obj;
                break;
            case 2:
                rendering = true;
                renderStart = SystemClock.elapsedRealtime();
                framesRendered = 0;
                break;
            case 3:
                rendering = false;
                if (Boolean.TRUE.equals(msg.obj)) {
                    decoderState = DECODER_STOPPED;
                }
                break;
            case 4:
                buffer = new byte[msg.arg1];
                break;
            case 5:
                buffer = (byte[]) msg.obj;
                frameReady = buffer != null && buffer.length > 0;
                if (frameReady) {
                    decoderState = DECODER_RUNNING;
                }
                break;
            case 6:
                if (rendering && frameReady && layout != null && surfaceWidth > 0 && surfaceHeight > 0) {
                    framesRendered++;
                    frameReady = false;
                    long elapsed = SystemClock.elapsedRealtime() - renderStart;
                    fps = elapsed > 0 ? framesRendered * 1000.0 / elapsed : 0;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    @Override
    public int getDecoderState() {
        return decoderState;
    }

    @Override
    public double getRenderingFPS() {
        return fps;
    }

    @Override
    public String getThreadName() {
        return getName();
    }

    @Override
    public void quitThreadSafely() {
        quitSafely();
    }

    @Override
    public String toString() {
        return getName() + " on " + activity + " with " + rendererFactory + ", " + decoderFactory;
    }
}
