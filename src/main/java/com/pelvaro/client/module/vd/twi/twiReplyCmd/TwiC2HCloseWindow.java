/*
 * Reply command holding one host window id as a single 4-byte field; write narrows the long to
 * int, keeping its low 32 bits, so 0x100000002 goes out as 2.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HCloseWindow implements TwiReplyCmdInterface {

    private long hostID ;
    public TwiC2HCloseWindow( long hostId ) {
        hostID  = hostId;
    }
    public long getHostID() {
        return hostID;
    }
    @Override
    public int size() {
        return 4;
    }

    @Override
    public int write( byte[] writeBuf, int index ) {
        index = ArrayWriter.writeInt4( writeBuf, index, (int)hostID );
        return index;
    }

}
