/*
 * Callback that takes a round-trip time, in milliseconds, when the latency changes.
 */
package com.pelvaro.client.gui;

public interface INetworkIndicator {
	void onLatencyChange(int roundtripTimeInMillis);
}
