/*
 * Models a smart card reader slot in software through the CCID send/receive interface. Its send
 * methods accept everything, its receive method returns an empty array, and its card state check
 * always reports a card present. APDU exchange goes to a CCIDTransmitProtocol once an ATR exists,
 * and getATR hands back the cached ATR. handleCardRemoved clears the ATR, protocol handler and
 * protocol number, with shared state guarded by the object lock.
 */
package com.galrinex.android.pcsc.ifdh.virtual;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDSendReceiveInterface;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocol;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocolAPDU;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDSlotChangeInterrupt;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VirtualReader implements CCIDSendReceiveInterface {
    /**
     * Callers compare getCardState against these two values, 0 and 2.
     */
    public static final int CARD_STATE_ABSENT = 0;// slot is open, but no card
    public static final int CARD_STATE_PRESENT = 2;// card and slot are present

    private static final String TAG = "galriNex";
    private static final String ObjName = "Virtual Smart Card" + "::";

    private VirtualReaderID readerID = new VirtualReaderID();

    private byte[] atr;
    private CCIDClassDescriptor descriptor;
    private CCIDTransmitProtocol protocolTxRx;
    /**
     * Lets the first reset after power-on reuse the cached ATR once, then is cleared.
     */
    private boolean atrIsFirstAfterPowerOn;
    private int protocol;
    private boolean cancelled;

    /**
     * Delegates using the full array length.
     */
    public void logBytes(byte[] bytes) {
        logBytes(bytes, bytes.length);
    }

    // Builds the hex dump but does not output it
    public void logBytes(byte[] bytes, int len) {
        String bufStr = "";

        int maxLogLength = 300;

        if (len > 0) {
            bufStr = String.format("%d ", len);
            int outLength = len <= maxLogLength ? len : maxLogLength;

            for (int i = 0; i < outLength; i++) {
                bufStr += String.format("[%02x]", bytes[i]);
            }
        }
    }

    @Override
    public boolean sendCCID(byte[] buffer) {
        return sendCCID(buffer, buffer.length);
    }

    /**
     * Accepts any command and reports success without sending anything.
     */
    @Override
    public boolean sendCCID(byte[] command, int length) {
        return true;
    }

    /**
     * Returns an empty array, never null.
     */
    @Override
    public byte[] receiveCCID() {
        return new byte[0];
    }

    /**
     * Builds an APDU-level protocol that uses this reader as its send/receive channel, along with
     * the class descriptor.
     */
    private CCIDTransmitProtocol createTramsmitProtocol(AtrParse atrParser) throws IOException {
        return new CCIDTransmitProtocolAPDU(this, atrParser, descriptor);
    }

    /**
     * Every path returns the cached ATR, which may be null; with resetCard and the
     * first-after-power-on flag set, the flag is cleared and the same ATR is returned.
     */
    public synchronized byte[] getATR(boolean resetCard) {
        String method = "getATR ";

        if ((!resetCard) && (atr != null)) {

            Log.d(TAG, ObjName + method + "returning cached ATR");

            return atr;

        }

        if (resetCard && (atrIsFirstAfterPowerOn) && (atr != null)) {

            atrIsFirstAfterPowerOn = false; // No need to check status for the first ATR request.

            Log.d(TAG, ObjName + method + "returning (first) cached ATR");

            return atr;

        }

        return atr;
    }

    /**
     * Returns CARD_STATE_PRESENT on every call, because the initial ABSENT value is overwritten
     * inside the lock.
     */
    public int getCardState() {
        int retVal = VirtualReader.CARD_STATE_ABSENT;
        synchronized (this) {
                retVal = VirtualReader.CARD_STATE_PRESENT;
        }

        return retVal;
    }

    public int getProtocol() {
        return protocol;
    }

    public synchronized void handleCardRemoved() {
        atr = null;
        protocolTxRx = null;
        protocol = 0;
    }

    public VirtualReaderID id() {
        return readerID;
    }

    public boolean powerOn() {
        String method = "powerOn ";

            synchronized (this) {
                Log.d(TAG, ObjName + method);
            }

        return true;
    }

    public synchronized boolean transmitApdu(byte[] txBuffer, int[] rxBufferAvail, byte[] rxBuffer) {
        // Zeroed first so the caller sees 0 received bytes on any failure.
        rxBufferAvail[0] = 0;

        // Without an ATR the exchange is refused and returns false.
        if (atr == null) {
            return false;
        }

        return protocolTxRx.transmitApdu(txBuffer, rxBufferAvail, rxBuffer);
    }

    public CCIDSlotChangeInterrupt waitForInterrupt() throws IOException {

        CCIDSlotChangeInterrupt msg = null;

        // Wraps 10 zero bytes in a slot-change message and returns at once without blocking.
        ByteBuffer buffer = ByteBuffer.allocate(10);

        msg = new CCIDSlotChangeInterrupt(buffer.array());

        return msg;
    }

}
