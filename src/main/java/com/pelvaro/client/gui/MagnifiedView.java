/*
 * Shows a magnified image centred on a tracked viewport position. createMagnifier first stores the
 * image source, size and offset in per-thread slots, then builds the component. When the
 * MagnifierImage constructor runs on that thread, it reads those slots. The image creates its
 * renderer once, on first attach, and draws through it. The outer delegate places each visible
 * child so that it is centred on the viewport's current position.
 */
package com.pelvaro.client.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import client.app.res.Colors;

import com.pelvaro.client.gui.render.DrawCallback;
import com.pelvaro.client.ActivityHelper;

public class MagnifiedView extends ViewportLayoutDelegate {
    @SuppressLint("AppCompatCustomView")
    public static class MagnifierImage extends ImageView {
        /**
         * These three slots must be set on the constructing thread before the image is built. A
         * missing size or offset fails when it is unboxed.
         */
        private static final ThreadLocal<ImageSource> pendingSource = new ThreadLocal<ImageSource>();
        private static final ThreadLocal<Integer> pendingSize = new ThreadLocal<Integer>();
        private static final ThreadLocal<Integer> pendingOffset = new ThreadLocal<Integer>();

        final ImageSource source;
        private final int size;
        private final int offset;
        private final DrawCallback drawCallback;

        private Renderers.Renderer renderer;

        public MagnifierImage(Context context, AttributeSet attrs) {
            super(context, attrs);
            setWillNotDraw(false);
            source = pendingSource.get();
            size = pendingSize.get();
            offset = pendingOffset.get();
            ActivityHelper.setUpView(this);
            drawCallback = new MagnifierDrawCallback(this);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Attaching again keeps the existing renderer, so the settings read at the first
            // attach stay in use.
            if (renderer != null)
                return;

            // Dithering and bitmap filtering make the scaled image look smoother.
            Paint paint = new Paint(Paint.DITHER_FLAG);
            paint.setFilterBitmap(true);
            renderer = Renderers.create(source, paint, true, size, offset, getResources().getColor(Colors.background_grey));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            renderer.draw(canvas, drawCallback);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and makes the view a square whose side is the
            // offset.
            setMeasuredDimension(offset, offset);
        }
    }

    private final int halfSize;

    public MagnifiedView(FrameSurface.ViewportTracker viewport, int size) {
        super(viewport);
        // Integer division, so an odd size rounds down: 201 becomes 100.
        halfSize = size / 2;
    }

    @Override
    public void onLayout(DelegatingView view, boolean changed, int l, int t, int r, int b) {
        // Reads the current position into the position holder from the superclass. For example,
        // size 200 at (500, 300) puts the child's top-left corner at (400, 200).
        viewport.readPosition(position);
        final int left  = position.getX() - halfSize;
        final int top = position.getY() - halfSize;
        int childCount = view.getChildCount();
        for (int i  = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            // The child keeps its measured size; GONE children get no layout.
            if (child.getVisibility() != View.GONE)
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    public static ViewComponent createMagnifier(ViewInflater kit, MagnifiedView magnifiedView, ImageSource source, int magnifierSize, int magnifierOffset, int magnifierImage) {
        MagnifierImage.pendingSource.set(source);
        MagnifierImage.pendingSize.set(magnifierSize);
        MagnifierImage.pendingOffset.set(magnifierOffset);
        return new MagnifierComponent(kit, magnifiedView, magnifierOffset, source, magnifierImage);
    }
}
