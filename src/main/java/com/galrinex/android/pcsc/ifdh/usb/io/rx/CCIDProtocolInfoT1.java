package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

/**
 * This subclass parses protocol information specific to a T=1 card
 */
public class CCIDProtocolInfoT1 extends CCIDProtocolInfo {

    /**
     * Constructor receives byte array
     *
     * @param response Bytes in the response not including the CCID header
     * @throws IOException receive error
     */
    public CCIDProtocolInfoT1(byte[] response) throws IOException {
        super(response);
    }

    /**
     * Returns the protocol T=<n> where n is a number starting at 0 for PROTO_T0
     */
    @Override
    public int protocol() {
        return 1;
    }

    /**
     * Get the length in bytes of the protocol info structure
     */
    @Override
    public int structureLength() {
        // Seven bytes are the five shared fields at indexes 0 to 4, plus IFSC at 5 and NAD at 6.
        return 7;
    }

    /**
     * get the negotiated IFSC (max information field size for the card)
     */
    public int negotiatedIFSC() {
        // This index is valid only because the constructor enforced exactly seven bytes.
        return (int) data[5] & 0xFF;
    }

    /**
     * get the node address byte
     */
    public int NAD() {
        return (int) data[6] & 0xFF;
    }
}
