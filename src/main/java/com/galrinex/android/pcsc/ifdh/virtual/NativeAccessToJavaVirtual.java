/*
 * Connects the PC/SC layer to a Java VirtualReader through one shared instance whose public
 * methods answer requests for APDU exchange, reset, protocol and card state. The hotplug side
 * swaps the reader in through handleAttachment and drops it through handleDetachment. Synchronized
 * methods serialize every use of the reader and of the shared receive buffer. Card state goes back
 * to the native driver through notifyCardInserted and notifyCardRemoved.
 */
package com.galrinex.android.pcsc.ifdh.virtual;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class NativeAccessToJavaVirtual {
    private static final String TAG = "galriNex";
    private static final String ObjName = "NativeAccessToJavaVirtual"+"::";

    private VirtualReader reader;
    /**
     * Reused by every transmit as the capacity handed to the reader, so transmit copies out only
     * the filled part while still holding the object lock.
     */
    private byte[] rxBuffer = new byte[768];
    private Context appContext;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static NativeAccessToJavaVirtual singletonObj = new NativeAccessToJavaVirtual();

    private NativeAccessToJavaVirtual() {

    }

    public static NativeAccessToJavaVirtual getInstance() {
        return singletonObj;
    }

    /**
     * Only the first call has an effect, because appContext is non-null afterwards;
     * handleAttachment later replaces the reader created here.
     */
    public synchronized void initialize(Context context) {
        if (appContext != null)
            return;

        this.appContext=context.getApplicationContext();

        reader = new VirtualReader();

    }

    public synchronized byte[] transmit(byte[] txBuffer) {
        String method = "transmit ";
        if (reader == null) {
            Log.w(TAG, ObjName + method + "(bad state)");
            return null;
        }

        // One-element array used as an out-parameter into which the reader writes how many bytes
        // it placed in rxBuffer.
        int[] rxBufAvail = new int[]{0};
        boolean result = reader.transmitApdu(txBuffer, rxBufAvail, rxBuffer);
        if (!result) {
            Log.w(TAG, ObjName + method + "failed to transmit APDU");
            return null;
        }

        int len = rxBufAvail[0];
        // Copying gives the caller exactly len bytes, for example a 2-byte array when len is 2,
        // and later transmits cannot overwrite it.
        byte[] retVal = Arrays.copyOf(rxBuffer, len);

        return retVal;
    }

    /**
     * With a present card the ATR is passed without a reset, so a cached one is reused; a null
     * reader is reported as removed.
     */
    public synchronized void driverRequestsCurrentCardState() {
        if ((reader != null) && (reader.getCardState() == VirtualReader.CARD_STATE_PRESENT)) {

                notifyCardInserted(reader.getATR(false));

        } else {

                notifyCardRemoved();
        }
    }

    /**
     * Always returns true; any existing reader is replaced by a fresh one, discarding its ATR and
     * protocol state.
     */
    public boolean handleAttachment() {

        boolean result = false;

        synchronized (this) {
            reader = new VirtualReader();
            result = true;
        }

        return result;
    }

    public synchronized void handleDetachment() {
        if (reader != null)
            reader = null;
    }

    /**
     * Dumps at most 300 bytes as [xx] hex pairs, adds "..." when longer and logs "empty" for a
     * zero-length array, all at warning level.
     */
    public void logBytes(byte[] bytes) {
        String countStr = "";
        String bufStr;

        int maxLogLength = 300;

        if (bytes.length > 0) {
            countStr = String.format("%d ", bytes.length);
            bufStr = "";
            int outLength = bytes.length <= maxLogLength ? bytes.length : maxLogLength;

            for (int i = 0; i < outLength; i++) {
                bufStr += String.format("[%02x]", bytes[i]);
            }

            if (bytes.length > maxLogLength)
                bufStr += "...";
        } else
            bufStr = "empty";

        Log.w(TAG, ObjName + "(" + countStr + "bytes)" + bufStr);
    }

    /**
     * Returns 0 when there is no reader or no present card; otherwise it returns the reader's
     * protocol value.
     */
    public synchronized int protocol() {
        String method = "protocol ";
        if ((reader == null) || (reader.getCardState()!=VirtualReader.CARD_STATE_PRESENT)) {
            Log.w(TAG, ObjName + method + "(bad state)");
            return 0;
        }

        return reader.getProtocol();
    }

    public synchronized byte[] reset() {
        String method = "reset ";
        if ((reader == null) || (reader.getCardState()==VirtualReader.CARD_STATE_ABSENT)) {
            Log.e(TAG, ObjName+method + "(bad state)");
            return null;
        }

        byte[] atr = reader.getATR(true);

        return atr;
    }

    /**
     * Not synchronized, and it returns null after handleDetachment.
     */
    public VirtualReader getReader() {
        return reader;
    }

    /**
     * 1 selects product, 2 manufacturer and 3 serial number; any other value, or no reader, gives
     * an empty string.
     */
    public String getDeviceDescription(int which) {
        if (reader != null) {
            if (which==1)
                return reader.id().product();
            else if (which==2)
                return reader.id().manufacturer();
            else if (which==3)
                return reader.id().serialNumber();
        }

        return "";
    }

    // card state notifications to the native driver
    public synchronized native void notifyCardInserted(byte[] atr);
    /**
     * Both are synchronized, and driverRequestsCurrentCardState calls them while already holding
     * this lock, which Java monitors allow.
     */
    public synchronized native void notifyCardRemoved();
}
