/*
 * Single-method callback that implementers use to react when the hub is dead.
 */
package com.pelvaro.client.pasdk.beacon.heartbeat;

public interface HeartbeatListener {
    public void onHubDead();
}
