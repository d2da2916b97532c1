/*
 * Extended-screen receiver view that routes keyboard, touch and motion input to an InputListener,
 * draws session frames through a lazily created renderer, and reports scroll and size changes from
 * the viewport. Its collaborators cannot be passed through the inflation constructor, so create
 * stores them in thread-locals and the init block reads them back. create must therefore run on
 * the same thread, before the view is constructed. The renderer is made on first attach and used
 * by every onDraw.
 */
package com.pelvaro.hdx.client.gui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.RelativeLayout
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.gui.resizingExperience.AutoCachePainter
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingType
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingUtil
import com.pelvaro.hdx.client.gui.sessionUiConnection.ReceiverViewFactories
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.gui.sessionUiConnection.SizeChangeListener
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewSessionRenderer
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer
import com.pelvaro.hdx.client.util.Transformer2
import app.input.InputListener
import app.input2.BaseSessionConnection
import app.receiver.ReceiverConfigHolder
import app.receiver.ReceiverViewUtils
import app.receiver.ViewFinder
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds

@SuppressLint("AppCompatCustomView")
class ReceiverViewExtendedScreen(context: Context?, attrs: AttributeSet?) :
    ReceiverViewBase(context, attrs) {
    private val eventMapper: InputListener

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection {
        // Requires the input connection built in init to be non-null; otherwise the !! throws.
        return baseReceiverInputConnection!!.applyEditorInfo(outAttrs).buildConnection()
    }

    @SuppressLint("MissingSuperCall")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyUp(keyCode, event)
    }

    @SuppressLint("MissingSuperCall")
    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyMultiple(keyCode, repeatCount, event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return eventMapper.onGenericMotionEvent(event)
    }

    @SuppressLint("MissingSuperCall", "ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Taking focus on touch makes later key events arrive at this view.
        this.requestFocus()
        return eventMapper.onTouchEvent(event)
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return eventMapper.onTrackballEvent(event)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        eventMapper.onWindowFocusChanged(hasWindowFocus)
        // Regaining window focus also reclaims view focus so keys keep reaching the event mapper.
        if (hasWindowFocus) requestFocus()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.requestFocus()
        // The null check keeps a single renderer across detach and re-attach.
        if (renderer == null) {
            renderer = ViewSessionRenderer.createSessionRenderer(
                canvas, isHardwareAccelerated, ReceiverConfigHolder.getSettings().getShowOnlyMostRecentFrameValue()
            )
            // When the skip flag is set, frames are directed to an AutoCachePainter target.
            if (ResizingUtil.isSkipOnce) {
                renderer!!.setFrameTarget(AutoCachePainter())
            }
            renderer!!.logMessage("ExtendedScreen")
        }
        // Schedules a first draw now that the renderer exists.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Relies on onAttachedToWindow having created the renderer; a view is only drawn while
        // attached.
        renderer!!.drawFrame(canvas, viewPortContainer)
    }

    private var renderer: ViewSessionRenderer.FrameRenderer? = null
    private val sizeListener: SizeChangeListener?

    override fun computeHorizontalScrollExtent(): Int {
        // The scroll methods map the session onto scroll units: with a 1920-wide session and a
        // 960-wide viewport whose left edge is 480, range is 1920, extent 960 and offset 480, so
        // the thumb covers half the track starting a quarter of the way in.
        return viewportInfo.viewportRect.width()
    }

    override fun computeHorizontalScrollOffset(): Int {
        return viewportInfo.viewportRect.left
    }

    override fun computeHorizontalScrollRange(): Int {
        return viewportInfo.sessionSize.width()
    }

    override fun computeVerticalScrollExtent(): Int {
        return viewportInfo.viewportRect.height()
    }

    override fun computeVerticalScrollOffset(): Int {
        return viewportInfo.viewportRect.top
    }

    override fun computeVerticalScrollRange(): Int {
        return viewportInfo.sessionSize.height()
    }

    public override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // Reports the extended-screen resizing type before forwarding the new size; super is not
        // called and the listener gets 0 for the last two arguments.
        SessionUiController.getInstance().onResizingType(ResizingType.ExtendedScreen)
        if (sizeListener != null) sizeListener.onSizeChanged3(width, height, oldWidth, oldHeight, 0, 0)
    }

    override val rendererViewport: ViewportInfo
        get() = viewPortContainer.getViewportInfo()

    val viewportInfo: ViewportInfo
        get() = canvas.viewportInfo2

    init {
        // Each value comes from the thread-locals set in create; if create did not run first on
        // this thread, the lookups return null.
        baseReceiverInputConnection = inputConnectionFactoryLocal.get().apply(this) as BaseSessionConnection?
        canvas = canvasLocal.get()
        viewPortContainer = viewPortContainerLocal.get()
        sizeListener = sizeListenerLocal.get()
        eventMapper = eventMapperLocal.get()

        this.setHorizontalScrollBarEnabled(false)
        this.setVerticalScrollBarEnabled(false)
        // Clearing the will-not-draw flag makes sure onDraw is invoked for this view.
        this.setWillNotDraw(false)
    }

    companion object {
        // Constructor arguments handed to the view while its layout is inflated
        private val inputConnectionFactoryLocal = ThreadLocal<Transformer2>()
        private val canvasLocal = ThreadLocal<ViewportRenderer>()
        private val viewPortContainerLocal = ThreadLocal<ViewportAccess>()
        private val sizeListenerLocal = ThreadLocal<SizeChangeListener>()
        private val eventMapperLocal = ThreadLocal<InputListener>()
        /**
         * The thread-locals are not cleared afterwards, so a later construction on this thread
         * picks up the same collaborators. The view with the receiver view id must be a
         * ReceiverViewExtendedScreen, or the cast throws.
         */
        fun create(
            layoutInflater: ViewFinder,
            inputConnectionFactory: Transformer2,
            canvas: ViewportRenderer,
            viewPortContainer: ViewportAccess,
            eventMapper: InputListener,
            sizeListener: SizeChangeListener?
        ): ReceiverViewFactories.ReceiverViewHandle {
            inputConnectionFactoryLocal.set(inputConnectionFactory)
            canvasLocal.set(canvas)
            viewPortContainerLocal.set(viewPortContainer)
            eventMapperLocal.set(eventMapper)
            sizeListenerLocal.set(sizeListener)
            val receiverLayout: RelativeLayout =
                layoutInflater.findViewById(LayoutIds.extendedScreen) as RelativeLayout
            receiverLayout.setBackgroundResource(DrawableIds.receiverBackground)
            ReceiverViewUtils.setLowProfileUi(receiverLayout)
            val receiverView: ReceiverViewBase =
                receiverLayout.findViewById<View>(ViewIds.receiverView) as ReceiverViewExtendedScreen
            receiverView.receiverLayout = receiverLayout
            return ReceiverViewFactories.createHandle(receiverView)
        }
    }
}
