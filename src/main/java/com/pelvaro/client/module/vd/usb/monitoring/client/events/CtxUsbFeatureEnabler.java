package com.pelvaro.client.module.vd.usb.monitoring.client.events;

/**
 * Told when USB redirection becomes available in a session.
 */
public interface CtxUsbFeatureEnabler {
    void onUsbRedirectionFeatureEnabled();
}
