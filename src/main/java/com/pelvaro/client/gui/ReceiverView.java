/*
 * An image view that shows a session display and passes input on to it. createView stores the
 * viewport factory, session, overlay, input handler and size listener in per-thread slots, then
 * inflates the layout. The ReceiverView in that layout reads the slots in its constructor. It
 * builds the renderer on first attach and answers scroll queries from the session's viewport
 * information. It sends touch, key, trackball and generic motion events to the input handler.
 */
package com.pelvaro.client.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import client.app.res.Colors;
import client.app.res.Ids;
import client.app.res.Layouts;

import com.pelvaro.client.gui.render.DrawCallback;
import com.pelvaro.client.util.ValueFunction;

/**
 * An {@link ImageView} which forwards user input to its input event handler.
 */
@SuppressLint("AppCompatCustomView")
public class ReceiverView extends ImageView {
    /**
     * Built by the stored factory from this view, before any other field is assigned.
     */
    final InputTarget viewport;

    private final SessionDisplay session;

    /**
     * Filled by createView just before inflation; the constructor reads them on the same thread.
     */
    private static final ThreadLocal<ValueFunction<View, InputTarget>> pendingViewportFactory = new ThreadLocal<ValueFunction<View, InputTarget>>();
    private static final ThreadLocal<SessionDisplay> pendingSession = new ThreadLocal<SessionDisplay>();
    private static final ThreadLocal<DrawCallback> pendingOverlay = new ThreadLocal<DrawCallback>();
    private static final ThreadLocal<InputEventHandler> pendingKeyHandler = new ThreadLocal<InputEventHandler>();
    private static final ThreadLocal<SizeChangeListener> pendingSizeListener = new ThreadLocal<SizeChangeListener>();

    private final DrawCallback overlay;
    private final InputEventHandler keyHandler;
    private Renderers.Renderer renderer;
    /**
     * May be null; onSizeChanged checks for that.
     */
    private final SizeChangeListener sizeListener ;

    public ReceiverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.viewport = pendingViewportFactory.get().apply(this);
        session = pendingSession.get();
        overlay = pendingOverlay.get();
        sizeListener = pendingSizeListener.get();


        keyHandler = pendingKeyHandler.get();

        // Disable scrollbars.
        setHorizontalScrollBarEnabled(false);
        // The vertical scrollbar is also turned off.
        setVerticalScrollBarEnabled(false);

        // ImageView skips onDraw unless this flag is cleared, and the renderer draws in onDraw.
        this.setWillNotDraw(false);
    }


    @Override
    protected int computeHorizontalScrollExtent() {
        // The scroll extent is the width of the visible viewport rectangle.
        return this.session.getViewportInfo().getViewportRect().width();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // The scroll offset is the left edge of the viewport rectangle.
        return this.session.getViewportInfo().getViewportRect().left;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return this.session.getViewportInfo().getSessionSize().height();
    }


    @Override
    protected int computeVerticalScrollExtent() {
        // The vertical scroll extent is the height of the viewport rectangle.
        return this.session.getViewportInfo().getViewportRect().height();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // The vertical scroll offset is the top edge of the viewport rectangle.
        return this.session.getViewportInfo().getViewportRect().top;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return this.session.getViewportInfo().getSessionSize().width();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The renderer is made only once, so the acceleration and double-buffering choices from
        // the first attach stay in use.
        if (renderer != null)
            return;

        renderer = Renderers.create(session, isHardwareAccelerated(), ClientSettings.getInstance().isDoubleBufferingEnabled());
    }

    @TargetApi(11)
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The input target fills in the editor settings and then supplies the input connection.
        return viewport.configure(outAttrs).createInputConnection();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Relies on onAttachedToWindow having created the renderer. The overlay callback is passed
        // in so it can draw on top.
        renderer.draw(canvas, overlay);
    }

    /**
     * @see View#onGenericMotionEvent(MotionEvent)
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The handler's return value decides whether the event counts as consumed.
        return keyHandler.onGenericMotionEvent(event);
    }

    /**
     * @see View#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyHandler.onKeyDown(keyCode, event);
    }

    /**
     * @see View#onKeyMultiple(int, int, KeyEvent)
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return keyHandler.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * @see View#onKeyUp(int, KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyHandler.onKeyUp(keyCode, event);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the new and old sizes plus two zero arguments. The superclass method is not
        // called.
        if(sizeListener!= null)
            sizeListener.onSizeChanged(w,h,oldw,oldh,0,0);
    }

    /**
     * @see View#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taking focus on every touch makes later key events come to this view.
        requestFocus();
        return keyHandler.onTouchEvent(event);
    }

    /**
     * @see View#onTrackballEvent(MotionEvent)
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return keyHandler.onTrackballEvent(event);
    }

    /**
     * @see View#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        super.onWindowFocusChanged(hasWindowFocus);
        // Takes focus back when the window regains focus.
        if (hasWindowFocus)
            requestFocus();
    }

    public interface ReceiverComponents {
        ImageSource.Listener getImageListener();
        ReceiverView getView();
        InputTarget getInputTarget();
        RelativeLayout getLayout();
    }

    /**
     * A listener that ties this view to the given image source.
     */
    static ImageSource.Listener createRenderCallback(final ImageSource source, final ReceiverView view) {
        return new ReceiverImageListener(view, source);
    }

    public static ReceiverComponents createView(
            ViewInflater kit,
            ValueFunction<View, InputTarget> viewportFactory,
            SessionDisplay session,
            DrawCallback overlay,
            InputEventHandler keyHandler,
            SizeChangeListener  sizeListener)
    {
        // All five slots must be set before inflation; the view constructor reads them during
        // inflation.
        pendingViewportFactory.set(viewportFactory);
        pendingSession.set(session);
        pendingOverlay.set(overlay);
        pendingKeyHandler.set(keyHandler);
        pendingSizeListener.set(sizeListener);

        RelativeLayout layout = (RelativeLayout)kit.inflate(Layouts.receiverview);
        layout.setBackgroundResource(Colors.background_grey);
        // The splash screen is attached to the root layout, not to the image view.
        SplashScreenHelper.attach(layout);

        ReceiverView view = (ReceiverView) layout.findViewById(Ids.ReceiverView);
        // Groups the found view, the layout and the session for the caller.
        return new ReceiverViewComponents(view, layout, session);
    }
}
