/*
 * Fans one renderer's calls out to several renderers, each stored under a display object key.
 * render, render at a region, start and stop each walk the map while holding its lock, so an add
 * never runs during a walk. The two render paths skip entries whose enabled flag is false, while
 * start and stop reach every entry.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import java.util.HashMap;
import java.util.Map;

public class MultipleCanvasRenderer implements MobileSessionCanvas.SessionRenderer {
    private final String rendererName = "MultipleCanvasRenderer";
    /**
     * Keyed by display object, so adding a second renderer for the same key replaces the first.
     */
    private Map<Object, RendererEntry> renderers = new HashMap();

    /**
     * Wraps a renderer with the flag that the render paths check before drawing.
     */
    private class RendererEntry {
        MobileSessionCanvas.SessionRenderer renderer;
        /**
         * Starts true; the render paths skip the entry once it is false.
         */
        private boolean enabled = true;

        RendererEntry(MobileSessionCanvas.SessionRenderer r) {
            this.renderer = r;
        }
    }

    @Override
    public void render() {
        synchronized (renderers) {
            renderers.forEach((d, r) -> renderEntry(d, r));
        }
    }

    private static void renderEntry(Object d, MultipleCanvasRenderer.RendererEntry r) {
        if(r.enabled) r.renderer.render();
    }

    @Override
    public void render(int x, int y, int w, int h) {
        synchronized (renderers) {
            renderers.forEach((d, r) -> renderEntryAt(x, y, w, h, d, r));
        }
    }

    private static void renderEntryAt(int x, int y, int w, int h, Object d, MultipleCanvasRenderer.RendererEntry r) {
        if(r.enabled) r.renderer.render(x,y,w,h);
    }

    private static void startEntry(Object d, MultipleCanvasRenderer.RendererEntry r) {
        r.renderer.start();
    }

    private static void stopEntry(Object d, MultipleCanvasRenderer.RendererEntry r) {
        r.renderer.stop();
    }

    /**
     * A null key is ignored, so no renderer is stored for it. The method locks the instance and
     * then the map, but only the map lock guards against the iterating methods.
     */
    public synchronized void addRenderer(Object dpy, MobileSessionCanvas.SessionRenderer renderer) {
        synchronized (renderers) {
            if (dpy != null) {
                renderers.put(dpy, new MultipleCanvasRenderer.RendererEntry(renderer));
            }
        }
    }

    @Override
    public void start() {
        synchronized (renderers) {
            renderers.forEach((d, r) -> startEntry(d, r));
        }
    }

    @Override
    public void stop() {
        synchronized (renderers) {
            renderers.forEach((d, r) -> stopEntry(d, r));
        }
    }


}
