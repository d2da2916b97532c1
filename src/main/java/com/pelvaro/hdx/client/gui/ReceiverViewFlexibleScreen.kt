/*
 * Provides an ImageView that shows a remote session screen and forwards all input to an event
 * mapper. Its collaborators are not passed to the constructor. createScreenComponents stores them
 * in thread-local holders and then inflates the layout, and inflation constructs this view on the
 * same thread, whose field initializers read those holders. The holders must therefore be filled
 * on that thread before inflation. Scroll-bar metrics come from the canvas's viewport info, and
 * drawing goes through a renderer created on first attach. The init block publishes the viewport
 * container in a companion field, which ClippingRenderer reads when it maps invalid session
 * regions to view coordinates.
 */
package com.pelvaro.hdx.client.gui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ImageView
import android.widget.RelativeLayout
import com.pelvaro.client.module.vd.mobilevc.ViewportContainer
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.hdx.client.R
import com.pelvaro.hdx.client.gui.RenderSurface.Renderer
import com.pelvaro.hdx.client.gui.ScreenRenderer.Drawer
import com.pelvaro.hdx.client.util.InputConnectionFactory

@SuppressLint("AppCompatCustomView")
class ReceiverViewFlexibleScreen(
    context: Context?,
    attrs: AttributeSet?
) : ImageView(context, attrs) {
    /**
     * Each holder's get() returns whatever createScreenComponents last set on the current thread,
     * so these values are fixed when the view is constructed.
     */
    private val inputConnection = inputConnectionFactoryHolder.get().apply(this)
    private val canvas: ScreenCanvas = canvasHolder.get()
    private val viewportContainer: ViewportContainer = viewportContainerHolder.get()
    private val eventMapper: EventMapper = eventMapperHolder.get()
    /**
     * The size listener may be absent; when it is null, onSizeChanged does nothing.
     */
    private val sizeListener: SizeListener? = sizeListenerHolder.get()

    /**
     * The renderer is created lazily in onAttachedToWindow and then kept, so attaching the view
     * again reuses it.
     */
    private var renderer: Drawer? = null

    val viewportInfo: ViewportInfo
        get() = canvas.viewportInfo

    /**
     * setWillNotDraw(false) makes sure onDraw is called, since all drawing is delegated to the
     * renderer.
     */
    init {
        sharedViewportContainer = viewportContainer
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        setWillNotDraw(false)
    }

    /**
     * The scroll metrics use session coordinates. For a viewport from 0 to 800 on a 1920-wide
     * session, the extent is 800, the offset is 0 and the range is 1920.
     */
    override fun computeHorizontalScrollExtent(): Int {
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

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestFocus()
        // isHardwareAccelerated reflects the window only once the view is attached, so the
        // renderer is built here rather than in the constructor.
        if (renderer == null) {
            renderer = ScreenRenderer.create(canvas, isHardwareAccelerated, Settings.get().hardwareRendering())
        }
        invalidate()
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        return inputConnection.createInputConnection(outAttrs).build()
    }

    override fun onDraw(canvas: Canvas?) {
        // Drawing depends on the renderer created in onAttachedToWindow, which runs before the
        // first draw.
        renderer!!.draw(canvas, viewportContainer)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return eventMapper.onGenericMotionEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyDown(keyCode, event)
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyMultiple(keyCode, repeatCount, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return eventMapper.onKeyUp(keyCode, event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (sizeListener != null) {
            sizeListener.update(w, h, oldw, oldh, 0, 0)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Requesting focus on touch makes the key events that follow arrive at this view.
        requestFocus()
        return eventMapper.onTouchEvent(event)
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return eventMapper.onTrackballEvent(event)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // When the window regains focus, this view takes focus again so that keyboard input keeps
        // reaching the event mapper.
        if (hasWindowFocus) {
            requestFocus()
        }
    }

    interface ScreenComponents {
        fun getInputHandler(): Renderer
        fun getInputConnection(): InputConnectionManager
        fun getLayout(): RelativeLayout
        fun getScreen(): ReceiverViewFlexibleScreen
    }

    /**
     * Each call to getInputHandler builds a new ClippingRenderer, while getInputConnection returns
     * the manager the screen already holds.
     */
    private class ScreenComponentsImpl(private val screen: ReceiverViewFlexibleScreen, private val layout: RelativeLayout, private val canvas: ScreenCanvas) : ScreenComponents {

        override fun getInputHandler(): Renderer {
            return createInputHandler(canvas, screen)
        }

        override fun getInputConnection(): InputConnectionManager {
            return screen.inputConnection
        }

        override fun getLayout(): RelativeLayout {
            return layout
        }

        override fun getScreen(): ReceiverViewFlexibleScreen {
            return screen
        }
    }

    companion object {
        // Viewport container of the most recently created screen, read by the clipping renderer.
        private var sharedViewportContainer: ViewportContainer? = null

        private val inputConnectionFactoryHolder = ThreadLocal<InputConnectionFactory<View, InputConnectionManager>>()
        private val canvasHolder = ThreadLocal<ScreenCanvas>()
        private val viewportContainerHolder = ThreadLocal<ViewportContainer>()
        private val eventMapperHolder = ThreadLocal<EventMapper>()
        private val sizeListenerHolder = ThreadLocal<SizeListener>()

        fun createInputHandler(canvas: RenderSurface, receiverView: ReceiverViewFlexibleScreen): Renderer {
            // The renderer is bound to the given view; the canvas argument is not used.
            return ClippingRenderer(receiverView)
        }

        fun createScreenComponents(
            layoutInflater: ViewInflater,
            inputConnectionFactory: InputConnectionFactory<View, InputConnectionManager>,
            canvas: ScreenCanvas,
            viewPortContainer: ViewportContainer,
            eventMapper: EventMapper,
            sizeListener: SizeListener?
        ): ScreenComponents {
            // These holders must be set before the inflation below, because inflation constructs
            // the screen view, and the view reads the holders as it is built.
            inputConnectionFactoryHolder.set(inputConnectionFactory)
            canvasHolder.set(canvas)
            viewportContainerHolder.set(viewPortContainer)
            eventMapperHolder.set(eventMapper)
            val layout = layoutInflater.inflate(R.layout.receiver_view_flexible_screen) as RelativeLayout
            layout.setBackgroundResource(R.drawable.receiver_view_background)
            LaunchScreenHelper.configure(layout)

            val screen = layout.findViewById<View>(R.id.receiver_view) as ReceiverViewFlexibleScreen
            return ScreenComponentsImpl(screen, layout, canvas)
        }

        /**
         * A [Renderer] which handles view transformations.
         */
        private class ClippingRenderer(screen: ReceiverViewFlexibleScreen) : ScreenRenderer(screen) {

            /**
             * For example, with a viewport of (100,50)-(500,350), an invalid rect of
             * (80,60)-(200,100) and zoom 2: the overlap is (100,60)-(200,100), shifting it to
             * viewport-relative coordinates gives (0,10)-(100,50), and scaling gives
             * (0,20)-(200,100). Adding 0.5 before truncating rounds non-negative values to the
             * nearest integer.
             */
            override fun render(x1: Int, y1: Int, x2: Int, y2: Int) {
                val viewportContainer = sharedViewportContainer!!
                val viewportInfo = viewportContainer.viewportInfo
                val viewportRect = viewportInfo.viewportRect
                val formerViewportLeft = viewportRect.left
                val formerViewportRight = viewportRect.right
                val formerViewportTop = viewportRect.top
                val formerViewportBottom = viewportRect.bottom

                val invalidRect = Rect(x1, y1, x2, y2)
                val viewport = Rect(formerViewportLeft, formerViewportTop, formerViewportRight, formerViewportBottom)
                // intersect shrinks invalidRect to the overlap in place; when the region lies
                // outside the viewport, nothing is rendered.
                if (!invalidRect.intersect(viewport)) {
                    return
                }
                val zoomFactor = viewportInfo.zoomFactor
                invalidRect.offset(-formerViewportLeft, -formerViewportTop)
                super.render(
                        (invalidRect.left * zoomFactor + 0.5f).toInt(),
                        (invalidRect.top * zoomFactor + 0.5f).toInt(),
                        (invalidRect.right * zoomFactor + 0.5f).toInt(),
                        (invalidRect.bottom * zoomFactor + 0.5f).toInt())
            }
        }
    }
}
