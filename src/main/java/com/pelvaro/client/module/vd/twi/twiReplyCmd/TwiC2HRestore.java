/*
 * Reply command naming one host window as a 4-byte field; the cast to int in write drops all but
 * the low 32 bits of the long id.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HRestore implements TwiReplyCmdInterface {

    private long hostID ;
    public TwiC2HRestore( long hostId ) {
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
