/*
 * Draws a mirrored frame surface on a second screen. createSecondScreen stores the session and
 * mirror in per-thread slots, and the constructor reads them. On each draw it locks the mirror and
 * takes a frame from the flip chain. If the frame's size differs from the mirror's session size,
 * it updates the second-screen session and notifies listeners before rendering.
 */
package com.pelvaro.client.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvaro.client.gui.render.DrawCallback;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;

@SuppressLint("AppCompatCustomView")
public class SecondScreen extends ImageView {

    private static final ThreadLocal<SecondScreenSession> pendingSource = new ThreadLocal<SecondScreenSession>();
    private static final ThreadLocal<FrameSurface> pendingMirror = new ThreadLocal<FrameSurface>();

    private final SecondScreenSession frameSource;
    final FrameSurface mirror;
    private final DrawCallback drawCallback;
    /**
     * Read once, when the view is built. The renderer reads the setting again when it is created
     * on attach.
     */
    private final boolean preferBackBuffer = ClientSettings.getInstance().isDoubleBufferingEnabled();

    private Renderers.Renderer renderer;

    public SecondScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        frameSource = pendingSource.get();
        mirror = pendingMirror.get();
        drawCallback = new SecondScreenDrawCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (renderer != null)
            return;

        renderer = Renderers.create(mirror, isHardwareAccelerated(), ClientSettings.getInstance().isDoubleBufferingEnabled());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Locks the mirror so that taking, checking and releasing a frame happen as one step.
        synchronized (mirror) {
            FrameSurface.FlipChain flipChain = mirror.getFlipChain();
            // Passes in the reverse of the double-buffering preference.
            IReadFrameBuffer frame = flipChain.acquire(!preferBackBuffer);
            try {
                int width = frame.getWidth();
                int height = frame.getHeight();
                ViewportInfo.ImmutableRect size = mirror.getViewport().getSessionSize();
                // For example, a 1920x1080 frame against a 1280x720 session size sets the session
                // size to 1920x1080 and resets the viewport rectangle to all zeros.
                if (width != size.width() || height != size.height()) {
                    frameSource.getViewport().setSessionSize(width, height);
                    frameSource.setViewportRect(0, 0, 0, 0);
                    SecondScreenSession.Notifier.notifyChanged(true, frameSource);
                }
                renderer.draw(canvas, drawCallback);
            } finally {
                // Runs even if rendering throws, so the flip chain always gets the frame back.
                flipChain.release();
            }
        }
    }

    public static ViewComponent createSecondScreen(ViewInflater factory, final SecondScreenSession source, final FrameSurface mirror) {
        // Must be set before the component builds the view on this thread.
        pendingSource.set(source);
        pendingMirror.set(mirror);
        return new SecondScreenComponent(factory);
    }
}
