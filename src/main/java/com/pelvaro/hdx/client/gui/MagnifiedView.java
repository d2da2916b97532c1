/*
 * Places magnifier content at the current cursor point and supplies the round magnified image
 * inside the overlay. createOverlay stores the session and two sizes in thread-local slots and
 * then builds a MagnifiedOverlayHolder. MagnifierImage reads those slots in its constructor, so
 * they must be set on the constructing thread before the image view is built. The image measures
 * itself as a fixed square, builds its circle renderer once on first attach and draws every frame
 * through it, with read-only viewport access. MagnifiedView lays out its delegating view's visible
 * children centred on the point reported by its cursor source.
 */
package com.pelvaro.hdx.client.gui;

import app.receiver.ViewContainer;
import app.receiver.ViewFinder;
import app.resources.DrawableIds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewSessionRenderer;

public class MagnifiedView extends LayoutDelegate {
    private final int halfSize;

    @SuppressLint("AppCompatCustomView")
    public static class MagnifierImage extends ImageView {
        // Constructor arguments handed over to the inflated view
        private static final ThreadLocal pendingSessionLocal = new ThreadLocal();
        private static final ThreadLocal pendingSourceSizeLocal = new ThreadLocal();
        private static final ThreadLocal pendingSizeLocal = new ThreadLocal();
        private ViewSessionRenderer.FrameRenderer renderer;
        private final MobileSessionCanvas session;
        private final int size;
        private final int sourceSize;
        private final ViewportAccess viewportInfoSource;

        static MobileSessionCanvas sessionOf(MagnifierImage magnifierImage) {
            return magnifierImage.session;
        }

        public MagnifierImage(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            setWillNotDraw(false);
            this.session = (MobileSessionCanvas) pendingSessionLocal.get();
            // Unboxing throws NullPointerException if the slot was never set on this thread; the
            // slots are not cleared here, so a later image built on this thread reuses the last
            // values.
            this.sourceSize = ((Integer) pendingSourceSizeLocal.get()).intValue();
            this.size = ((Integer) pendingSizeLocal.get()).intValue();
            PlatformUtils.setSoftwareLayer(this);
            // The getter reads the session's live viewport on each call, and the setter ignores
            // writes, so drawing cannot change the session's viewport.
            this.viewportInfoSource = new ViewportAccess() {
                @Override
                public ViewportInfo getViewportInfo() {
                    return MagnifierImage.sessionOf(MagnifierImage.this).getViewportInfo();
                }

                @Override
                public void setViewportInfo(ViewportInfo viewportInfo) {
                }
            };
        }

        static ThreadLocal sessionLocal() {
            return pendingSessionLocal;
        }

        static ThreadLocal sourceSizeLocal() {
            return pendingSourceSizeLocal;
        }

        static ThreadLocal sizeLocal() {
            return pendingSizeLocal;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Built only on the first attach and reused after detach and reattach; onDraw depends
            // on it being present.
            if (this.renderer == null) {
                Paint paint = new Paint(4);
                paint.setFilterBitmap(true);
                this.renderer = ViewSessionRenderer.createCircleRenderer(this.session, paint, true, this.sourceSize, this.size, getResources().getColor(DrawableIds.sessionBackground));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            this.renderer.drawFrame(canvas, this.viewportInfoSource);
        }

        @Override
        protected void onMeasure(int i, int i2) {
            // Both measure specs are ignored, so the view is always size by size pixels.
            int size2 = this.size;
            setMeasuredDimension(size2, size2);
        }
    }

    /**
     * i is the source size, i2 the on-screen size given to both the image and the holder, and i3
     * the frame image resource id.
     */
    public static ViewContainer createOverlay(ViewFinder viewFinder, MagnifiedView magnifiedView, MobileSessionCanvas mobileSessionCanvas, int i, int i2, int i3) {
        MagnifierImage.sessionLocal().set(mobileSessionCanvas);
        MagnifierImage.sourceSizeLocal().set(Integer.valueOf(i));
        MagnifierImage.sizeLocal().set(Integer.valueOf(i2));
        return new MagnifiedOverlayHolder(viewFinder, magnifiedView, i2, mobileSessionCanvas, i3);
    }

    public MagnifiedView(SessionUi.CursorListener cursorListener, int i) {
        super(cursorListener);
        // Integer division: a size of 121 gives a halfSize of 60.
        this.halfSize = i / 2;
    }

    @Override
    public void onLayout2(DelegatingView delegatingView, boolean z, int i, int i2, int i3, int i4) {
        // The cursor source writes the current point into bounds, which the lines below read.
        this.pointSource.onCursorChanged(this.bounds);
        // Center the children on the current point
        int x = this.bounds.getX() - this.halfSize;
        // With the point at (300, 200) and halfSize 60, a 120-pixel child is laid out from (240,
        // 140) to (360, 260).
        int y = this.bounds.getY() - this.halfSize;
        int childCount = delegatingView.getChildCount();
        for (int i5 = 0; i5 < childCount; i5++) {
            View childAt = delegatingView.getChildAt(i5);
            // Children set to GONE (8) get no layout pass.
            if (childAt.getVisibility() != 8) {
                childAt.layout(x, y, childAt.getMeasuredWidth() + x, childAt.getMeasuredHeight() + y);
            }
        }
    }
}
