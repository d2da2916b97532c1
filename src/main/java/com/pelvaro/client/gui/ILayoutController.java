package com.pelvaro.client.gui;

import android.view.ViewGroup;

/**
 * A session layout controller binds the Android layout, to be used by the canvas, and the renderer used to render the
 * session.
 */
public interface ILayoutController {

    /**
     * Android layout used to host the session canvas.
     */
    ViewGroup getLayout();

    ICACanvas.ISessionRenderer getRenderer();
}
