package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import android.util.Log;

import java.io.IOException;

/**
 * CCID Response<br>
 * This is the base class for all CCID messages received over the Bulk-IN endpoint.<br>
 * The specific response will be a subclass of this one.
 */
public class CCIDResponse {

    private static final String TAG = "CCIDResponse";

    // CCID response offsets
    public static final int INDEX_MESSAGE_TYPE = 0;

    public static final int INDEX_SEQ = 6;

    public static final int INDEX_STATUS = 7;

    public static final int INDEX_ERROR_VALUE = 8;

    protected byte[] data;
    public static final int CCID_HEADER_LENGTH = 10;
    public static final int CCID_ERROR_NONE = 0;
    public static final int CCID_ERROR_FAILURE = 0x1;
    public static final int CCID_ERROR_TIME_EXT_REQ = 0x2;



    // This masks the 2 lowest bits of the ccid status byte
    public static int CCID_STATUS_MASK(int status) {
        // The two low bits hold the card state. Only 0, 1 and 2 are named, so 3 appears as
        // "Unknown" in toString.
        return (status & 0x03);
    }

    // This masks the 2 highest bits of the ccid error byte
    public static int CCID_ERROR_MASK(int error) {
        // Callers pass a value already masked with 0xFF, so shifting right by 6 leaves just bits 7
        // and 6, in the range 0 to 3.
        return (error >> 6);
    }

    // Card status after command execution
    public static final int CCID_STATUS_ICC_ACTIVE = 0x00;
    public static final int CCID_STATUS_ICC_INACTIVE = 0x01;
    public static final int CCID_STATUS_ICC_NOT_PRESENT = 0x02;

    /**
     * Constructor to set the response byte array
     *
     * @param response The bytes of the ccid response
     * @throws IOException throws when response error
     */
    public CCIDResponse(byte[] response) throws IOException {

        if (response == null)
            throw new IOException("No response bytes received");


        // Every getter indexes up to byte 9, so this check is what keeps them within bounds.
        if (response.length < CCID_HEADER_LENGTH)
            throw new IOException(String.format("Invalid reader response size (%d bytes)",
                    response.length));

        // The byte is masked with 0xFF so types such as 0x80 compare as 128 and not as a negative
        // number.
        int messageType = (int) (response[INDEX_MESSAGE_TYPE]) & 0xFF;

        // This calls the subclass override before the subclass constructor runs. It is safe only
        // while the overrides return constants. On the base class it returns 0, so only type 0x00
        // is accepted there.
        if (messageType() != messageType)
            throw new IOException(String.format(
                    "Unexpected response type.  Expected [%02x] found [%02x]", messageType(),
                    (int) response[INDEX_MESSAGE_TYPE] & 0xFF));

        data = response;
    }

    /**
     * Returns the data payload length<br>
     * Computed from the header bytes.
     *
     * @return Data length
     */
    public int dataLength() {
        int len = 0;

        // The length field is little-endian. For example, bytes 1 to 4 of 05 01 00 00 give 0x0105
        // = 261. A top byte of 0x80 or more makes the result negative.
        len |= data[1] & 0xFF;
        len |= (data[2] & 0xFF) << 8;
        len |= (data[3] & 0xFF) << 16;
        len |= (data[4] & 0xFF) << 24;

        return len;
    }

    /**
     * See if the response has data after the header<br>
     * Used by some subclasses to check for not-supported types
     *
     * @return True if there is payload
     */
    public boolean hasData() {
        int len = 0;

        // The bytes are sign-extended without masking, but the result only needs to be compared
        // with zero. Any nonzero byte still gives a nonzero result.
        len |= data[1];
        len |= data[2];
        len |= data[3];
        len |= data[4];

        return len != 0;
    }

    /**
     * Returns the raw message data
     *
     * @return Response bytes
     */
    public byte[] getData() {
        // This returns the internal array itself, so writes by the caller change this response.
        return data;
    }

    /**
     * Get the only byte of the error field
     */
    public int errorValue() {
        return (int) data[INDEX_ERROR_VALUE] & 0xFF;
    }

    /**
     * Returns the response sequence number
     */
    public int sequence() {
        return (int) data[INDEX_SEQ] & 0xFF;
    }

    /**
     * Returns true if the error field was 0 and false otherwise
     */
    public boolean noError() {
        // The error bits come from the status byte at index 7, not from the error byte at index 8.
        return CCID_ERROR_MASK((int) data[INDEX_STATUS] & 0xFF) == CCID_ERROR_NONE;
    }

    /**
     * Returns true if the error value was 2 (time extension request) and false otherwise
     */
    public boolean timeExtensionRequest() {
        return CCID_ERROR_MASK((int) data[INDEX_STATUS] & 0xFF) == CCID_ERROR_TIME_EXT_REQ;
    }

    /**
     * Returns true if the card is present and powered and false otherwise
     */
    public boolean cardPowered() {
        return (CCID_STATUS_MASK((int) data[INDEX_STATUS] & 0xFF) == CCID_STATUS_ICC_ACTIVE);
    }

    /**
     * Returns true if a card is inserted (powered or not) and false otherwise
     */
    public boolean cardInserted() {
        // The value 3 counts as neither inserted nor removed.
        return (
                CCID_STATUS_MASK((int) data[INDEX_STATUS] & 0xFF) == CCID_STATUS_ICC_ACTIVE ||
                        CCID_STATUS_MASK(
                                (int) data[INDEX_STATUS] & 0xFF) == CCID_STATUS_ICC_INACTIVE);
    }

    /**
     * Returns true if no card is inserted and false otherwise
     */
    public boolean cardRemoved() {
        return (
                CCID_STATUS_MASK((int) data[INDEX_STATUS] & 0xFF) == CCID_STATUS_ICC_NOT_PRESENT);
    }

    /**
     * Returns response message type
     */
    public int messageType() {
        Log.e(TAG, "Subclass must override this method !!!");
        return 0;
    }

    /**
     * Returns the message type
     */
    public int type() {
        return (int) data[INDEX_MESSAGE_TYPE] & 0xFF;
    }

    /**
     * Returns the name of the response type
     */
    public String name() {
        return "Bulk-IN message";
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(name());

        sb.append(String.format(" type[0x%02x] seq[%d] dataLen[%d]",
                type(), sequence(), dataLength()));

        String state = "Unknown";
        switch (CCID_STATUS_MASK((int) data[INDEX_STATUS] & 0xFF)) {
            case CCID_STATUS_ICC_ACTIVE:
                state = "Card-On";
                break;
            case CCID_STATUS_ICC_INACTIVE:
                state = "Card-Off";
                break;
            case CCID_STATUS_ICC_NOT_PRESENT:
                state = "No-Card";
                break;
        }
        sb.append(String.format(" State[%s]", state));

        state = "Unknown";
        switch (CCID_ERROR_MASK((int) data[INDEX_STATUS] & 0xFF)) {
            case CCID_ERROR_NONE:
                state = "OK";
                break;
            case CCID_ERROR_FAILURE:
                state = "Failed";
                break;
            case CCID_ERROR_TIME_EXT_REQ:
                state = "Time Request";
                break;
        }
        sb.append(String.format(" Command[%s]", state));


        // The error byte has meaning only when the command failed. Otherwise it is left out of the
        // string.
        if (CCID_ERROR_MASK((int) data[INDEX_STATUS] & 0xFF) == CCID_ERROR_FAILURE) {

            // build an appropriate message based on the error byte

            state = "Unknown";
            switch ((int) data[INDEX_ERROR_VALUE] & 0xFF) {
                case 0:
                    state = "Command Not Supported";
                    break;

                case 0xE0:
                    state = "Busy";
                    break;

                case 0xEF:
                    state = "PIN Cancelled";
                    break;

                case 0xF0:
                    state = "PIN Timeout";
                    break;

                case 0xF2:
                    state = "Busy with auto sequence";
                    break;

                case 0xF3:
                    state = "Deactivated Protocol";
                    break;

                case 0xF4:
                    state = "Procedure Byte Conflict";
                    break;

                case 0xF5:
                    state = "Class Not Supported";
                    break;

                case 0xF6:
                    state = "Protocol Not Supported";
                    break;

                case 0xF7:
                    state = "Bad ATR TCK";
                    break;

                case 0xF8:
                    state = "Bad ATR TS";
                    break;

                case 0xFB:
                    state = "Hardware Error";
                    break;

                case 0xFC:
                    state = "Overrun";
                    break;

                case 0xFD:
                    state = "Pairty error";
                    break;

                case 0xFE:
                    state = "ICC_MUTE";
                    break;

                case 0xFF:
                    state = "Host Aborted";
                    break;

                default:
                    // Unlisted values of 128 and above are reported as unknown. Values from 1 to
                    // 127 are read as the index of the bad parameter.
                    if (errorValue() >= 128)
                        state = String.format("The error value %d is unknown", errorValue());
                    else
                        state = String.format("Parameter %d was incorrect", errorValue());
            }

            sb.append(String.format(" Error[%s]", state));
        }

        return sb.toString();
    }
}
