/*
 * Reply command carrying an int host window id, written unchanged as one 4-byte field, the 4 that
 * size reports.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HSetFocus  implements TwiReplyCmdInterface {


    private int hostID ;
    public TwiC2HSetFocus( int hostId ) {
        hostID  = hostId;
    }

    public int getHostID() {
        return hostID;
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public int write( byte[] writeBuf, int index ) {
        index = ArrayWriter.writeInt4( writeBuf, index, hostID );
        return index;
    }

}
