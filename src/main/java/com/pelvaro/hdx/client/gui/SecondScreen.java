/*
 * Draws the remote session's current frame into an ImageView on a second screen.
 * createViewContainer stores the viewport writer and session in thread-locals, which the (Context,
 * AttributeSet) constructor used by inflation reads on the same thread; it must therefore be
 * called first on that thread. Each draw locks the session and takes a frame buffer from its flip
 * chain. It refits the viewport when the buffer size differs from the session size, renders
 * through a renderer created on attach, and ends the flip-chain draw in a finally block.
 */
package com.pelvaro.hdx.client.gui;

import app.receiver.ReceiverConfigHolder;
import app.receiver.ViewContainer;
import app.receiver.ViewFinder;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import viewport2.ViewportWriter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewSessionRenderer;

@SuppressLint("AppCompatCustomView")
public class SecondScreen extends ImageView {
    /**
     * Per-thread handoff from createViewContainer to the constructor, whose fixed inflation
     * signature cannot carry these objects.
     */
    private static final ThreadLocal pendingViewport = new ThreadLocal();
    private static final ThreadLocal pendingSession = new ThreadLocal();
    private ViewSessionRenderer.FrameRenderer renderer;
    /**
     * Cached showOnlyMostRecentFrame setting; onDraw passes its negation to beginDraw.
     */
    private final boolean settingFlag;
    private final ViewportWriter viewportWriter;
    private final SessionUi sessionUi;
    private final ViewportAccess viewportAccess;

    public SecondScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.settingFlag = ReceiverConfigHolder.getSettings().getShowOnlyMostRecentFrameValue();
        this.setWillNotDraw(false);
        this.viewportWriter = (ViewportWriter) pendingViewport.get();
        this.sessionUi = (SessionUi) pendingSession.get();
        // Gives the renderer the session's live viewport; writes through this access are ignored.
        this.viewportAccess = new ViewportAccess() {
            @Override
            public ViewportInfo getViewportInfo() {
                return SecondScreen.this.sessionUi.getViewport();
            }

            @Override
            public void setViewportInfo(ViewportInfo info) {
            }
        };
    }

    public static ViewContainer createViewContainer(ViewFinder viewFinder, ViewportWriter viewportWriter, SessionUi sessionUi) {
        pendingViewport.set(viewportWriter);
        pendingSession.set(sessionUi);
        return new ViewContainer() {
            private final ViewGroup viewGroup;
            private final MobileSessionCanvas.SessionRenderer renderer;

            {
                // Looks up the layout and the second-screen view when the container is built. The
                // container's renderer wraps that view and is separate from the view's own
                // renderer field.
                this.viewGroup = (ViewGroup) viewFinder.findViewById(LayoutIds.secondScreenLayout);
                View view = this.viewGroup.findViewById(ViewIds.secondScreenView);
                this.renderer = new ViewSessionRenderer(view);
            }

            @Override
            public MobileSessionCanvas.SessionRenderer getSessionState() {
                return this.renderer;
            }

            @Override
            public ViewGroup getViewGroup() {
                return this.viewGroup;
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created on first attach, because isHardwareAccelerated() reflects the window only once
        // the view is attached; a reattach keeps the existing renderer.
        if (this.renderer == null) {
            this.renderer = ViewSessionRenderer.createSessionRenderer(this.sessionUi, this.isHardwareAccelerated(), ReceiverConfigHolder.getSettings().getShowOnlyMostRecentFrameValue());
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The session's monitor is held for the whole frame, including the viewport resize.
        synchronized (this.sessionUi) {
            SessionUi.FlipChain flipChain = this.sessionUi.getFlipChain();
            IReadFrameBuffer iReadFrameBuffer = flipChain.beginDraw(!settingFlag);

            try {
                int width = iReadFrameBuffer.getWidth();
                int height = iReadFrameBuffer.getHeight();
                ViewportInfo.ImmutableRect sessionSize = this.sessionUi.getViewport().getSessionSize();
                // Example: a 1920x1080 buffer against a 1280x720 session size sets the content
                // size to 1920x1080, zeroes the viewport and refits it before this frame is drawn.
                if (width != sessionSize.width() || height != sessionSize.height()) {
                    this.viewportWriter.getContentSize().setSize(width, height);
                    this.viewportWriter.setViewport(0, 0, 0, 0);
                    ViewportWriter.ViewportMoves.fitViewport(true, this.viewportWriter);
                }

                this.renderer.drawFrame(canvas, this.viewportAccess);
            } finally {
                // Runs even if sizing or drawing throws, so the flip-chain draw is always ended.
                flipChain.endDraw();
            }

        }
    }
}
