/*
 * Gets and sets the viewport info passed to IcaBitmapReader.decodeFrame.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

public interface ViewportAccess {
    public ViewportInfo getViewportInfo();

    public void setViewportInfo(ViewportInfo viewportInfo);
}
