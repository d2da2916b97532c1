package com.pelvaro.hdx.client;

/**
 * The capabilities a ready session asks its dialogs for, handed to SessionCallback.onSessionReady.
 */
public interface CapabilityRequest {
}
