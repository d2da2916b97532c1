// Stand-in for the smart-card library's BtStatusCallback :
// what a client hears from BtReader about the Bluetooth reader service and its connections.
package com.galrinex.android.pcsclite.client;

public interface BtStatusCallback {
    void onBtStatusBound(BtReader reader);

    void onBtStatusUnbound();

    void onBluetoothReaderConnectionProgressTo(String deviceAddress, int stage);

    void onBluetoothReaderConnected(String deviceAddress);

    void onBluetoothReaderDisconnected(String deviceAddress);

    void onBluetoothReaderFailedToConnectTo(String deviceAddress, int reason);
}
