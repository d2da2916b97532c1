package com.pelvaro.client.module.vd.twi.twiReplyCmd;

/**
 * A client-to-host seamless command body: TWIProcessor.twiSendVcPacket puts the three-byte header
 * in front, then has the command write itself after it.
 */
public interface TwiReplyCmdInterface {
    /** @return the length of the body in bytes. */
    int size();

    /**
     * Writes the body into writeBuf from index on.
     *
     * @return the index after the last byte written.
     */
    int write(byte[] writeBuf, int index);
}
