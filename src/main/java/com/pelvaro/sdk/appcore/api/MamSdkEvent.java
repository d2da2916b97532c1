package com.pelvaro.sdk.appcore.api;

/**
 * Events that MamSdk hands on to its registered callbacks (the auth events AuthSDK reports).
 */
public final class MamSdkEvent {
    private MamSdkEvent() {
    }

    public interface EventCallback {
        void onEvent(String event);
    }
}
