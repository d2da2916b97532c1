package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import android.util.Log;

import java.io.IOException;

/**
 * This is the base class for protocol data parsed from the GetParameters response<br>
 * Specific implementation will be necessary for each T=protocol defined in the ATR
 */
public class CCIDProtocolInfo {

    private static final String TAG = "galriNex";

    protected byte[] data;

    /**
     * Constructor receives byte array
     *
     * @param response Bytes in the response not including the CCID header
     * @throws IOException receive error
     */
    public CCIDProtocolInfo(byte[] response)
            throws IOException {

        // The length check calls the overridable structureLength() before any subclass field is
        // set. This only works because the overrides return constants.
        if (response.length != structureLength())
            throw new IOException("Wrong payload size received");

        // The array is kept by reference, not copied, so later changes by the caller show through
        // the getters.
        data = response;
    }

    /**
     * Returns the protocol T=<n> where n is a number starting at 0 for PROTO_T0
     */
    public int protocol() {
        // The base class logs an error and returns -1 instead of throwing, so toString still works
        // on an unspecialised instance.
        Log.e(TAG, "Subclass must override the CCIDProtocolInfo::protocol method");
        return -1;
    }

    /**
     * Get the length in bytes of the protocol info structure
     */
    public int structureLength() {
        // Returning 0 here means the base class constructor accepts only an empty response.
        Log.e(TAG, "Subclass must override the CCIDProtocolInfo::structureLength method");
        return 0;
    }

    /**
     * Return the unsigned byte from index 0
     */
    public int FiDi() {
        // Each getter masks with 0xFF so a byte such as 0x96 reads as 150, not -106.
        return (int) data[0] & 0xFF;
    }

    /**
     * Return the unsigned byte from index 1
     */
    public int TCCKST() {
        return (int) data[1] & 0xFF;
    }

    /**
     * Return the unsigned byte from index 4
     */
    public int clockStop() {
        return (int) data[4] & 0xFF;
    }

    /**
     * Return the guard time unsigned byte from index 2
     */
    public int guardTime() {
        return (int) data[2] & 0xFF;
    }

    /**
     * Return the WI - waiting time integer (unsigned byte from index 3)
     */
    public int waitingInteger() {
        return (int) data[3] & 0xFF;
    }

    /**
     * Returns a string representation of the returned protocol info<p>
     * This function is mostly for debugging
     */
    @Override
    public String toString() {
        // The label prints TCKST while the method is TCCKST. Both name the byte at index 1.
        return String.format("Protocol T=%d FiDi=0x%02x TCKST=0x%02x GuardTime=%d WI=%d ClockStop=0x%02x",
                protocol(), FiDi(), TCCKST(), guardTime(), waitingInteger(), clockStop());
    }
}
