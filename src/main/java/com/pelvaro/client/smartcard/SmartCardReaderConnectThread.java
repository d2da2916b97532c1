/*
 * Tests whether a Bluetooth smart-card reader can be reached: it opens an RFCOMM socket to the
 * device for the serial-port UUID, connects, and closes the socket at once. A connect without an
 * exception is reported as paired. An IOException reports the IO pairing status, and any other
 * exception reports the generic failed-pairing status. run() calls the callbacks on whichever
 * thread invokes it, because it starts no thread of its own.
 */
package com.pelvaro.client.smartcard;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.util.UUID;

public class SmartCardReaderConnectThread implements Runnable {
    public interface SmartCardReaderConnectThreadCallback {
        public void onSmartCartReaderNotPaired(AsyncTaskStatus status);
        public void onSmartCardReaderPaired();
    }

    private BluetoothDevice m_device;
    private SmartCardReaderConnectThreadCallback m_callback;
    private final static UUID SERIAL_PORT_PROFILE_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public SmartCardReaderConnectThread(BluetoothDevice device,
                                        SmartCardReaderConnectThreadCallback callback) {
        m_device = device;
        m_callback = callback;
    }

    @Override
    public void run() {

        try {
            BluetoothSocket connectedSocket = m_device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID);
            connectedSocket.connect();

            // close socket we won't need it again
            connectedSocket.close();

            // now we are paired, call the callback and let the caller know
            m_callback.onSmartCardReaderPaired();

        } catch (IOException e) {
            m_callback.onSmartCartReaderNotPaired(AsyncTaskStatus.StatusErrorSmartCardIOExceptionWhenPairing);
        } catch (Exception e){
            m_callback.onSmartCartReaderNotPaired(AsyncTaskStatus.StatusErrorSmartCardFailedPairing);
        }
    }
}
