/*
 * Builds a PC_to_RDR_XfrBlock command that carries a byte payload to the card. A 10-byte header
 * goes to the CCIDCmd constructor, which stamps the shared sequence number into it. The
 * constructor then writes the payload length into bytes 1 to 4 and appends the payload.
 * setExtendedCaseStep, called after construction, writes the chaining code into byte 8 and keeps a
 * label for toString.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDCardCmd extends CCIDCmd {
    public CCIDCardCmd(byte[] payload) {
        super(new byte[]{
                0x6F, // PC_to_RDR_XfrBlock
                0, 0, 0, 0, // data length
                0, // slot number 0
                0, // TBD seq number
                0, // unused
                0, // parameters
                0 // unused
        });

        // A null or empty payload leaves data as the bare header with length zero. The length is
        // stored little-endian: a 300-byte payload gives bytes 1 to 4 as 0x2C, 0x01, 0, 0.
        if (payload != null && payload.length > 0) {
            data[1] = (byte) payload.length;
            data[2] = (byte) (payload.length >> 8);
            data[3] = (byte) (payload.length >> 16);
            data[4] = (byte) (payload.length >> 24);

            byte[] combined = new byte[data.length + payload.length];
            System.arraycopy(data, 0, combined, 0, data.length);
            System.arraycopy(payload, 0, combined, data.length, payload.length);

            data = combined;
        }
    }

    public CCIDCardCmd(byte[] payload, int payloadLen) {
        super(new byte[]{
                0x6F, // PC_to_RDR_XfrBlock
                0, 0, 0, 0, // data length
                0, // slot number 0
                0, // TBD seq number
                0, // unused
                0, // parameters
                0 // unused
        });

        // Only the first payloadLen bytes are sent. A payloadLen of zero or less, or one larger
        // than the array, yields a header-only command.
        if (payload != null && payload.length > 0 && payloadLen > 0 && payloadLen <= payload.length) {
            data[1] = (byte) payloadLen;
            data[2] = (byte) (payloadLen >> 8);
            data[3] = (byte) (payloadLen >> 16);
            data[4] = (byte) (payloadLen >> 24);

            byte[] combined = new byte[data.length + payloadLen];
            System.arraycopy(data, 0, combined, 0, data.length);
            System.arraycopy(payload, 0, combined, data.length, payloadLen);

            data = combined;
        }
    }

    /**
     * Subtracts the 10-byte header; this is 0 for a header-only command.
     */
    public int payloadLength() {
        return data.length - 10;
    }

    public boolean hasPayload() {
        return data.length > 10;
    }

    public enum STEP {
        ONLY, BEGINS, CONTINUES, ENDS, RX_MORE,
    }

    ;

    private String extendedCaseStep;

    public void setExtendedCaseStep(STEP step) {
        // Byte 8 stays in the header after the payload is appended. The mapping is ONLY 0, BEGINS
        // 1, CONTINUES 3, ENDS 2 and RX_MORE 0x10.
        switch (step) {
            case ONLY:
                data[8] = 0;
                extendedCaseStep = "ONLY";
                break;
            case BEGINS:
                data[8] = 1;
                extendedCaseStep = "BEGINS";
                break;
            case CONTINUES:
                data[8] = 3;
                extendedCaseStep = "CONTINUES";
                break;
            case ENDS:
                data[8] = 2;
                extendedCaseStep = "ENDS";
                break;
            case RX_MORE:
                data[8] = 0x10;
                extendedCaseStep = "RX_MORE";
                break;
        }
    }

    @Override

    public String name() {
        return "PC_to_RDR_XfrBlock";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name());

        sb.append(String.format(" seq[%d] payloadLen[%d]", sequence(), payloadLength()));

        // The label is set only by setExtendedCaseStep, so commands that were never stepped omit
        // it.
        if (extendedCaseStep != null) {
            sb.append(String.format(" ExtCaseStep[%s]", extendedCaseStep));
        }

        return sb.toString();
    }
}
