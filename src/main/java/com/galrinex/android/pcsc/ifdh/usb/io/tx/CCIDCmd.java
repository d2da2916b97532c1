package com.galrinex.android.pcsc.ifdh.usb.io.tx;

import java.util.Arrays;

/**
 * CCID command<br>
 * This is the base class for all CCID messages sent over the Bulk-OUT endpoint.<br>
 * The specific command will be a subclass of this one.<br>
 * Provides the bytes() method to get the byte array of the message.
 */
public class CCIDCmd {

    protected static int seq = 0;

    protected static boolean receivedOK = false;

    protected byte[] data;

    /**
     * CCIDCmd constructor<br>
     *
     * @param cmd The command bytes, at least the 10 byte header
     */
    public CCIDCmd(byte[] cmd) {
        // Ten bytes is the fixed CCID header. Shorter arrays would make the sequence write below
        // fail.
        if (cmd.length < 10) {
            throw new RuntimeException("Command length is too short");
        }
        final int seqPos = 6;

        // The sequence number only advances after a response to the previous command. Otherwise a
        // retry reuses the same number. The counter is static, so it is shared by all commands.
        if (receivedOK) {
            seq++;
        }
        receivedOK = false;

        // The caller's array is stored and changed in place, not copied.
        data = cmd;

        // The int counter is cut to its low byte, so the sequence wraps from 255 to 0.
        cmd[seqPos] = (byte) seq;
    }

    /**
     * Sets the receivedOK flag<br>
     * Used when incrementing the sequence number;
     */
    public static void receivedResponseToLastCommand() {
        receivedOK = true;
    }

    /**
     * Get the command to send to the card
     *
     * @return A byte array for the command
     */
    public byte[] bytes() {
        // A copy is returned so the sender cannot change the stored command.
        return Arrays.copyOf(data, data.length);
    }

    /**
     * Gets the sequence byte for the command
     */
    public int sequence() {
        final int xx = 6;

        return (int) data[xx] & 0xFF;
    }

    /**
     * Method returns the command name<br>
     * Will be an override in specific subclass
     */
    public String name() {
        return "Bulk-OUT Endpoint";
    }

    @Override
    public String toString() {
        String sb = name() +
                String.format(" seq[%d]", sequence());
        return sb;
    }
}
