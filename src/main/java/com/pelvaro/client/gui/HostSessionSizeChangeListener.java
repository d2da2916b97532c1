package com.pelvaro.client.gui;

import com.pelvaro.client.graphics.CtxDimension;

/**
 * Unlike HostSizeChangedListener, this callback carries the new host desktop size itself.
 */
public interface HostSessionSizeChangeListener {
    // Session size has changed on the host, and our client needs to react.
	public void onHostSizeChanged(CtxDimension hostDesktopSize);
}
