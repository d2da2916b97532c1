/*
 * Callback that BluetoothDeviceDetector raises when a bonded pointing peripheral connects.
 */
package com.pelvaro.client.gui;

public interface IBTMouseDetector {

	void onBTMouseConnected();
}
