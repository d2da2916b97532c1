package com.pelvaro.client.gui;

/**
 * Carries no size, so listeners must read the current host size themselves.
 */
public interface HostSizeChangedListener
{
    // Notify that the host size has changed so that client resize can happen.
	public void onHostSizeChanged();
}
