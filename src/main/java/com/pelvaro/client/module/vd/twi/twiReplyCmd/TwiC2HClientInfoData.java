/*
 * Writes the client's work area as the body of a client-to-host command. Callers set the
 * coordinates through getWorkArea before write, and TwiC2HClientInfoDataV2 appends its code page
 * after these 16 bytes.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

/**
 * Payload is the client's work area: left, top, right and bottom as 4 bytes each.
 */
public class TwiC2HClientInfoData implements TwiReplyCmdInterface {

    /**
     * Final but mutable: the object is changed in place through its setters and is never replaced.
     */
    private final TwiRect workArea = new TwiRect();

    public TwiRect getWorkArea() {
        return workArea;
    }

    @Override
    public int size() {
        return 16;
    }

    @Override
    public int write(byte[] writeBuf, int index) {
        index = ArrayWriter.writeInt4(writeBuf, index, workArea.getLeft());
        index = ArrayWriter.writeInt4(writeBuf, index, workArea.getTop());
        index = ArrayWriter.writeInt4(writeBuf, index, workArea.getRight());
        return ArrayWriter.writeInt4(writeBuf, index, workArea.getBottom());
    }
}
