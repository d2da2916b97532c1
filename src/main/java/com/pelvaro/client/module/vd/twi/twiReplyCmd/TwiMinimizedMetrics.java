/*
 * Reply command sending fixed minimized-window metrics as five 4-byte ints, 20 bytes.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiMinimizedMetrics implements TwiReplyCmdInterface {

    int horizontalGap;
    int verticalGap;
    int minimizedWidth;
    int minimizedHeight;
    int flags;

    public TwiMinimizedMetrics(){
        horizontalGap = 0;
        verticalGap = 0;
        minimizedWidth = 20;
        minimizedHeight = 154;
        flags = 0x0008;
    }

    @Override
    public int size() {
        return 20;
    }

    @Override
    public int write( byte[] writeBuf, int index ) {
        // The innermost call runs first, so the wire order is minimizedWidth, minimizedHeight,
        // horizontalGap, verticalGap, flags, unlike the field declaration order.
        index = ArrayWriter.writeInt4(writeBuf, ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeInt4( writeBuf, index, minimizedWidth ), minimizedHeight ), horizontalGap ), verticalGap ), flags);
        return index;
    }
}
