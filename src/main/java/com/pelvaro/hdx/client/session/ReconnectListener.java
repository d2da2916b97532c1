package com.pelvaro.hdx.client.session;

/**
 * Receives the reconnect retry count.
 */
public interface ReconnectListener {
    /**
     * Given 0 when a session ends in state 0.
     */
    void onRetry(int retries);
}
