/*
 * Drives a USB smart-card reader that speaks the CCID protocol. The constructor opens the device,
 * claims the first smart-card-class interface, finds its bulk-in, bulk-out and optional
 * interrupt-in endpoints, and reads the CCID class descriptor. Every card operation (power-off,
 * power-on, status) is a sendCCID followed by one receiveCCID. powerOn or a resetting getATR
 * stores the ATR, takes the protocol from it and builds the transmit-protocol object that
 * transmitApdu delegates to. handleCardRemoved clears that state again. The card operations are
 * synchronized so request/response pairs cannot interleave, while waitForInterrupt blocks on the
 * interrupt endpoint and can be aborted by cancelWaitForInterrupt.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.USBDescriptors;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDSendReceiveInterface;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocol;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocolAPDU;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocolTPDU_T0;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocolTPDU_T1;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDSlotChangeInterrupt;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDStatusResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDPowerOffCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDPowerOnCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDStatusCmd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Reader implements CCIDSendReceiveInterface {
    public void logBytes(byte[] bytes) {
        logBytes(bytes, bytes.length);
    }
    @Override
    public boolean sendCCID(byte[] bytes) {
        return sendCCID(bytes,bytes.length);
    }
    private static final String ObjName ="Reader::";
    private static final String TAG = "Examplesoft";

    /**
     * Values returned by getCardState; UNKNOWN covers both a failed exchange and a status that
     * reports none of removed, powered or inserted.
     */
    public static final int CARD_STATE_UNKNOWN = -1, CARD_STATE_ABSENT = 0, CARD_STATE_PRESENT_INACTIVE = 1, CARD_STATE_PRESENT = 2;

    /**
     * Caps power-on attempts in getATR: rxTries starts at 1 and grows after each failure, so the
     * checks run 2<=3 and 3<=3 and then stop at 4, giving at most three power-on commands.
     */
    private static final int MAX_RESET_ATTEMPTS = 3;
    private UsbReaderID readerID;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private UsbEndpoint interrupt;

    private byte[] atr;
    /**
     * Set by powerOn so that the next getATR(true) hands back the fresh ATR once instead of
     * resetting the card again.
     */
    private boolean atrIsFirstAfterPowerOn;
    private UsbManager manager;
    private UsbDeviceConnection connection;
    private UsbInterface usbIf;
    private UsbDevice device;
    /**
     * Bound to the interrupt endpoint in the constructor, and only when that endpoint exists.
     */
    private UsbRequest inRequest;
    /**
     * Set only by cancelWaitForInterrupt and never cleared here, so after a cancel every
     * waitForInterrupt returns null as soon as its first wait completes.
     */
    private boolean cancelled;
    private CCIDClassDescriptor descriptor;
    private CCIDTransmitProtocol protocolTxRx;
    /**
     * Protocol number from the ATR; 0 selects the T=0 TPDU exchange when the reader lacks APDU
     * support.
     */
    private int protocol;

    /**
     * Formats at most the first 300 bytes as [xx] pairs.
     */
    public void logBytes(byte[] txbuf, int length) {
        if (length > 0) {
            String buflen = String.format("%d ", length);
            int nlen = length > 300 ? 300 : length;
            String temp = "";
            for (int nxc = 0; nxc < nlen; ++nxc)
                temp += String.format("[%02x]", txbuf[nxc]);
        }
    }

    @Override
    public boolean sendCCID(byte[] txbuf, int length) {
        int maxtx = this.bulkOut.getMaxPacketSize();
        logBytes(txbuf, length);
        int txed = 0;
        int bytesRemaining = length;
        int nXfer;
        do {
            nXfer = bytesRemaining > maxtx ? maxtx : bytesRemaining;
            // bulkTransfer with this signature always reads from offset 0, so each chunk is copied
            // into its own array.
            byte []txchunk = Arrays.copyOfRange(txbuf, txed, txed + nXfer);
            int status = this.connection.bulkTransfer(this.bulkOut, txchunk, txchunk.length, 4000);
            // A failed chunk stops the loop with bytes still pending, which makes the result
            // false.
            if (status == -1) {
                Log.w(TAG, ObjName + "sendCCID Bulk Transfer (out) failed");
                break;
            } else {
                bytesRemaining -= status;
                txed += status;
            }
        } while (bytesRemaining > 0);
        boolean rtn = true;
        if (bytesRemaining != 0)
            rtn = false;
        return rtn;
    }

    /**
     * Opens the device and claims the first interface of the smart-card class, forcing it away
     * from any other driver. It records that interface's bulk endpoints by direction and an
     * interrupt-in endpoint if there is one. It throws IOException when the device cannot be
     * opened, the claim fails, either bulk endpoint is missing, or the descriptor offers neither
     * APDU nor TPDU exchange; in the first three cases it closes the connection before throwing.
     */
    public Reader(UsbManager manager, UsbDevice device) throws IOException {
        this.manager = manager;
        this.device = device;
        this.inRequest = new UsbRequest();
        this.connection = this.manager.openDevice(this.device);
        if (null != this.connection) {
            for (int rdr = 0; rdr < this.device.getInterfaceCount(); ++rdr) {
                this.usbIf = this.device.getInterface(rdr);
                if (this.usbIf.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID)
                    continue;
                if (!this.connection.claimInterface(this.usbIf, true)) {
                    this.connection.close();
                    throw new IOException("Failed to claim USB device");
                }

                // Created only for a matching interface, so a null readerID later tells the error
                // message that no smart-card interface was found.
                this.readerID = new UsbReaderID(device, this.connection);
                for (int end = 0; end < this.usbIf.getEndpointCount(); ++end) {
                    // If several endpoints share a type and direction, the later one overwrites
                    // the earlier.
                    if (this.usbIf.getEndpoint(end).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (this.usbIf.getEndpoint(end).getDirection() == UsbConstants.USB_DIR_IN) {
                            this.bulkIn = this.usbIf.getEndpoint(end);
                        } else
                            this.bulkOut = this.usbIf.getEndpoint(end);
                    } else if (this.usbIf.getEndpoint(end).getType() == UsbConstants.USB_ENDPOINT_XFER_INT &&
                        this.usbIf.getEndpoint(end).getDirection() == UsbConstants.USB_DIR_IN)
                        this.interrupt = this.usbIf.getEndpoint(end);
                }
                // Only the first smart-card interface is used.
                break;
            }
            if (null == this.bulkIn ||
                null == this.bulkOut) {
                this.connection.close();
                throw new IOException(String.format("Failed to find both Bulk Transfer Endpoints (USB_SMART_CARD_INTERFACE_CLASS %s) (bulkIn %s) (bulkOut %s)",
                    null == this.readerID ? "not found" : "found",
                    null == this.bulkIn ? "null" : "found",
                    null == this.bulkOut ? "null" : "found"));
            }
            // Without an interrupt endpoint the request stays unbound and waitForInterrupt returns
            // null.
            if (null != this.interrupt)
                this.inRequest.initialize(this.connection, this.interrupt);

            // A 1 ms read drains up to 10 bytes left in the bulk-in pipe, so that a leftover reply
            // is not taken as the answer to the first command.
            byte []staleBuf = new byte[10];
            int status = this.connection.bulkTransfer(this.bulkIn, staleBuf, 10, 1);
            if (status > 0)
                Log.w(TAG, ObjName + "Reader Found %d stale bytes");

            byte[] desc = this.connection.getRawDescriptors();
            // The reader ID's PPS flag is passed into descriptor parsing, so that reader-specific
            // quirk shapes the resulting class descriptor.
            this.descriptor = new USBDescriptors(desc).ccidDescriptor(this.readerID.isKnownToMishandlePPS());
            if (!this.descriptor.supportsAPDU() &&
                !this.descriptor.supportsTPDU())
                throw new IOException("CCID only supports Character Level Transport (Driver requires TPDU or APDU support)");
        } else
            throw new IOException("Failed to open USB device");
    }


    /**
     * Uses APDU-level exchange whenever the descriptor supports it, whatever the protocol.
     * Otherwise it uses T=0 TPDU for protocol 0 and T=1 TPDU for any other value. It therefore
     * needs protocol already set from the ATR.
     */
    private CCIDTransmitProtocol createTramsmitProtocol(AtrParse atrParse)
    throws IOException {
        if (this.descriptor.supportsAPDU())
            return new CCIDTransmitProtocolAPDU(this, atrParse, this.descriptor);
        if (this.protocol == 0) {
            return new CCIDTransmitProtocolTPDU_T0(this, atrParse, this.descriptor);
        }
        return new CCIDTransmitProtocolTPDU_T1(this, atrParse, this.descriptor);
    }


    /**
     * Synchronized, unlike waitForInterrupt, so it can run while a wait is blocked. It sets
     * cancelled so the wait returns null once requestWait comes back, then releases and reclaims
     * the interface.
     */
    public synchronized void cancelWaitForInterrupt() {
        this.cancelled = true;
        if (null != this.usbIf) {
            this.connection.releaseInterface(this.usbIf);
            this.connection.claimInterface(this.usbIf, true);
        }
    }

    /**
     * With useCache false and an ATR already stored, it returns that ATR without touching the
     * card. If the stored ATR came from powerOn and has not been handed out yet, getATR(true)
     * returns it once and clears the flag. In every other case it resets the card: a power-off
     * that must succeed, then up to MAX_RESET_ATTEMPTS power-ons. On failure the previous ATR, or
     * null, is returned unchanged.
     */
    public synchronized byte[] getATR(boolean useCache) {
        if (useCache || null == this.atr) {
            if (useCache && this.atrIsFirstAfterPowerOn &&
                null != this.atr) {
                this.atrIsFirstAfterPowerOn = false;
                return this.atr;
            }
            CCIDPowerOffCmd cmd = new CCIDPowerOffCmd();
            if (sendCCID(cmd.bytes())) {
                try {
                    CCIDResponse response = new CCIDStatusResponse(receiveCCID());
                    if (response.noError()) {
                        CCIDCmd cmd2 = new CCIDPowerOnCmd();
                        int rxTries = 1;
                        CCIDDataResponse dataResponse = null;
                        while (true) {
                            if (!sendCCID(cmd2.bytes())) {
                                Log.w(TAG, ObjName + "getATR Failed to send power-on request");
                                break;
                            }
                            dataResponse = new CCIDDataResponse(receiveCCID());
                            // A power-on counts only if it has no error and carries data; a
                            // removed card ends the retries at once.
                            if (dataResponse.noError() && dataResponse.hasData())
                                break;
                            if (dataResponse.cardRemoved()) {
                                Log.w(TAG, ObjName + "getATR " + String.format("response error: %s", new Object[] {response.toString() }));
                                break;
                            }
                            Log.w(TAG, ObjName + "getATR " + String.format("Failed to get ATR on attempt #%d", new Object[] { Integer.valueOf(rxTries++) }));
                            if (rxTries <= MAX_RESET_ATTEMPTS)
                                continue;

                            break;
                        }
                        // Replaces the ATR, protocol and transmit protocol together; the
                        // IOException catch below also covers a failure while parsing or building
                        // them.
                        if (null != dataResponse && dataResponse.noError()) {
                            this.atr = dataResponse.payload();
                            AtrParse parse = new AtrParse(this.atr);
                            this.protocol = parse.currentProtocol();
                            this.protocolTxRx = createTramsmitProtocol(parse);
                        } else {
                            Log.w(TAG, ObjName + "getATR Failed to get ATR");
                        }
                    } else {
                        Log.w(TAG, ObjName + "getATR " + String.format("Response to power-off had error: %s", new Object[] { response.toString() }));
                    }
                } catch (IOException e) {
                    Log.w(TAG, ObjName + "getATR " + String.format("Enexpected failure during card RESET procedures: %s", new Object[] { e.getMessage() }));
                } 
            } else {
                Log.w(TAG, ObjName + "getATR Failed to send power-off command");
            } 
        }
        return this.atr;
    }

    /**
     * Checks run in order: removed, then powered, then inserted. A status that reports a powered
     * card yields PRESENT before the inserted check is reached.
     */
    public int getCardState() {
        synchronized (this) {
            if (!sendCCID(new CCIDStatusCmd().bytes()))
                return CARD_STATE_UNKNOWN;
            try {
                CCIDResponse response = new CCIDStatusResponse(receiveCCID());
                if (response.cardRemoved()) {
                    return CARD_STATE_ABSENT;
                }
                if (response.cardPowered()) {
                    return CARD_STATE_PRESENT;
                }
                if (response.cardInserted()) {
                    return CARD_STATE_PRESENT_INACTIVE;
                }
                return CARD_STATE_UNKNOWN;
            } catch (IOException e) {
                    Log.w(TAG, ObjName + "getCardState " + String.format("Failed to receive CCID status: %s", new Object[] { e.getMessage() }));
                return CARD_STATE_UNKNOWN;
            }
        }
    }

    public int getProtocol() {
        return this.protocol;
    }

    /**
     * A null ATR makes transmitApdu return false and forces the next getATR to reset the card,
     * whatever useCache is.
     */
    public synchronized void handleCardRemoved() {
        this.atr = null;
        this.protocolTxRx = null;
        this.protocol = 0;
    }

    public UsbReaderID id() {
        return this.readerID;
    }

    /**
     * A single power-on with no preceding power-off. Unlike getATR, it does not require the
     * response to carry data. On success it primes atrIsFirstAfterPowerOn.
     */
    public boolean powerOn() {
        synchronized (this) {
            CCIDPowerOnCmd cmd = new CCIDPowerOnCmd();
            if (sendCCID(cmd.bytes())) {
                try {
                    CCIDResponse response = new CCIDDataResponse(receiveCCID());
                    if (response.noError()) {
                        this.atr = ((CCIDDataResponse)response).payload();
                        this.atrIsFirstAfterPowerOn = true;
                        AtrParse parse = new AtrParse(this.atr);
                        this.protocol = parse.currentProtocol();
                        this.protocolTxRx = createTramsmitProtocol(parse);
                        return true;
                    }
                    Log.w(TAG, ObjName + "powerOn " + String.format("response error: %s", new Object[] { response.toString() }));
                    return false;
                } catch (IOException e) {
                    Log.w(TAG, ObjName + "powerOn " + String.format("Failed to receive response to power-on cmd: %s", new Object[] { e.getMessage() }));
                } 
                return false;
            }
            return false;
        }
    }

    @Override
    public byte[] receiveCCID() {
        int maxPktSize = this.bulkIn.getMaxPacketSize();
        byte []rxbuf1 = new byte[]{};
        byte []rxbuf = new byte[maxPktSize];
        int bytesRemaining = 10;
        boolean updatedRemaining = true;
        do {
            int read = this.connection.bulkTransfer(this.bulkIn, rxbuf, maxPktSize, 4000);
            if (read == -1) {
                Log.w(TAG, ObjName + "receiveCCID Bulk Transfer (in) failed");
                break;
            }
            CCIDCmd.receivedResponseToLastCommand();
            int temp = rxbuf1.length;
            rxbuf1 = Arrays.copyOf(rxbuf1, rxbuf1.length + read);
            System.arraycopy(rxbuf, 0, rxbuf1, temp, read);

            if (updatedRemaining && rxbuf1.length >= 5) {
                bytesRemaining += ((rxbuf1[4] & 0xFF) << 24) + ((rxbuf1[3] & 0xFF) << 16) + ((rxbuf1[2] & 0xFF) << 8) + (rxbuf1[1] & 0xFF);
                updatedRemaining = false;
            }
            bytesRemaining -= read;

            // A 54-byte payload makes 64 bytes, exactly one full packet; USB then ends the
            // transfer with a zero-length packet, and this extra read consumes it and discards the
            // result.
            if (bytesRemaining == 0 && read == maxPktSize) {
                read = this.connection.bulkTransfer(this.bulkIn, rxbuf, maxPktSize, 4000);
            }
        } while (bytesRemaining > 0);
        if (bytesRemaining > 0) {
            Log.w(TAG, ObjName + "receiveCCID " + String.format("Aborting Rx after receiving %d (expected %d more)", new Object[] {Integer.valueOf(rxbuf1.length), Integer.valueOf(bytesRemaining) }));
            return null;
        }
        logBytes(rxbuf1);
        return rxbuf1;
    }

    /**
     * Zeroes rxLen[0] first so callers see 0 on every failure, and refuses to send until an ATR is
     * stored.
     */
    public synchronized boolean transmitApdu(byte[] txbuf, int[] rxLen, byte[] rxbuf) {
        rxLen[0] = 0;
        if (null == this.atr)
            return false;
        return this.protocolTxRx.transmitApdu(txbuf, rxLen, rxbuf);
    }
    /**
     * Queues a 10-byte read on the interrupt request and waits for any request on the connection.
     * If a different request completes, it logs and queues again. It returns null when queueing
     * fails, the wait yields null, cancellation is set, or the message cannot be parsed.
     */
    public CCIDSlotChangeInterrupt waitForInterrupt() {
        if (null == this.interrupt) {
            Log.e(TAG, ObjName + "waitForInterrupt NOT SUPPORTED BY CCID");
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(10);
        while (true) {
            if (!this.inRequest.queue(buffer, buffer.capacity())) {
                return null;
            }
            UsbRequest returned = this.connection.requestWait();
            if (returned == null || this.cancelled) {
                Log.e(TAG, ObjName + "waitForInterrupt Waiting was aborted");
                return null;
            }
            if (returned == this.inRequest) {
                try {
                    return new CCIDSlotChangeInterrupt(buffer.array());
                } catch (IOException e) {
                    return null;
                }
            }
            Log.w(TAG, ObjName + "waitForInterrupt connection.requestWait() returned for a different request");
        }
    }
}
