package com.pelvaro.hdx.client;

/**
 * A ready session as its dialogs see it; the session stack hands itself to SessionCallback.onSessionReady.
 */
public interface CapabilityRequest {
}
