/*
 * Hosts the remote session image in the main receiver window and routes input from it.
 * createContent stores the connection factory, viewport renderer, viewport access, input listener
 * and size listener in thread-local holders. It then picks the layout background and finds the
 * ReceiverView. The constructor takes those holders, builds the input connection through the
 * factory and clears them. Drawing goes through a frame renderer created on first attach. Key,
 * touch, trackball and generic motion events go to the input listener, and size changes are
 * reported with the current viewport offset.
 */
package com.pelvaro.hdx.client.gui;

import app.input2.BaseSessionConnection;
import app.inspect.DeviceType;
import app.input.InputListener;
import app.input.KeyDispatcher;
import app.receiver.ReceiverConfigHolder;
import app.receiver.ReceiverViewUtils;
import app.receiver.ViewFinder;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import com.pelvaro.hdx.client.accessibility.AccessibilityUtil;
import com.pelvaro.hdx.client.accessibility.CitrixCustomAccessibilityService;
import com.pelvaro.hdx.client.accessibility.TwoFingerGestureDetector;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingType;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingUtil;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ReceiverViewFactories;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SizeChangeListener;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewSessionRenderer;
import com.pelvaro.hdx.client.util.Transformer2;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.util.LogFacade;

import java.util.HashMap;

@SuppressLint("AppCompatCustomView")
public class ReceiverView extends ReceiverViewBase {
    // Constructor arguments handed over to the view inflated in createContent
    private static final ThreadLocal connectionFactoryHolder = new ThreadLocal();
    private static final ThreadLocal inputHandlerHolder = new ThreadLocal();
    private static final ThreadLocal sessionStateHolder = new ThreadLocal();
    private static final ThreadLocal sizeListenerHolder = new ThreadLocal();
    private static final ThreadLocal viewportHolder = new ThreadLocal();
    /**
     * One detector per view; it receives only two-pointer touches, and only while touch
     * exploration and the custom accessibility service are both on.
     */
    TwoFingerGestureDetector accessibilityHelper = new TwoFingerGestureDetector(getContext());
    /**
     * May stay null, in which case onKeyPreIme forwards nothing.
     */
    private KeyDispatcher keyEventTarget;
    /**
     * Per-view flag set by the first reportMultiTouch call, so the analytics event is sent at most
     * once per view.
     */
    protected boolean multiTouchReported = false;
    /**
     * Must be set through setMenuLayout before a qualifying two-finger accessibility touch
     * arrives, because onTouchEvent looks up the menu button in it.
     */
    private View menuLayout;
    private final InputListener inputHandler;
    private ViewSessionRenderer.FrameRenderer renderer;
    private final SizeChangeListener sizeChangeListener;

    @Override
    protected int computeHorizontalScrollExtent() {
        // Extent and offset come from the viewport rectangle held by the viewport renderer; scroll
        // bars themselves are disabled in the constructor.
        return this.canvas.getViewportInfo2().getViewportRect().width();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return this.canvas.getViewportInfo2().getViewportRect().left;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return this.canvas.getViewportInfo2().getSessionSize().height();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return this.canvas.getViewportInfo2().getViewportRect().height();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return this.canvas.getViewportInfo2().getViewportRect().top;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return this.canvas.getViewportInfo2().getSessionSize().width();
    }

    public ReceiverView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The factory receives this view and its result is cast to BaseSessionConnection; if a
        // holder was never set on this thread, reading it here throws NullPointerException.
        setBaseReceiverInputConnection((BaseSessionConnection) ((Transformer2) connectionFactoryHolder.get()).apply(this));
        this.canvas = (ViewportRenderer) sessionStateHolder.get();
        this.viewPortContainer = (ViewportAccess) viewportHolder.get();
        this.sizeChangeListener = (SizeChangeListener) sizeListenerHolder.get();
        this.inputHandler = (InputListener) inputHandlerHolder.get();
        // The input listener is handed the connection just built from the factory.
        this.inputHandler.setInputConnection2(getBaseReceiverInputConnection());
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWillNotDraw(false);
        // Holders are cleared once read, so each ReceiverView construction needs a fresh
        // createContent call on the same thread.
        connectionFactoryHolder.remove();
        sessionStateHolder.remove();
        inputHandlerHolder.remove();
        viewportHolder.remove();
        sizeListenerHolder.remove();
    }

    public static ReceiverViewFactories.ReceiverViewHandle createContent(ViewFinder viewFinder, Transformer2 transformer2, ViewportRenderer viewportRenderer, ViewportAccess viewportAccess, InputListener inputListener, SizeChangeListener sizeChangeListener2, KeyDispatcher keyDispatcher) {
        // The holders must be filled before the ReceiverView is constructed on this thread,
        // because its constructor reads and clears them.
        connectionFactoryHolder.set(transformer2);
        sessionStateHolder.set(viewportRenderer);
        viewportHolder.set(viewportAccess);
        inputHandlerHolder.set(inputListener);
        sizeListenerHolder.set(sizeChangeListener2);
        RelativeLayout relativeLayout = (RelativeLayout) viewFinder.findViewById(LayoutIds.receiverView);
        // On edge-case devices the background is cleared before the alternate drawable is set;
        // other devices use the standard session background.
        if (DeviceType.INSTANCE.isEdgeCaseDevice()) {
            relativeLayout.setBackground(null);
            relativeLayout.setBackgroundResource(DrawableIds.sessionBackgroundAlt);
        } else {
            relativeLayout.setBackgroundResource(DrawableIds.sessionBackground);
        }
        ReceiverViewUtils.setLowProfileUi(relativeLayout);
        ReceiverView receiverView = (ReceiverView) relativeLayout.findViewById(ViewIds.receiverView);
        // receiverLayout and keyEventTarget are assigned after construction, so neither is
        // available inside the constructor.
        receiverView.receiverLayout = relativeLayout;
        receiverView.keyEventTarget = keyDispatcher;
        return ReceiverViewFactories.Factory.createHandle(receiverView);
    }

    public boolean reportMultiTouch(MotionEvent motionEvent) {
        // Only the first call per view sends the event; later calls return false. It runs on every
        // touch event, whatever the pointer count.
        if (this.multiTouchReported) {
            return false;
        }
        HashMap hashMap = new HashMap();
        int toolType = motionEvent.getToolType(0);
        // Only pointer 0's tool type is read: types 1 and 3 are reported as touchScreen, 2 as
        // stylus, and any other value as na.
        if (toolType == 1) {
            hashMap.put("source", "touchScreen");
        } else if (toolType == 2) {
            hashMap.put("source", "stylus");
        } else if (toolType != 3) {
            hashMap.put("source", "na");
        } else {
            hashMap.put("source", "touchScreen");
        }
        hashMap.put("manufacturer", motionEvent.getDevice().getName());
        TapAnalytics.sendEventWithMap(TapEventName.FEATURE_VC_MULTITOUCH, hashMap);
        this.multiTouchReported = true;
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.renderer == null) {
            // Created once, on first attach, using the hardware-acceleration state at that moment
            // and the show-only-most-recent-frame setting; onDraw depends on it.
            this.renderer = ViewSessionRenderer.createSessionRenderer(this.canvas, isHardwareAccelerated(), ReceiverConfigHolder.getSettings().getShowOnlyMostRecentFrameValue());
            this.renderer.logMessage(ResizingType.MainWindow.name());
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Each request applies the editor's info to the base connection and builds a new input
        // connection from it.
        return getBaseReceiverInputConnection().applyEditorInfo(editorInfo).buildConnection();
    }

    @Override
    protected void onDraw(Canvas canvas2) {
        this.renderer.drawFrame(canvas2, this.viewPortContainer);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        return this.inputHandler.onGenericMotionEvent(motionEvent);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        super.onInitializeAccessibilityEvent(accessibilityEvent);
        LogFacade.logVerbose(AccessibilityUtil.TAG, " RV " + accessibilityEvent.toString());
        // One event type turns gesture passthrough on and sets the content description, the other
        // turns it off, and any other type is only logged.
        if (accessibilityEvent.getEventType() == 32768) {
            AccessibilityUtil.sendPassthroughEvent(getContext(), "Gesture passthrough on", 4194304);
            setContentDescription(getContext().getString(ResourceIds.receiverViewDescription));
        } else if (accessibilityEvent.getEventType() == 65536) {
            AccessibilityUtil.sendPassthroughEvent(getContext(), "Gesture passthrough off", 4194304);
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        return this.inputHandler.onKeyDown(i, keyEvent);
    }

    @Override
    public boolean onKeyMultiple(int i, int i2, KeyEvent keyEvent) {
        return this.inputHandler.onKeyMultiple(i, i2, keyEvent);
    }

    @Override
    public boolean onKeyPreIme(int i, KeyEvent keyEvent) {
        // The dispatcher sees the key first, but its result is ignored and the super result is
        // returned, so it does not consume the key.
        KeyDispatcher keyDispatcher = this.keyEventTarget;
        if (keyDispatcher != null) {
            keyDispatcher.dispatchKeyEvent(keyEvent);
        }
        return super.onKeyPreIme(i, keyEvent);
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        return this.inputHandler.onKeyUp(i, keyEvent);
    }

    @Override
    public void onSizeChanged(int i, int i2, int i3, int i4) {
        // The main-window resizing type is recorded unless ResizingUtil says the change from (i3,
        // i4) to (i, i2) should skip it.
        if (!ResizingUtil.Companion.isSkipResizingExperienceRequired(i, i2, i3, i4)) {
            SessionUiController.getInstance().onResizingType(ResizingType.MainWindow);
        }
        if (this.sizeChangeListener != null) {
            // The listener gets the new and old sizes plus the viewport offset read at this
            // moment.
            Point viewportOffset = ReceiverViewUtils.getViewportOffset(this.viewPortContainer);
            this.sizeChangeListener.onSizeChanged3(i, i2, i3, i4, viewportOffset.x, viewportOffset.y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        requestFocus();
        // Only exactly-two-pointer events reach the accessibility detector, and menuLayout must
        // already be set when they do.
        if (motionEvent.getPointerCount() == 2 && AccessibilityUtil.isTouchExplorationEnabled2(getContext())
                && AccessibilityUtil.isServiceEnabled(getContext(), CitrixCustomAccessibilityService.class.getCanonicalName())) {
            this.accessibilityHelper.onTouchEvent(this.menuLayout.findViewById(ViewIds.menuButton), motionEvent);
        }
        reportMultiTouch(motionEvent);
        // The listener's result decides whether the touch is consumed; the result of the analytics
        // call is not used.
        return this.inputHandler.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent) {
        return this.inputHandler.onTrackballEvent(motionEvent);
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        this.inputHandler.onWindowFocusChanged(z);
        // After the listener is told, gaining window focus makes the view request focus again.
        if (z) {
            requestFocus();
        }
    }

    public void setMenuLayout(View view) {
        this.menuLayout = view;
    }

    public void setReceiverViewKeyEvents(KeyDispatcher keyDispatcher) {
        this.keyEventTarget = keyDispatcher;
    }
}
