/*
 * Acts as the session's display surface: updatePixels stores the latest frame (array, width,
 * height) under the object lock and asks the active SessionRenderer to draw the changed rectangle.
 * Renderers sit in a stack whose top is active; attachRenderer pushes and starts one and returns a
 * Runnable that detaches it, starting the next one down when the detached one was active. A
 * FlipChain hands frame buffers to drawing code, reading the stored pixels by default or a
 * FlipChainFrameBuffer once setFrameBuffer supplies one. Mobile device calls go to
 * deviceController, and size, latency and reconnect events go to replaceable listeners that fall
 * back to default constants when set to null.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.PointerIcon;
import android.view.View;

import app.geometry.Size;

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
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.gui.ReconnectStatusEvent;
import com.pelvaro.hdx.client.session.SessionSizeListener;
import com.pelvaro.hdx.client.util.IntFlags;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.util.LogFacade;

import com.pelvaro.client.networkmonitor.NetworkLatencyMonitor.ILatencyChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The inherited int value holds the flag word that isSet reads and updateFlags changes.
 */
public class MobileSessionCanvas extends IntValue.ObservableIntValue implements SessionUi, SessionSizeListener, ILatencyChange, CGPReconnectNotifier, IMobileDeviceController {
    private ActionListener hostListener;
    /**
     * Latest frame from updatePixels, stored by reference; pixels, width and height are written
     * together under the object lock.
     */
    private int[] pixels;
    private int width;
    private int height;
    /**
     * Target for setPointerIcon; while it is null, pointer icon changes are dropped.
     */
    private View view = null;
    /**
     * Local viewport behind getViewport and setViewport, kept apart from getViewportInfo and
     * setViewportInfo, which go to deviceController.
     */
    private ViewportInfo viewport = ViewportInfo.s_nullViewportInfo;
    // Reads directly from the pixels last passed to updatePixels.
    private final SessionUi.FlipChain defaultFlipChain = SessionUi.FlipChain.FlipChainLogging.wrapWithLogging(new SessionUi.FlipChain(){
        // One buffer object is reused for every beginDraw; its getters read the canvas fields
        // through the static accessors at call time, so they follow whatever frame updatePixels
        // stored last, without taking the canvas lock.
        private final IReadFrameBuffer frameBuffer = new IReadFrameBuffer(){

            @Override
            public Region GetDirtyRegion() {
                return null;
            }

            @Override
            public int[] getBasePixels() {
                return MobileSessionCanvas.pixelsOf(MobileSessionCanvas.this);
            }

            @Override
            public int getHeight() {
                return MobileSessionCanvas.heightOf(MobileSessionCanvas.this);
            }

            @Override
            public int getWidth() {
                return MobileSessionCanvas.widthOf(MobileSessionCanvas.this);
            }
        };

        // Nothing to release, since beginDraw hands out the same object each time.
        public void endDraw() {
        }

        // Ignores flag and returns the same buffer on every call, nested or not.
        public IReadFrameBuffer beginDraw(boolean flag) {
            return this.frameBuffer;
        }
    });
    /**
     * Chain returned by getFlipChain; it starts as the default and is replaced by setFrameBuffer
     * under the object lock.
     */
    private SessionUi.FlipChain flipChain = defaultFlipChain;
    /**
     * Built over the default chain; setFrameBuffer repoints its source so the reader and
     * getFlipChain use the same chain.
     */
    private FrameBitmapConverter icaBitmapReader;
    /**
     * Renderer stack with the active renderer at index 0 and SessionRenderer.EMPTY at the bottom
     * from the constructor; changes are made while locking the list itself.
     */
    private final List renderers = new ArrayList();
    /**
     * Volatile because render calls read it without the list lock; it holds EMPTY while a switch
     * stops one renderer and starts another.
     */
    private volatile SessionRenderer activeRenderer;
    /**
     * These delegates start as their interfaces' default constants and their setters turn null
     * into those constants, so the forwarding methods call them without checks.
     */
    private volatile SessionSizeListener rendererListener;
    private volatile ILatencyChange cursorListener;
    private volatile CGPReconnectNotifier reconnectNotifier;
    private volatile IMobileDeviceController deviceController;
    /**
     * Changed in place by setSize; getViewportSize hands out a new Size object rather than this
     * field.
     */
    private final Size viewportSize;
    private final SessionUi.CursorListener cursor;
    /**
     * Multi-renderer that runAndAttach fills and attaches; getSessionState exposes it.
     */
    private final MultipleCanvasRenderer sessionState;

    /**
     * Initial viewport size, 16 by 16, until setSize is called.
     */
    private static final Size DEFAULT_SIZE = new Size(16, 16);

    /**
     * Forwards to deviceController, as do the other mobile device methods below; until
     * setDeviceController is called it is NullMobileDeviceController.
     */
    @Override
    public boolean removeCameraPicture(int pictureId) {
        return deviceController.removeCameraPicture(pictureId);
    }

    @Override
    public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest request) {
        deviceController.removeCameraPicture(request);
    }

    /**
     * EMPTY is pushed before any renderer can be attached, so detaching any renderer pushed later
     * still leaves an entry at index 0 to fall back to.
     */
    public MobileSessionCanvas(SessionUi.CursorListener cursorListener) {
        this.icaBitmapReader = new FrameBitmapConverter(this.defaultFlipChain);
        SessionRenderer sessionRenderer = SessionRenderer.EMPTY;
        this.renderers.add(0, sessionRenderer);
        this.activeRenderer = sessionRenderer;
        this.rendererListener = SessionSizeListener.NONE;
        this.cursorListener = ILatencyChange.NullLatencyChange;
        this.reconnectNotifier = CGPReconnectNotifier.DISCARD;
        this.deviceController = IMobileDeviceController.NullMobileDeviceController;
        this.viewportSize = new Size(DEFAULT_SIZE);
        this.cursor = cursorListener;
        // Initial flag word; later read by isSet and changed through updateFlags.
        this.setValue(-1073741824);
        this.sessionState = new MultipleCanvasRenderer();
    }

    /**
     * Reads the volatile activeRenderer once per call, so a frame arriving during a switch goes to
     * whichever renderer is active at that moment, possibly EMPTY.
     */
    private void renderRegion(int left, int top, int right, int bottom) {
        this.activeRenderer.render(left, top, right, bottom);
    }

    /**
     * Static accessors used by the default chain's buffer; they read the fields directly, without
     * the object lock.
     */
    static int[] pixelsOf(MobileSessionCanvas mobileSessionCanvas) {
        return mobileSessionCanvas.pixels;
    }

    static int heightOf(MobileSessionCanvas mobileSessionCanvas) {
        return mobileSessionCanvas.height;
    }

    static int widthOf(MobileSessionCanvas mobileSessionCanvas) {
        return mobileSessionCanvas.width;
    }

    /**
     * Removes the first matching stack entry, and only when that renderer was active does it stop
     * it and start the new top. Example: stack [B, A, EMPTY] with B active; detaching A gives [B,
     * EMPTY] with no start or stop, while detaching B instead gives [A, EMPTY] with B stopped and
     * A started.
     */
    private void detachRenderer(SessionRenderer sessionRenderer) {
        synchronized (this.renderers) {
            this.renderers.remove(sessionRenderer);
            SessionRenderer previousRenderer = this.activeRenderer;
            if (previousRenderer == sessionRenderer) {
                SessionRenderer nextRenderer = (SessionRenderer) this.renderers.get(0);
                // EMPTY is active during the stop and start, so renders arriving meanwhile are
                // dropped instead of reaching a renderer mid-switch.
                this.activeRenderer = SessionRenderer.EMPTY;
                previousRenderer.stop();
                nextRenderer.start();
                this.activeRenderer = nextRenderer;
            }
        }
    }

    public void onPresentRegion(int left, int top, int regionWidth, int regionHeight, boolean flag) {
    }

    /**
     * Runs the supplier while holding the canvas lock, the same lock updatePixels takes to swap
     * pixels, width and height, so the supplier sees all three from one frame.
     */
    public Bitmap getBitmapSync(Supplier supplier) {
        synchronized (this) {
            return (Bitmap) supplier.get();
        }
    }

    /**
     * Registers every map entry with sessionState by key before running runnable, then attaches
     * sessionState as the active renderer and returns its detach Runnable.
     */
    public Runnable runAndAttach(Runnable runnable, Map map) {
        // The map is raw; a value that isn't a SessionRenderer makes the cast throw
        // ClassCastException.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            this.sessionState.addRenderer(entry.getKey(), (SessionRenderer) entry.getValue());
        }
        runnable.run();
        return this.attachRenderer(this.sessionState);
    }

    /**
     * Asks the active renderer for a full redraw without storing new pixels.
     */
    public void render2() {
        this.activeRenderer.render();
    }

    /**
     * Synchronized so reading getAsInt and writing the result happen as one step, and two threads
     * changing different bits can't overwrite each other.
     */
    public synchronized boolean updateFlags(int flags, boolean set) {
        return super.setValue(IntFlags.BitUtils.withBits(getAsInt(), flags, set));
    }

    public void setHostListener(ActionListener clientListener) {
        this.hostListener = clientListener;
    }

    public void setPointerIcon(PointerIcon pointerIcon) {
        // Local copy, so a concurrent setView(null) between the check and the call can't cause a
        // NullPointerException.
        View view = this.view;
        if (view != null) {
            view.setPointerIcon(pointerIcon);
        }
    }

    /**
     * Null restores the default chain. Otherwise the new chain is reference counted: nested
     * beginDraw calls share one buffer, and only the endDraw that brings the count back to zero
     * calls EndDrawToScreen. Example: begin, begin, end, end gives one BeginDrawToScreen and one
     * EndDrawToScreen, on the second end.
     */
    public synchronized void setFrameBuffer(final FlipChainFrameBuffer flipChainFrameBuffer) {
        SessionUi.FlipChain flipChain = flipChainFrameBuffer == null ? this.defaultFlipChain : SessionUi.FlipChain.FlipChainLogging.wrapWithLogging(new SessionUi.FlipChain(){
            private int refCount = 0;
            private IReadFrameBuffer buffer = null;

            public void endDraw() {
                this.refCount = -1 + this.refCount;
                if (this.refCount == 0) {
                    flipChainFrameBuffer.EndDrawToScreen();
                    // Cleared so the next beginDraw opens a fresh buffer instead of reusing an
                    // ended one.
                    this.buffer = null;
                }
            }

            public IReadFrameBuffer beginDraw(boolean flag) {
                if (this.buffer == null) {
                    // Flag is inverted before it reaches BeginDrawToScreen; a nested call's flag
                    // has no effect because the buffer is already open.
                    this.buffer = flipChainFrameBuffer.BeginDrawToScreen(!flag);
                }
                ++this.refCount;
                return this.buffer;
            }
        });
        this.flipChain = flipChain;
        // Keeps the bitmap reader on the chain that getFlipChain now returns.
        this.icaBitmapReader.setFrameBufferSource(flipChain);
    }

    /**
     * Changes viewportSize in place with no range check.
     */
    public void setSize(int width, int height) {
        this.viewportSize.setSize(width, height);
    }

    /**
     * Only 4 and 5 pass silently; any other value writes a debug log, and no field changes in
     * either case.
     */
    public synchronized void setColorMode(int colorMode) {
        switch (colorMode) {
            default: {
                LogFacade.logDebug("HostSizeChanged", "Invalid color mode detected");
                break;
            }
            case 4: 
            case 5: {
                break;
            }
        }
    }

    /**
     * Sets only the local viewport read by getViewport; unlike setViewportInfo it does not reach
     * deviceController.
     */
    protected synchronized void setViewport(ViewportInfo viewportInfo) {
        this.viewport = viewportInfo;
    }

    @Override
    public void cameraPictureTakeRequest(int requestId) {
        this.deviceController.cameraPictureTakeRequest(requestId);
    }

    @Override
    public void captureAudioRequest(MRVCCmdCaptureAudioRequest request) {
        this.deviceController.captureAudioRequest(request);
    }

    @Override
    public void capturePictureRequest(MRVCCmdCapturePictureRequest request) {
        this.deviceController.capturePictureRequest(request);
    }

    @Override
    public void captureRemoveRequest(long captureId) {
        this.deviceController.captureRemoveRequest(captureId);
    }

    @Override
    public void captureVideoRequest(MRVCCmdCaptureVideoRequest request) {
        this.deviceController.captureVideoRequest(request);
    }

    @Override
    public void onSessionSizeChanged(int width, int height) {
        // Forwards to the listener from setRendererListener, SessionSizeListener.NONE until one is
        // set.
        this.rendererListener.onSessionSizeChanged(width, height);
    }

    @Override
    public void onLatencyChange(int value) {
        // Forwards to the listener from setCursorListener, NullLatencyChange by default.
        this.cursorListener.onLatencyChange(value);
    }

    @Override
    public int getButtonTarget(int button) {
        return this.deviceController.getButtonTarget(button);
    }

    @Override
    public String getCameraImageFileLocation(int pictureId) {
        return this.deviceController.getCameraImageFileLocation(pictureId);
    }

    @Override
    public long getCameraPictureSize(int pictureId) {
        return this.deviceController.getCameraPictureSize(pictureId);
    }

    @Override
    public SessionUi.CursorListener getCursor() {
        // The constructor's listener; the field is final, so it is fixed for the canvas's life.
        return this.cursor;
    }

    @Override
    public int getDefaultScrollMode() {
        return this.deviceController.getDefaultScrollMode();
    }

    @Override
    public DeviceDefaults getDeviceDefaults() {
        return this.deviceController.getDeviceDefaults();
    }

    @Override
    public DeviceInputInformation getDeviceInputInformation() {
        return this.deviceController.getDeviceInputInformation();
    }

    @Override
    public MrVcDisplayInfo getDisplayInfo() {
        return this.deviceController.getDisplayInfo();
    }

    @Override
    public synchronized SessionUi.FlipChain getFlipChain() {
        return this.flipChain;
    }

    @Override
    public IcaBitmapReader getIcaBitmapReader() {
        // Returns the same converter for the canvas's life; setFrameBuffer changes its source
        // rather than replacing it.
        return this.icaBitmapReader;
    }

    @Override
    public KeyboardStateInformation getKeyboardStateInformation() {
        return this.deviceController.getKeyboardStateInformation();
    }

    @Override
    public OrientationInformation getOrientationInfo() {
        return this.deviceController.getOrientationInfo();
    }

    @Override
    public int getOrientationMask() {
        return this.deviceController.getOrientationMask();
    }

    @Override
    public int getPickerControlState() {
        return this.deviceController.getPickerControlState();
    }

    @Override
    public int getScrollMode() {
        return this.deviceController.getScrollMode();
    }

    @Override
    public int getSupportedInputRemapMask() {
        return this.deviceController.getSupportedInputRemapMask();
    }

    @Override
    public int getSupportedOrientations() {
        return this.deviceController.getSupportedOrientations();
    }

    @Override
    public int getSupportedOrientationsMask() {
        return this.deviceController.getSupportedOrientationsMask();
    }

    @Override
    public int getSupportedScrollModes() {
        return this.deviceController.getSupportedScrollModes();
    }

    @Override
    public synchronized ViewportInfo getViewport() {
        return this.viewport;
    }

    @Override
    public ViewportInfo getViewportInfo() {
        // Comes from deviceController, not from the viewport field behind getViewport.
        return this.deviceController.getViewportInfo();
    }

    @Override
    public ViewportOriginInfo getViewportOriginInfo() {
        return this.deviceController.getViewportOriginInfo();
    }

    @Override
    public void handleVdoContextSetRequest(MRVCCmdVdoContextSetRequest request) {
        this.deviceController.handleVdoContextSetRequest(request);
    }

    @Override
    public void hideKeyboard() {
        this.deviceController.hideKeyboard();
    }

    @Override
    public void hidePickerControl(int controlId) {
        this.deviceController.hidePickerControl(controlId);
    }

    @Override
    public void onCgpReconnect2(ReconnectStatusEvent reconnectStatusEvent) {
        // Forwards to the notifier from setReconnectNotifier, CGPReconnectNotifier.DISCARD by
        // default.
        this.reconnectNotifier.onCgpReconnect2(reconnectStatusEvent);
    }

    @Override
    public boolean isSet(int flags) {
        return IntFlags.BitUtils.hasAll(this.getAsInt(), flags);
    }

    @Override
    public void makePhoneCall(MRVCCmdPhoneCallRequest request) {
        this.deviceController.makePhoneCall(request);
    }

    void setCursorListener(ILatencyChange inputSink) {
        this.cursorListener = inputSink == null ? ILatencyChange.NullLatencyChange : inputSink;
    }

    public void setDeviceController(IMobileDeviceController controller) {
        // Null maps to NullMobileDeviceController, so the forwarding methods keep working after a
        // controller is removed.
        this.deviceController = controller == null ? IMobileDeviceController.NullMobileDeviceController : controller;
    }

    public void setView(View view) {
        // May be null, in which case setPointerIcon does nothing.
        this.view = view;
    }

    @Override
    public void registerBatteryReceiver() {
        this.deviceController.registerBatteryReceiver();
    }

    @Override
    public boolean removeFilteredCapture(CapturedFiles capturedFiles) {
        return this.deviceController.removeFilteredCapture(capturedFiles);
    }

    void setReconnectNotifier(CGPReconnectNotifier notifier) {
        this.reconnectNotifier = notifier == null ? CGPReconnectNotifier.DISCARD : notifier;
    }

    @Override
    public void sendSms(MRVCCmdMessageSmsSendRequest request) {
        this.deviceController.sendSms(request);
    }

    @Override
    public void setButtonTarget(int target) {
        this.deviceController.setButtonTarget(target);
    }

    @Override
    public void setMrVcEventsCallback(IMrVcEventsCallback callback) {
        this.deviceController.setMrVcEventsCallback(callback);
    }

    @Override
    public void setOrientationInfo(OrientationInformation orientationInformation) {
        this.deviceController.setOrientationInfo(orientationInformation);
    }

    @Override
    public void setScrollMode(int scrollMode) {
        this.deviceController.setScrollMode(scrollMode);
    }

    @Override
    public void setSupportedOrientations(int orientations) {
        this.deviceController.setSupportedOrientations(orientations);
    }

    @Override
    public void setViewportInfo(ViewportInfo viewportInfo) {
        this.deviceController.setViewportInfo(viewportInfo);
    }

    @Override
    public void setViewportOriginInfo(ViewportOriginInfo viewportOriginInfo) {
        this.deviceController.setViewportOriginInfo(viewportOriginInfo);
    }

    @Override
    public void showKeyboard(int keyboardType, Rect rect) {
        this.deviceController.showKeyboard(keyboardType, rect);
    }

    @Override
    public void showPickerControl(MRVCCmdPickerControlShowRequest request) {
        this.deviceController.showPickerControl(request);
    }

    /**
     * Pushes the renderer on top and makes it active even if it is already in the stack; it then
     * appears twice, and each detach removes one copy. Null is rejected with a RuntimeException
     * before the lock is taken.
     */
    public Runnable attachRenderer(final SessionRenderer sessionRenderer) {
        if (sessionRenderer == null) {
            throw new RuntimeException("Attempt to attach a null ISessionRenderer to ICanvas");
        }
        synchronized (this.renderers) {
            this.renderers.add(0, sessionRenderer);
            SessionRenderer previousRenderer = this.activeRenderer;
            // EMPTY is active while the previous renderer stops and the new one starts, so
            // concurrent render calls are dropped in that window.
            this.activeRenderer = SessionRenderer.EMPTY;
            previousRenderer.stop();
            sessionRenderer.start();
            this.activeRenderer = sessionRenderer;
            // If later renderers were pushed above this one, running the handle removes it from
            // below them and leaves the active renderer as it is.
            return new Runnable(){

                public void run() {
                    MobileSessionCanvas.this.detachRenderer(sessionRenderer);
                }
            };
        }
    }

    protected void setRendererListener(SessionSizeListener sessionSizeListener) {
        // Null maps to SessionSizeListener.NONE.
        this.rendererListener = sessionSizeListener == null ? SessionSizeListener.NONE : sessionSizeListener;
    }

    @Override
    public void updateCoveredWindowState(boolean covered, android.graphics.Rect rect) {
        this.deviceController.updateCoveredWindowState(covered, rect);
    }

    public void clearHostListener() {
        this.hostListener = null;
    }

    public void updatePixels(int left, int top, int regionWidth, int regionHeight, int frameWidth, int frameHeight, int[] framePixels) {
        synchronized (this) {
            // Stores the caller's array itself, not a copy, so later writes into it show through
            // the default chain's buffer.
            this.pixels = framePixels;
            this.width = frameWidth;
            this.height = frameHeight;
        }
        // Runs after the lock is released; width and height become right and bottom edges, so left
        // 10, top 20, width 100, height 50 render (10, 20, 110, 70).
        this.renderRegion(left, top, left + regionWidth, top + regionHeight);
    }

    public Size getViewportSize() {
        return new Size(this.viewportSize);
    }

    public MultipleCanvasRenderer getSessionState() {
        return this.sessionState;
    }

    /**
     * A stack entry of the canvas: start and stop are called as it becomes or stops being active,
     * the four-argument render redraws a rectangle given by its edges, and render with no
     * arguments redraws everything.
     */
    public static interface SessionRenderer {
        /**
         * Does nothing; it sits at the bottom of the stack and is active during switches.
         */
        public static final SessionRenderer EMPTY = new SessionRenderer(){

            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }

            @Override
            public void render(int left, int top, int right, int bottom) {
            }

            @Override
            public void render() {
            }
        };

        public void start();

        public void stop();

        public void render(int left, int top, int right, int bottom);

        public void render();
    }

}
