/*
 * Builds the body of a command that gives the host a window's new position: the window's host id
 * followed by its rectangle.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

/**
 * Payload is the host id as 4 bytes, then the new window rectangle as four 4-byte values.
 */
public class TwiC2HSetPosData implements TwiReplyCmdInterface {

    private final long hostID;
    /**
     * Kept by reference, so changes to the rectangle made before write show up in the output.
     */
    private final TwiRect rect;

    public TwiC2HSetPosData(long hostId, TwiRect rect) {
        this.hostID = hostId;
        this.rect = rect;
    }

    @Override
    public int size() {
        // 4 bytes for the id plus 16 for the rectangle.
        return 20;
    }

    @Override
    public int write(byte[] writeBuf, int index) {
        // The cast keeps the low 32 bits, so an id read as an unsigned 4-byte value goes back out
        // with the same bits.
        index = ArrayWriter.writeInt4(writeBuf, index, (int) hostID);
        index = ArrayWriter.writeInt4(writeBuf, index, rect.getLeft());
        index = ArrayWriter.writeInt4(writeBuf, index, rect.getTop());
        index = ArrayWriter.writeInt4(writeBuf, index, rect.getRight());
        return ArrayWriter.writeInt4(writeBuf, index, rect.getBottom());
    }
}
