/*
 * Runs the T=1 block protocol over a CCID reader. transmitApdu splits an APDU into I-blocks no
 * larger than IFSC, wraps each in a CCIDCardCmd and sends it through comm, then reads each reply
 * as a three-byte header plus data. The reply's PCB decides the next step: R-blocks trigger a
 * resend or the next chained block, S-blocks go to handleSBlock, and I-blocks are gathered into
 * the caller's buffer until one arrives without the more bit. localSSN and remoteSSN hold the
 * sequence state as 0x00 or 0x40, so they drop straight into PCB bit 6.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCmd;

import java.io.IOException;

public class CCIDTransmitProtocolTPDU_T1 extends CCIDTransmitProtocol {
    private static final String ObjName = "CCIDTransmitProtocolTPDU_T1::";
    private static final String TAG = "galriNex";

    private static final byte IBLOCK = 0x00;
    private static final byte RBLOCK = (byte) 0x80;
    private static final byte SBLOCK = (byte) 0xC0;

    /**
     * Each S-block response PCB is its request with bit 5 (0x20) set, e.g. 0xC1 is answered by
     * 0xE1; RESYNC_REQUEST has the same value as SBLOCK.
     */
    private static final byte IFS_REQUEST = (byte) 0xC1;
    private static final byte IFS_RESPONSE = (byte) 0xE1;
    private static final byte ABORT_REQUEST = (byte) 0xC2;
    private static final byte ABORT_RESPONSE = (byte) 0xE2;
    private static final byte WTX_REQUEST = (byte) 0xC3;
    private static final byte WTX_RESPONSE = (byte) 0xE3;
    private static final byte RESYNC_REQUEST = (byte) 0xC0;
    private static final byte RESYNC_RESPONSE = (byte) 0xE0;

    /**
     * Every block built here is NAD, PCB and LEN, then the data, then one trailing byte, so a
     * block is LEN + 4 bytes long.
     */
    private static final int LEN_T1_HEADER = 3;
    private static final byte NAD = 0x00;
    private static final byte PROTOCOL_T1 = 0x01;
    private static final int INDEX_NAD = 0;
    private static final int INDEX_PCB = 1;
    private static final int INDEX_LEN = 2;

    private byte IFSC;
    private byte IFSD;
    /**
     * Holds our N(S) already in bit 6, so CREATE_IBLOCK_PCB uses it unchanged; the more bit 0x20
     * is added on top, e.g. 0x40 with chaining gives PCB 0x60.
     */
    private byte localSSN;
    /**
     * Holds the N(S) expected on the card's next I-block; shifted right by 2 it becomes the
     * R-block N(R) bit, so CREATE_RBLOCK_PCB yields 0x80 or 0x90.
     */
    private byte remoteSSN;

    /**
     * Receives the data field of each reply with the header and trailing byte removed;
     * receiveT1Packet rejects any reply whose data would not fit.
     */
    protected byte[] rxBuffer = new byte[261];

    /**
     * The IFS exchange runs before reinitializeContext, so the first APDU starts with both
     * sequence numbers at 0 and the ATR's IFSC; setIFSD's result is not checked here.
     */
    public CCIDTransmitProtocolTPDU_T1(CCIDSendReceiveInterface comm,
                                       AtrParse atr, CCIDClassDescriptor ccidDescriptor) throws IOException {
        super(atr, comm, ccidDescriptor);

        IFSD = (byte) ccidDescriptor.maxIFSD();
        setIFSD(IFSD);

        reinitializeContext();
    }

    // right-shift by 6
    private byte GET_LOCAL_SSN() {
        return (byte) (localSSN >> 6);
    }

    // right-shift by 6
    private byte GET_REMOTE_SSN() {
        return (byte) (remoteSSN >> 6);
    }

    // right-shift by 4
    private byte GET_RBLOCK_PCB_SSN(byte PCB) {
        // The mask drops the sign extension of a negative byte, e.g. PCB 0x90 gives N(R) 1.
        return (byte) ((PCB >> 4) & 0x01);
    }

    // right-shift by 2
    private byte CREATE_RBLOCK_PCB() {
        return (byte) (RBLOCK | (remoteSSN >> 2));
    }

    private byte CREATE_IBLOCK_PCB(boolean chaining) {
        byte ret = localSSN;

        // more packets are coming (chaining is requested)
        if (chaining) {
            ret |= 0x20;
        }

        return ret;
    }

    private void TOGGLE_LOCAL_SSN() {
        localSSN ^= 0x40;
    }

    private void TOGGLE_REMOTE_SSN() {
        remoteSSN ^= 0x40;
    }

    private boolean IS_RBLOCK(byte PCB) {
        // True only when the top two bits are 10: masking gives 0x80 and the XOR leaves 0x40,
        // while 0x00, 0x40 and 0xC0 leave other values.
        return ((PCB & 0xC0) ^ 0xC0) == 0x40;
    }

    private boolean IS_IBLOCK(byte PCB) {
        return (PCB & 0x80) == IBLOCK;
    }

    private boolean IS_SBLOCK(byte PCB) {
        // SBLOCK widens to the int 0xFFFFFFC0, and a byte with bit 7 set widens with all upper
        // bits set, so the test holds exactly when bits 7 and 6 are set.
        return (PCB & SBLOCK) == SBLOCK;
    }

    private boolean IS_NACK(byte PCB) {
        // Moves N(R) from bit 4 to bit 6 and compares it with localSSN: equal means the card asks
        // again for the block with our current N(S), otherwise it accepted that block. E.g.
        // localSSN 0 and PCB 0x90 give 0x40, not a NACK.
        return ((PCB & 0x10) << 2) == localSSN;
    }

    private boolean IS_MORE_BIT_SET(byte PCB) {
        return (PCB & 0x20) != 0;
    }

    @Override
    public void logBytes(byte[] data) {
        String count = "";
        String message;

        if (data.length > 0) {
            count = String.format("%d ", data.length);
            message = "";

            int len = data.length <= 300 ? data.length : 300;

            for (int x = 0; x < len; x++) {
                message += String.format("[%02x]", data[x]);
            }

            if (data.length > 300) {
                message += "...";
            }
        } else {
            message = "empty";
        }

        Log.d(TAG, ObjName + "(" + count + "bytes)" + message);
    }

    /**
     * Used at construction and on RESYNC; IFSD keeps its negotiated value.
     */
    private void reinitializeContext() {
        this.IFSC = (byte) atr.IFSC();
        localSSN = 0;
        remoteSSN = 0;
    }

    // Transmits and Receives the Information Block and Acknowledge Block
    @Override
    public boolean transmitApdu(byte[] in, int[] outLen, byte[] out) {
        outLen[0] = 0;

        // Create new Info Block to send (header, data and checksum)
        byte[] iBlock = new byte[in.length + 4];
        byte[] rBlock = new byte[3];

        // packet size limit is taken from the IFSC at the start of the exchange
        int maxPacket = this.IFSC & 0xFF;
        // Example: a 300-byte APDU with IFSC 254 goes out as a 254-byte block with the more bit
        // and, once acknowledged, a 46-byte block without it.
        boolean chaining = false;
        int packetRemaining = Math.min(in.length, maxPacket);
        int inPos = 0;
        int inRemaining = in.length;
        // Set once a chained card block has been answered with an R-block; from then on a NACK
        // resends that R-block instead of our I-block.
        boolean retransmit = false;

        if (packetRemaining < inRemaining) {
            chaining = true;
        }

        Log.d(TAG, ObjName + "transmitApdu Sending APDU (T=1):");
        logBytes(in);

        sendLoop:
        while (true) {
            iBlock[INDEX_NAD] = NAD;
            iBlock[INDEX_PCB] = CREATE_IBLOCK_PCB(chaining);
            iBlock[INDEX_LEN] = (byte) packetRemaining;
            System.arraycopy(in, inPos, iBlock, 3, packetRemaining);
            // The trailing byte comes from xorBytes over header and data; iBlock is sized for the
            // whole APDU, so the length of this block is passed to CCIDCardCmd.
            iBlock[LEN_T1_HEADER + packetRemaining] = xorBytes(iBlock, LEN_T1_HEADER + packetRemaining);

            // Create a byte wrapper for CCID command
            CCIDCmd command = new CCIDCardCmd(iBlock, LEN_T1_HEADER + packetRemaining + 1);
            if (!comm.sendCCID(command.bytes())) {
                return false;
            }

            while (true) {
                int len = receiveT1Packet(rxBuffer, rBlock);

                if (len == -1) {
                    return false;
                }

                if (len > 0) {
                    Log.d(TAG, ObjName + "transmitApdu Rx Card Response (T1 stripped):");
                    logBytes(rxBuffer, len);
                }

                if (IS_RBLOCK(rBlock[INDEX_PCB])) {
                    // the card did not accept the last block and asks for it again
                    if (IS_NACK(rBlock[INDEX_PCB])) {
                        // Before any response chaining, a NACK refers to our I-block, so the outer
                        // loop rebuilds it with the same N(S), inPos and length.
                        if (!retransmit) {
                            Log.w(TAG, ObjName + "transmitApdu "
                                    + String.format("Card requesting retransmission of IBlock N(%d) PCB[%02x]",
                                    GET_RBLOCK_PCB_SSN(rBlock[INDEX_PCB]),
                                    rBlock[INDEX_PCB]));
                            continue sendLoop;
                        }

                        Log.w(TAG, ObjName + "transmitApdu "
                                + String.format("Card requesting retransmission of RBlock N(%d) PCB[%02x]",
                                GET_RBLOCK_PCB_SSN(rBlock[INDEX_PCB]),
                                rBlock[INDEX_PCB]));

                        // send request
                        if (!requestRetransmission()) {
                            return false;
                        }

                        continue;
                    }

                    // An acknowledgement only fits while our data is chained; otherwise the break
                    // leads to the false return below the loop.
                    if (!chaining) {
                        Log.w(TAG, ObjName + "transmitApdu "
                                + String.format("Received unexpected RBlock N(%d) *ACK* without Tx chaining PCB[%02x]."
                                                + "  This indicates our local N is out of sync.",
                                GET_RBLOCK_PCB_SSN(rBlock[INDEX_PCB]),
                                rBlock[INDEX_PCB]));
                        break;
                    }

                    // send next packet.
                    TOGGLE_LOCAL_SSN();

                    inPos += packetRemaining;
                    inRemaining -= packetRemaining;

                    // setup for if we need to send another block of this Tx data
                    packetRemaining = Math.min(inRemaining, maxPacket);

                    if (packetRemaining < inRemaining) {
                        chaining = true;
                    } else {
                        chaining = false;
                    }

                    continue sendLoop;
                } else {
                    if (IS_SBLOCK(rBlock[INDEX_PCB])) {
                        Log.d(TAG, ObjName + "transmitApdu Received SBlock (control info)");

                        // Handle Control Cmd Block.
                        if (!handleSBlock(rBlock[INDEX_PCB], rxBuffer)) {
                            // true keeps the inner loop waiting for the next reply, e.g. after
                            // answering WTX; false ends the call with false.
                            break;
                        }
                    } else {
                        // Received an Info Block.

                        TOGGLE_REMOTE_SSN();

                        // error if we're over the caller's buffer
                        int totalRead = outLen[0] + len;

                        // Data that would overflow out ends the call with false, leaving outLen[0]
                        // at the bytes already copied.
                        if (totalRead > out.length) {
                            Log.e(TAG, ObjName + "transmitApdu "
                                    + String.format("Caller's buffer is too small (%d) to hold %d bytes",
                                    out.length,
                                    totalRead));

                            break;
                        }

                        System.arraycopy(rxBuffer, 0, out, outLen[0], len);
                        outLen[0] += len;

                        if (!IS_MORE_BIT_SET(rBlock[INDEX_PCB])) {
                            // Sent packet acknowledged
                            TOGGLE_LOCAL_SSN();
                            // A card I-block without the more bit ends the response and also
                            // acknowledges our last I-block, hence the localSSN flip just before
                            // returning.
                            return true;
                        }

                        // Request more data
                        if (!requestRetransmission()) {
                            break;
                        }

                        // from now on a NACK asks for the RBlock again
                        retransmit = true;
                    }
                }
            }

            // Reached only through a break from the inner loop: unexpected acknowledgement, failed
            // S-block handling, overflow of out or a failed R-block send.
            return false;
        }
    }

    // Sends an RBlock carrying the remote sequence number.
    private boolean requestRetransmission() {
        byte[] bytes = new byte[4];

        bytes[INDEX_NAD] = NAD;
        bytes[INDEX_PCB] = CREATE_RBLOCK_PCB();
        bytes[INDEX_LEN] = 0;
        bytes[bytes.length - 1] = xorBuffer(bytes);

        CCIDCmd command = new CCIDCardCmd(bytes);

        return comm.sendCCID(command.bytes());
    }

    // Sends an SBlock; IFS and WTX blocks carry one data byte.
    private boolean sendSBlock(byte control, byte data) {
        byte[] bytes;

        // Only IFS and WTX blocks get one data byte (LEN 1, five bytes); other controls get four
        // bytes with LEN left at the array default 0.
        switch (control) {
            case IFS_REQUEST:
            case IFS_RESPONSE:
            case WTX_REQUEST:
            case WTX_RESPONSE:
                bytes = new byte[5];
                bytes[INDEX_LEN] = 1;
                bytes[3] = data;
                break;
            default:
                bytes = new byte[4];
                break;
        }

        bytes[INDEX_NAD] = NAD;
        bytes[INDEX_PCB] = control;
        bytes[bytes.length - 1] = xorBuffer(bytes);

        CCIDCmd command = new CCIDCardCmd(bytes);
        return comm.sendCCID(command.bytes());
    }

    /**
     * Returns the data byte count copied into in, 0 for a block without data such as an R-block,
     * or -1 on reader error, card removal, a short reply, overflow or IOException.
     */
    private int receiveT1Packet(byte[] in, byte[] outHeader) {
        try {
            CCIDDataResponse response = new CCIDDataResponse(comm.receiveCCID());

            if (response.cardRemoved() || !response.noError()) {
                Log.w(TAG, ObjName + "receiveT1Packet "
                        + String.format("Reader returned error: %s", response.toString()));
                return -1;
            }

            byte[] payload = response.payload();

            if (payload.length < 4) {
                Log.w(TAG, ObjName + "receiveT1Packet "
                        + String.format("Reader returned too few bytes (%d)",
                        payload.length));
                return -1;
            }

            // The data length comes from the payload size rather than the LEN byte, and the
            // trailing byte is left out of the copy.
            final int payloadLength = payload.length - 4;

            if (payloadLength > in.length) {
                Log.w(TAG, ObjName + "receiveT1Packet "
                        + String.format("Caller's buffer is too small (%d) to hold %d bytes",
                        in.length,
                        payloadLength));
                return -1;
            }

            outHeader[0] = payload[0];
            outHeader[1] = payload[1];
            outHeader[2] = payload[2];

            System.arraycopy(
                    payload,    //src
                    3,          //srcPos
                    in,         //dst
                    0,          //dstPos
                    payloadLength);   //bytes to copy

            return payloadLength;

        } catch (IOException e) {
            Log.w(TAG, ObjName + "receiveT1Packet " + String.format("Error during reception: %s", e.getMessage()));
        }

        return -1; // Negative Value
    }

    // Handles an SBlock received from the card.
    private boolean handleSBlock(byte control, byte[] rxBuffer) {
        byte data = rxBuffer[0];

        // The new IFSC is echoed back; transmitApdu reads IFSC once per call, so it limits blocks
        // from the next APDU on.
        if (control == IFS_REQUEST) {
            IFSC = data;

            if (!sendSBlock(IFS_RESPONSE, data)) {
                return false;
            }

            return true;
        } else if (control == WTX_REQUEST) {
            return sendSBlock(WTX_RESPONSE, data);
        } else if (control == ABORT_REQUEST) {
            Log.w(TAG, ObjName + "handleSBlock "
                    + String.format("ABORT_REQUEST(%d) (not supported !!!)",
                    data));
            // The response's send result is not used; false ends the exchange either way.
            sendSBlock(ABORT_RESPONSE, (byte) 0x00);
            return false;
        } else if (control == RESYNC_REQUEST) {
            Log.w(TAG, ObjName + "handleSBlock "
                    + String.format("RESYNC_REQUEST(%d)",
                    data));
            // Sequence numbers and IFSC are reset before the response is sent, so the next I-block
            // on either side is numbered 0.
            reinitializeContext();
            return sendSBlock(RESYNC_RESPONSE, (byte) 0x00);
        }

        Log.e(TAG, ObjName + "handleSBlock Unknown SBlock");
        return false;
    }

    /**
     * Any non-null payload from a reply without error counts as success; e.g. an IFSD of 254 is
     * stored as byte 0xFE and logged as 254.
     */
    private boolean setIFSD(byte ifsd) {
        try {
            if (!sendSBlock(IFS_REQUEST, ifsd)) {
                return false;
            }

            CCIDDataResponse response = new CCIDDataResponse(comm.receiveCCID());

            if (response.cardRemoved() || !response.noError()) {
                Log.w(TAG, ObjName + "setIFSD "
                        + String.format("Reader returned error: %s", response.toString()));
                return false;
            }

            byte[] payload = response.payload();

            if (payload != null) {
                Log.d(TAG, ObjName + "setIFSD Response to IFS_REQUEST is:");
                logBytes(payload);

                Log.d(TAG, ObjName + "setIFSD " + String.format("IFSD is now %d", (0xFF & ifsd)));
                IFSD = ifsd;
                return true;
            }

            Log.w(TAG, ObjName + "setIFSD Failed to receive an acknowledgement to IFS REQUEST");
        } catch (IOException e) {
            Log.w(TAG, ObjName + "setIFSD " + String.format("IFS REQUEST failed: %s", e.getMessage()));
        }

        return false;
    }
}
