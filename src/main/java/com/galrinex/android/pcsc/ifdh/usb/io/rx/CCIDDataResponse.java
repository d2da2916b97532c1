package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

/**
 * Specific response for a RDR_to_PC_DataBlock
 */
public class CCIDDataResponse extends CCIDResponse {

    public static final int CCID_CHAIN_MORE_RESPONSE = 0x01;

    public static final int CCID_CHAIN_CONTINUE_APDU = 0x10;

    public static final int INDEX_CHAIN_PARAM = 9;

    public CCIDDataResponse(byte[] data) throws IOException {
        super(data);
    }

    @Override
    public int messageType() {
        return 0x80;
    }

    @Override
    public String name() {
        return "RDR_to_PC_DataBlock";
    }

    /**
     * Test if the response is extended associated with chain parameter <b>0x01</b>.
     *
     * @return true more data expected, false otherwise
     */
    public boolean moreResponseDataExpected() {
        // Index 9 is the last header byte, so this reads the chain parameter of the header, never
        // the payload. The constructor guarantees at least ten bytes.
        return data[INDEX_CHAIN_PARAM] == CCID_CHAIN_MORE_RESPONSE;
    }

    /**
     * Test if the response is associated with chain parameter <b>0x10</b>.
     *
     * @return true if request to send next extended apdu sequence, false otherwise
     */
    public boolean isRequestToContinueAPDU() {
        return data[INDEX_CHAIN_PARAM] == CCID_CHAIN_CONTINUE_APDU;
    }

    /**
     * Construct payload field and return it<br>
     * or return null if there is no payload
     *
     * @return result
     */
    public byte[] payload() {
        byte[] result = null;

        // The payload is whatever follows the ten byte header, measured from the array length
        // rather than from the length field in the header.
        final int len = data.length - CCID_HEADER_LENGTH;

        if (len > 0) {
            // A header-only response yields null, not an empty array, so callers must check for
            // null.
            result = new byte[len];
            System.arraycopy(data, CCID_HEADER_LENGTH, result, 0, len);
        }

        return result;
    }

    /**
     * Copy the payload to the given <em>destination.</em><br>
     * if the <em>destination</em> is too small, return a -1
     *
     * @param destination An output array
     * @return The real payload length (destination length)
     */
    public int copyPayloadTo(byte[] destination) {
        final int len = data.length - CCID_HEADER_LENGTH;

        // An empty payload returns 0 and leaves the destination untouched, so 0 cannot be told
        // apart from a zero-length copy.
        if (len <= 0) {
            return 0; // nothing to copy
        }

        if (len > destination.length) {
            return -1; // destination is too small
        }

        // payload() builds a fresh copy, so the payload is copied twice.
        System.arraycopy(payload(), 0, destination, 0, len);

        return len;
    }
}
