/*
 * Drives the magnifier overlay from session updates by forwarding start, stop and render to a
 * ViewSessionRenderer built on the overlay's content view. When stop or the no-argument render is
 * called from a thread other than the main looper's, the call is posted to the overlay group and
 * rerun there. Their visibility changes and delegate calls therefore happen on the main thread.
 * The overlay is shown and the delegate drawn only while the session reports flag 268435456;
 * otherwise the overlay is set to GONE.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Looper;
import android.view.View;

import app.geometry.Point2;

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewSessionRenderer;

class MagnifiedOverlayRenderer implements MobileSessionCanvas.SessionRenderer {
    private final MobileSessionCanvas.SessionRenderer delegate;
    private final Point2 cursorHolder;
    final MagnifiedOverlayHolder holder;
    /**
     * Captured once at construction and compared by identity with the current thread to decide
     * whether to repost.
     */
    private final Thread mainThread = Looper.getMainLooper().getThread();
    final View view;

    MagnifiedOverlayRenderer(MagnifiedOverlayHolder magnifiedOverlayHolder, View view2) {
        this.holder = magnifiedOverlayHolder;
        this.view = view2;
        this.delegate = new ViewSessionRenderer(view2);
        this.cursorHolder = new Point2();
    }

    private void renderOnMainThread() {
        render();
    }

    private void stopOnMainThread() {
        stop();
    }

    @Override
    public void start() {
        this.delegate.start();
    }

    @Override
    public void stop() {
        if (Thread.currentThread() != this.mainThread) {
            MagnifiedOverlayHolder.overlayOf(this.holder).post(new Runnable() {
                public void run() {
                    MagnifiedOverlayRenderer.this.stopOnMainThread();
                }
            });
            return;
        }
        // On the main thread, stopping always hides the overlay before the delegate stops.
        MagnifiedOverlayHolder.overlayOf(this.holder).setVisibility(8);
        this.delegate.stop();
    }

    @Override
    public void render() {
        if (Thread.currentThread() != this.mainThread) {
            MagnifiedOverlayHolder.overlayOf(this.holder).post(new Runnable() {
                public void run() {
                    MagnifiedOverlayRenderer.this.renderOnMainThread();
                }
            });
            return;
        }
        boolean isSet = this.holder.session.isSet(268435456);
        int i = isSet ? 0 : 8;
        // Visibility is written only when it differs: a set flag gives VISIBLE (0), a clear flag
        // gives GONE (8).
        if (MagnifiedOverlayHolder.overlayOf(this.holder).getVisibility() != i) {
            MagnifiedOverlayHolder.overlayOf(this.holder).setVisibility(i);
        }
        if (isSet) {
            this.delegate.render();
        }
    }

    @Override
    public void render(int i, int i2, int i3, int i4) {
        if (this.holder.session.isSet(268435456)) {
            this.holder.session.getCursor().onCursorChanged(this.cursorHolder);
            this.delegate.render(i, i2, i3, i4);
        }
    }
}
