/*
 * Extends ICACanvas so that the most recent viewport is kept in a public field. The attach
 * overrides only delegate to the superclass.
 */
package com.pelvaro.client.gui;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.networkmonitor.NetworkLatencyMonitor;
import com.pelvaro.client.session.SessionSizeListener;

public class ReceiverICACanvas extends ICACanvas {
    
    /**
     * Starts as the shared null-object viewport, so code that reads this before any setViewport
     * call gets s_nullViewportInfo rather than null.
     */
    public ViewportInfo             m_viewportInfo = ViewportInfo.s_nullViewportInfo;
    
    public ReceiverICACanvas(IICACanvas.ICursorLocation cursorLocation) {
        super(cursorLocation);
    }
    
    @Override
    public void setViewport( ViewportInfo viewport ) {
        // The field is set before the superclass call, so it already holds the new viewport while
        // the superclass handles it.
        m_viewportInfo = viewport;
        super.setViewport(viewport);
    };

    @Override
    public void attachPointerIconController( View pointerViewer ) {
        super.attachPointerIconController(pointerViewer);
    }

    @Override
	public void attachSessionSizeListener( SessionSizeListener listener ) {
        super.attachSessionSizeListener(listener);
    }

    @Override
    public void attachLatencyListener(NetworkLatencyMonitor.ILatencyChange latencyMonitor) {
        super.attachLatencyListener(latencyMonitor);
    }

    @Override
    public void attachReconnectionNotifier(CGPReconnectNotifier reconnectNotifier) {
        super.attachReconnectionNotifier(reconnectNotifier);
    }

    @Override
    public void attachMobileDeviceController(IMobileDeviceController deviceController) {
        super.attachMobileDeviceController(deviceController);
    }
}
