/*
 * Extends the session canvas to remember the last viewport passed to setViewport, so
 * getViewportInfo2 can return it. Every other overridden setter forwards unchanged to the
 * superclass.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.session.SessionSizeListener;

import com.pelvaro.client.networkmonitor.NetworkLatencyMonitor.ILatencyChange;

public class ViewportRenderer extends MobileSessionCanvas {
    /**
     * Starts as the shared null viewport object rather than null, so getViewportInfo2 returns a
     * usable value before any viewport is set.
     */
    private ViewportInfo viewportInfo = ViewportInfo.s_nullViewportInfo;

    public ViewportInfo getViewportInfo2() {
        return viewportInfo;
    }

    public ViewportRenderer(SessionUi.CursorListener cursorListener) {
        super(cursorListener);
    }

    @Override
    public void setViewport(ViewportInfo v) {
        // The copy is stored before the superclass call, so it is already updated while the
        // superclass handles the viewport.
        viewportInfo = v;
        super.setViewport(v);
    }

    @Override
    public void setCursorListener(ILatencyChange cursorListener) {
        super.setCursorListener(cursorListener);
    }

    @Override
    public void setDeviceController(IMobileDeviceController mobileDeviceController) {
        super.setDeviceController(mobileDeviceController);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
    }

    @Override
    public void setReconnectNotifier(CGPReconnectNotifier cgpReconnectNotifier) {
        super.setReconnectNotifier(cgpReconnectNotifier);
    }

    @Override
    public void setRendererListener(SessionSizeListener sessionSizeListener) {
        super.setRendererListener(sessionSizeListener);
    }


}
