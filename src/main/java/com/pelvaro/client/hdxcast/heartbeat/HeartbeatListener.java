/*
 * Callback for reporting whether the hub is considered dead, passed as a boolean.
 */
package com.pelvaro.client.hdxcast.heartbeat;

public interface HeartbeatListener {
    void onHubDead(boolean isDead);
}
