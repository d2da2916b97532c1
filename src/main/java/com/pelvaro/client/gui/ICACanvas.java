/*
 * Acts as the session window's hub: it keeps the session state flags, the latest viewport, the
 * initial session size and the frame buffer that renderers read, and it forwards size, latency,
 * reconnection and mobile-device calls to whichever collaborator was last attached. Pixel data
 * reaches the screen either through drawRegion, which stores the caller's bitmap for the default
 * flip chain and then renders the changed rectangle, or through a frame buffer installed with
 * setFlipChain. Rendering goes to a stack of renderers in which the most recently attached one
 * still in the stack is the active one. Every listener attach method swaps null for a no-op, so
 * the forwarding methods never test for null.
 */
package com.pelvaro.client.gui;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.PointerIcon;
import android.view.View;

import com.pelvaro.client.CtxActionEvent;
import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.module.vd.mobilevc.DeviceDefaults;
import com.pelvaro.client.module.vd.mobilevc.DeviceInputInformation;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.IMrVcEventsCallback;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.thinwire.bitmap.FlipChainFrameBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.client.networkmonitor.NetworkLatencyMonitor;
import com.pelvaro.client.session.SessionSizeListener;
import com.pelvaro.client.util.CtxIntSupplier;
import com.pelvaro.client.util.IFlagSet;
import com.pelvaro.graphics.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of the canvas (a.k.a., the one session window).
 * <p/>
 * In order to receive information about the canvas, you pass your implementation into the
 * attach<aspect>Listener calls. Every listener defaults to a no-op implementation.
 *
 * @see com.pelvaro.client.gui.IICACanvas
 */
public class ICACanvas extends CtxIntSupplier.Event implements
    IICACanvas,
    SessionSizeListener,
    NetworkLatencyMonitor.ILatencyChange,
    CGPReconnectNotifier,
    IMobileDeviceController {

    /**
     * Starting value copied into m_initialSessionSize, so the initial session size is 16 by 16
     * until setInitialSessionSize is called.
     */
    private static final CtxDimension MINIMUM_SIZE = new CtxDimension(16, 16);

    /**
     * Stays null until attachPointerIconController is called; setCursorImage does nothing while it
     * is null.
     */
    private View m_pointerIconView = null;

    /**
     * Receives the request made by requestFullScreenRedraw; while it is null such requests are
     * dropped.
     */
    private CtxActionListener m_actionListener;
    /**
     * Last bitmap, width and height passed to drawRegion, written there under the lock on this;
     * the default flip chain hands these fields out as its read buffer.
     */
    private int[] m_imageBuffer;
    private int m_imageWidth;
    private int m_imageHeight;

    /**
     * Private, so it is written and read only through the synchronized setViewport and
     * getViewport; it starts as the shared null viewport rather than null.
     */
    private ViewportInfo m_threadSafeViewportRef = ViewportInfo.s_nullViewportInfo;

    /**
     * Frame buffer used when no flip chain is installed: it reads straight from the bitmap last
     * given to drawRegion and is wrapped with start and done logging.
     */
    private final IFlipChainFrameBuffer m_defaultFlipChainBuffer = IFlipChainFrameBuffer.Impl.wrapWithLogging(new IFlipChainFrameBuffer() {

        private final IReadFrameBuffer m_defaultIReadFrameBuffer = new IReadFrameBuffer() {

            @Override
            public int[] getBasePixels() {
                return m_imageBuffer;
            }

            @Override
            public int getWidth() {
                return m_imageWidth;
            }

            @Override
            public int getHeight() {
                return m_imageHeight;
            }

            @Override
            public Region GetDirtyRegion() {
                // No dirty area is tracked for the drawRegion bitmap, so a reader of this buffer
                // always gets null here.
                return null;
            }
        };

        // The flag is ignored and the same view over the drawRegion bitmap is returned on every
        // call; nothing is acquired, so endDrawToScreen has nothing to release.
        @Override
        public IReadFrameBuffer beginDrawToScreen(boolean drawOnlyMostRecentFrame) {
            return m_defaultIReadFrameBuffer;
        }

        @Override
        public void endDrawToScreen() {
        }
    });
    /**
     * Swapped by setFlipChain and read by getFlipChain, both synchronized on this.
     */
    private IFlipChainFrameBuffer m_flipChainFrameBuffer = m_defaultFlipChainBuffer;


    /**
     * Stack of attached renderers with the newest at index 0 and NullRenderer at the bottom;
     * guarded by its own lock in attachRenderer and in the detach Runnable it returns.
     */
    private final List<ISessionRenderer> m_rendererList = new ArrayList<>();

    /**
     * Volatile so that render calls, which take no lock, and the forwarding methods see a delegate
     * swapped on another thread.
     */
    private volatile ISessionRenderer m_sessionRenderer;
    private volatile SessionSizeListener m_sessionSizeListener;
    private volatile NetworkLatencyMonitor.ILatencyChange m_latencyChange;
    private volatile CGPReconnectNotifier m_reconnectionNotifier;
    private volatile IMobileDeviceController m_mobileDeviceController;

    private final CtxDimension m_initialSessionSize;
    /**
     * The current location of the mouse within the canvas.
     */
    private final ICursorLocation m_cursor;

    /**
     * Creates the canvas.
     * <p/>
     * All listeners are initially set to a no-op implementation.
     */
    public ICACanvas(ICursorLocation cursor) {
        // NullRenderer stays at the bottom of the stack, so a detach that removes the last real
        // renderer still finds a renderer at index 0 to start.
        m_rendererList.add(0, ISessionRenderer.NullRenderer);
        m_sessionRenderer = ISessionRenderer.NullRenderer;

        m_sessionSizeListener = SessionSizeListener.NullSessionSizeListener;
        m_latencyChange = NetworkLatencyMonitor.ILatencyChange.NullLatencyChange;
        m_reconnectionNotifier = CGPReconnectNotifier.DEFAULT;
        m_mobileDeviceController = IMobileDeviceController.NullMobileDeviceController;

        // A copy of the constant, so that setSize in setInitialSessionSize changes this canvas's
        // value and never the shared MINIMUM_SIZE.
        m_initialSessionSize = new CtxDimension(MINIMUM_SIZE);
        m_cursor = cursor;

        set(BACKGROUND_IS_VISIBLE | OVERLAY_IS_VISIBLE);
    }


    protected void attachPointerIconController(View pointerIconView) {
        m_pointerIconView = pointerIconView;
    }

    /**
     * Attaches a listener for session size changes.
     *
     * @param sessionSizeListener The object that responds to SessionSizeListener messages.
     */
    protected void attachSessionSizeListener(SessionSizeListener sessionSizeListener) {
        // Null falls back to the no-op listener so sessionSizeChanged can forward without a check;
        // the other attach methods follow the same pattern.
        m_sessionSizeListener = (sessionSizeListener != null) ? sessionSizeListener : SessionSizeListener.NullSessionSizeListener;
    }

    /**
     * Attaches a listener for latency change events.
     *
     * @param latencyChange The object that responds to ILatencyChange messages.
     */
    protected void attachLatencyListener(NetworkLatencyMonitor.ILatencyChange latencyChange) {
        m_latencyChange = (latencyChange != null) ? latencyChange : NetworkLatencyMonitor.ILatencyChange.NullLatencyChange;
    }

    protected void attachReconnectionNotifier(CGPReconnectNotifier reconnectNotifier) {
        m_reconnectionNotifier = (reconnectNotifier != null) ? reconnectNotifier : CGPReconnectNotifier.DEFAULT;
    }

    /**
     * Attaches a listener for mobile device controller.
     *
     * @param mobileDeviceController The object that responds to IMobileDeviceController messages.
     */
    protected void attachMobileDeviceController(IMobileDeviceController mobileDeviceController) {
        m_mobileDeviceController = (mobileDeviceController != null) ?
            mobileDeviceController :
            IMobileDeviceController.NullMobileDeviceController;
    }

    /**
     * Allows you to test for a boolean state of the entire item.
     */
    @Override
    public boolean isSet(int flagsToTest) {
        // Tests the given bits against the flag word held by the CtxIntSupplier.Event base class.
        return IFlagSet.Impl.isSet(getAsInt(), flagsToTest);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.client.gui.IICACanvas#getFlipChain()
     */
    @Override
    synchronized public IFlipChainFrameBuffer getFlipChain() {
        return m_flipChainFrameBuffer;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.client.gui.IICACanvas#getViewport()
     */
    @Override
    synchronized public ViewportInfo getViewport() {
        return m_threadSafeViewportRef;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.client.gui.IICACanvas#getCursor()
     */
    @Override
    public ICursorLocation getCursor() {
        return m_cursor;
    }

    public void setCursorImage(PointerIcon image) {
        // View.setPointerIcon exists only from API level 24 (N), so on older devices, or before a
        // view is attached, the image is ignored.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (null != m_pointerIconView))
        {
            m_pointerIconView.setPointerIcon(image);
        }
    }

    public CtxDimension getInitialSessionSize() {
        // We clone it so that it is not tampered with from other threads.
        return new CtxDimension(m_initialSessionSize);
    }

    public void setInitialSessionSize(int width, int height) {
        m_initialSessionSize.setSize(width, height);
    }

    /**
     * Sets a new viewport.
     * <p/>
     * <p>Canvas objects keep a thread-safe reference to the latest viewport.</p>
     *
     * @param viewport the caller-supplied viewport.
     */
    protected synchronized void setViewport(ViewportInfo viewport) {
        // Stores the caller's object itself; getViewport hands back that same reference.
        m_threadSafeViewportRef = viewport;
    }

    public synchronized boolean set(final int flagsToSet, final boolean enable) {
        // Reads the current flag word, sets or clears flagsToSet in it and stores the result
        // through the base class; synchronized so two concurrent updates cannot both start from
        // the same old word and lose one change.
        return super.set(IFlagSet.Impl.set(getAsInt(), flagsToSet, enable));
    }

    public void render() {
        // Forwards to the active renderer without locking; during a renderer swap the active one
        // is NullRenderer, so the call does nothing.
        m_sessionRenderer.render();
    }

    public void render(int left, int top, int right, int bottom) {
        m_sessionRenderer.render(left, top, right, bottom);
    }

    /**
     * Makes the given renderer the active one; the returned Runnable detaches it again.
     */
    public Runnable attachRenderer(final ISessionRenderer renderer) {
        // Null is refused with a RuntimeException instead of being replaced by a no-op as the
        // listener attach methods do.
        if (renderer == null) {
            throw new RuntimeException("Attempt to attach a null ISessionRenderer to ICanvas");
        } else {
            synchronized (m_rendererList) {
                m_rendererList.add(0, renderer);
                final ISessionRenderer currentRenderer = m_sessionRenderer;
                // NullRenderer is active while the old renderer stops and the new one starts, so
                // render calls from other threads in that window do nothing instead of reaching a
                // renderer mid-transition.
                m_sessionRenderer = ISessionRenderer.NullRenderer;
                currentRenderer.stop();
                renderer.start();
                m_sessionRenderer = renderer;

                return new Runnable() {

                    @Override
                    public void run() {
                        synchronized (m_rendererList) {
                            // Removes the first matching entry; if the renderer was active, the
                            // entry now at index 0 is restarted, otherwise the active renderer is
                            // left alone. Example: attach A then B gives [B, A, Null] with B
                            // active; detaching B leaves [A, Null] and restarts A, while detaching
                            // A first leaves B running.
                            m_rendererList.remove(renderer);
                            final ISessionRenderer currentRenderer = m_sessionRenderer;
                            if (currentRenderer == renderer) {
                                final ISessionRenderer previousRenderer = m_rendererList.get(0);
                                m_sessionRenderer = ISessionRenderer.NullRenderer;
                                currentRenderer.stop();
                                previousRenderer.start();
                                m_sessionRenderer = previousRenderer;
                            }
                        }
                    }
                };
            }
        }
    }

    /**
     * Values 4 and 5 pass without effect; any other value only writes a verbose log entry, so no
     * canvas state changes here.
     */
    synchronized public void setSessionColorMode(final int iColorMode) {
        switch (iColorMode) {
        case 4:
            break;

        case 5:
            break;

        default:
            Log.v("hostSizeChanged", "Invalid color mode detected");
            break;
        }
    }


    public void drawRegion(int x, int y, int width, int height, int bitmapWidth, int bitmapHeight, int[] glbBitmapData) {
        // The bitmap fields are set under the lock on this, the lock getFlipChain and setFlipChain
        // also use, while rendering runs after the lock is released.
        synchronized (this) {
            this.m_imageBuffer = glbBitmapData;
            this.m_imageWidth = bitmapWidth;
            this.m_imageHeight = bitmapHeight;
        }
        // Converts width and height to exclusive right and bottom edges: x 10 with width 20 gives
        // left 10 and right 30.
        render(x, y, x + width, y + height);
    }

    public void moveViewport(int x, int y, int w, int h, boolean bForceMove) {
        // currently do nothing here
    }


    public void requestFullScreenRedraw() {
        if (m_actionListener != null) {
            m_actionListener.actionPerformed(new CtxActionEvent());
        }
    }

    public void setActionListener(CtxActionListener actionListener) {
        this.m_actionListener = actionListener;
    }

    public void clearActionListener() {
        m_actionListener = null;
    }

    synchronized public void setFlipChain(final FlipChainFrameBuffer flipchain) {
        // Null restores the default buffer; otherwise the given chain is adapted and wrapped with
        // logging. The adapter counts nested users: the first beginDrawToScreen acquires a frame
        // from the chain, later calls share it, and only the endDrawToScreen that brings the count
        // back to zero releases it. Example: begin, begin, end, end gives counts 1, 2, 1, 0 and
        // exactly one BeginDrawToScreen and one EndDrawToScreen on the chain.
        m_flipChainFrameBuffer = (flipchain == null) ? m_defaultFlipChainBuffer : IFlipChainFrameBuffer.Impl.wrapWithLogging(new IFlipChainFrameBuffer() {

            private int m_noOfUsers = 0;
            private IReadFrameBuffer m_currentBuffer = null;

            @Override
            public IReadFrameBuffer beginDrawToScreen(boolean drawOnlyMostRecentFrame) {
                if (m_currentBuffer == null) {
                    // The flag reaches the chain negated, so a request to draw only the most
                    // recent frame is passed to BeginDrawToScreen as false.
                    m_currentBuffer = flipchain.BeginDrawToScreen(!drawOnlyMostRecentFrame);
                }
                m_noOfUsers++;
                return m_currentBuffer;
            }

            @Override
            public void endDrawToScreen() {
                m_noOfUsers--;
                // Clearing the buffer after release makes the next beginDrawToScreen acquire a new
                // frame instead of reusing one already handed back.
                if (m_noOfUsers == 0) {
                    flipchain.EndDrawToScreen();
                    m_currentBuffer = null;
                }
            }
        });
    }

    /**
     * This callback, the two after it and every IMobileDeviceController method below forward
     * unchanged to the delegate held in the matching volatile field.
     */
    @Override
    public void sessionSizeChanged(int w, int h) {
        m_sessionSizeListener.sessionSizeChanged(w, h);
    }

    @Override
    public void onLatencyChange(int effectiveLatency) {
        m_latencyChange.onLatencyChange(effectiveLatency);
    }

    @Override
    public void onStatusChanged(Status connectionStatus) {
        m_reconnectionNotifier.onStatusChanged(connectionStatus);
    }

    /* Start of IMobileDeviceController implementation */

    @Override
    public DeviceInputInformation getDeviceInputInformation() {
        return m_mobileDeviceController.getDeviceInputInformation();
    }

    @Override
    public MrVcDisplayInfo getDisplayInfo() {
        return m_mobileDeviceController.getDisplayInfo();
    }

    @Override
    public int getSupportedInputRemapMask() {
        return m_mobileDeviceController.getSupportedInputRemapMask();
    }

    @Override
    public int getSupportedScrollModes() {
        return m_mobileDeviceController.getSupportedScrollModes();
    }

    @Override
    public int getDefaultScrollMode() {
        return m_mobileDeviceController.getDefaultScrollMode();
    }

    @Override
    public int getOrientationMask() {
        return m_mobileDeviceController.getOrientationMask();
    }

    @Override
    public int getSupportedOrientationsMask() {
        return m_mobileDeviceController.getSupportedOrientationsMask();
    }

    @Override
    public void setMrVcEventsCallback(IMrVcEventsCallback eventsCallback) {
        m_mobileDeviceController.setMrVcEventsCallback(eventsCallback);
    }

    @Override
    public int getButtonTarget(int buttonLocation) {
        return m_mobileDeviceController.getButtonTarget(buttonLocation);
    }

    @Override
    public void setButtonTarget(int buttonTarget) {
        m_mobileDeviceController.setButtonTarget(buttonTarget);
    }

    @Override
    public void updateCoveredWindowState(boolean enable, Rect virtualKeyboardWindowRect) {
        m_mobileDeviceController.updateCoveredWindowState(enable, virtualKeyboardWindowRect);
    }

    @Override
    public void cameraPictureTakeRequest(int pictureId) {
        m_mobileDeviceController.cameraPictureTakeRequest(pictureId);
    }

    @Override
    public String getCameraImageFileLocation(int imageId) {
        return m_mobileDeviceController.getCameraImageFileLocation(imageId);
    }

    @Override
    public long getCameraPictureSize(int imageId) {
        return m_mobileDeviceController.getCameraPictureSize(imageId);
    }

    @Override
    public boolean removeCameraPicture(int imageId) {
        return m_mobileDeviceController.removeCameraPicture(imageId);
    }

    @Override
    public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest removeRequest) {
        m_mobileDeviceController.removeCameraPicture(removeRequest);
    }

    @Override
    public OrientationInformation getOrientationInfo() {
        return m_mobileDeviceController.getOrientationInfo();
    }

    @Override
    public void setOrientationInfo(OrientationInformation orientationInfo) {
        m_mobileDeviceController.setOrientationInfo(orientationInfo);
    }

    @Override
    public int getSupportedOrientations() {
        return m_mobileDeviceController.getSupportedOrientations();
    }

    @Override
    public void setSupportedOrientations(int supportedOrientations) {
        m_mobileDeviceController.setSupportedOrientations(supportedOrientations);
    }

    @Override
    public int getScrollMode() {
        return m_mobileDeviceController.getScrollMode();
    }

    @Override
    public void setScrollMode(int scrollMode) {
        m_mobileDeviceController.setScrollMode(scrollMode);
    }

    @Override
    public ViewportOriginInfo getViewportOriginInfo() {
        return m_mobileDeviceController.getViewportOriginInfo();
    }

    /**
     * Unlike getViewport, which returns the viewport stored by setViewport, this asks the mobile
     * device controller and does not touch m_threadSafeViewportRef.
     */
    @Override
    public ViewportInfo getViewportInfo() {
        return m_mobileDeviceController.getViewportInfo();
    }

    @Override
    public void setViewportOriginInfo(ViewportOriginInfo newViewportOrigin) {
        m_mobileDeviceController.setViewportOriginInfo(newViewportOrigin);
    }

    @Override
    public void setViewportInfo(ViewportInfo newViewportInfo) {
        m_mobileDeviceController.setViewportInfo(newViewportInfo);
    }

    @Override
    public KeyboardStateInformation getKeyboardStateInformation() {
        return m_mobileDeviceController.getKeyboardStateInformation();
    }

    @Override
    public void showKeyboard(int inputLangFlags, Rect inputRect) {
        m_mobileDeviceController.showKeyboard(inputLangFlags, inputRect);
    }

    @Override
    public void hideKeyboard() {
        m_mobileDeviceController.hideKeyboard();
    }

    @Override
    public void registerBatteryReceiver() {
        m_mobileDeviceController.registerBatteryReceiver();
    }

    @Override
    public void sendSms(MRVCCmdMessageSmsSendRequest sendRequest) {
        m_mobileDeviceController.sendSms(sendRequest);
    }

    @Override
    public void makePhoneCall(MRVCCmdPhoneCallRequest makeCallRequest) {
        m_mobileDeviceController.makePhoneCall(makeCallRequest);
    }

   @Override
    public void showPickerControl(MRVCCmdPickerControlShowRequest showRequest) {
        m_mobileDeviceController.showPickerControl(showRequest);
    }

    @Override
    public void hidePickerControl(int hideCookie) {
        m_mobileDeviceController.hidePickerControl(hideCookie);
    }

    @Override
    public int getPickerControlState() {
        return m_mobileDeviceController.getPickerControlState();
    }

    @Override
    public DeviceDefaults getDeviceDefaults() {
        return m_mobileDeviceController.getDeviceDefaults();
    }

    @Override
    public void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest vdoContextRequest) {
        m_mobileDeviceController.handleVdoContextSetRequest(vdoContextRequest);
    }

    @Override
    public void capturePictureRequest(MRVCCmdCapturePictureRequest pictureRequest) {
        m_mobileDeviceController.capturePictureRequest(pictureRequest);
    }

    @Override
    public void captureVideoRequest(MRVCCmdCaptureVideoRequest videoRequest) {
        m_mobileDeviceController.captureVideoRequest(videoRequest);
    }

    @Override
    public void captureAudioRequest(MRVCCmdCaptureAudioRequest audioRequest) {
        m_mobileDeviceController.captureAudioRequest(audioRequest);
    }

    @Override
    public void captureRemoveRequest(long captureId) {
        m_mobileDeviceController.captureRemoveRequest(captureId);
    }

    @Override
    public boolean removeFilteredCapture(CapturedFiles filteredFile) {
        return m_mobileDeviceController.removeFilteredCapture(filteredFile);
    }

    /* End of IMobileDeviceController implementation */

    /**
     * A rendering control that includes a start and stop so that multiple renderers can be attached while only the
     * active one renders.
     */
    public interface ISessionRenderer {

        /**
         * Called when this renderer becomes the active one in ICACanvas, either on attach or when
         * the renderer above it in the stack is detached.
         */
        void start();

        /**
         * Called before another renderer takes over; the canvas keeps a stopped renderer in its
         * stack and may start it again later.
         */
        void stop();

        void render();

        /**
         * From drawRegion, right and bottom lie one past the last changed column and row.
         */
        void render(int left, int top, int right, int bottom);

        /**
         * The no-op implementation of this interface.
         */
        public static final ISessionRenderer NullRenderer = new ISessionRenderer() {

            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }

            @Override
            public void render() {
            }

            @Override
            public void render(int left, int top, int right, int bottom) {
            }
        };

    }
}
