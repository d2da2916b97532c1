/*
 * Builds and holds the magnifier overlay. The constructor creates the overlay layout through
 * DelegatingView, with the MagnifiedView as its layout delegate. It then wraps the overlay's
 * content view in a MagnifiedOverlayRenderer and sets the frame image from the given resource id.
 * The overlay group and the renderer are fixed at construction and handed out through the
 * ViewContainer methods. The renderer reaches the overlay group through the static overlayOf
 * accessor to show it, hide it and post work to it.
 */
package com.pelvaro.hdx.client.gui;

import app.receiver.ViewContainer;
import app.receiver.ViewFinder;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

class MagnifiedOverlayHolder implements ViewContainer {
    private final MobileSessionCanvas.SessionRenderer renderer;
    final MobileSessionCanvas session;
    /**
     * Pixel size passed as i2 to MagnifiedView.createOverlay; MagnifierImage measures itself to
     * the same value.
     */
    final int size;
    final MagnifiedView view;
    private final ViewGroup overlayView;
    final ViewFinder finder;
    final int imageResId;

    MagnifiedOverlayHolder(ViewFinder viewFinder, MagnifiedView magnifiedView, int i, MobileSessionCanvas mobileSessionCanvas, int i2) {
        this.finder = viewFinder;
        this.view = magnifiedView;
        this.size = i;
        this.session = mobileSessionCanvas;
        this.imageResId = i2;
        this.overlayView = (ViewGroup) DelegatingView.createView(LayoutIds.magnifierOverlay, viewFinder, magnifiedView);
        View findViewById = this.overlayView.findViewById(ViewIds.magnifiedContent);
        this.renderer = new MagnifiedOverlayRenderer(this, findViewById);
        ((ImageView) this.overlayView.findViewById(ViewIds.magnifierImage)).setImageResource(i2);
    }

    static ViewGroup overlayOf(MagnifiedOverlayHolder magnifiedOverlayHolder) {
        return magnifiedOverlayHolder.overlayView;
    }

    @Override
    public ViewGroup getViewGroup() {
        return this.overlayView;
    }

    @Override
    public MobileSessionCanvas.SessionRenderer getSessionState() {
        return this.renderer;
    }
}
