/*
 * Reply command asking for one host window again, sent as a 4-byte field; the long id is cast to
 * int on write, so only its low 32 bits go out.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HResendWin implements TwiReplyCmdInterface
{

    private long hostID;

    public TwiC2HResendWin(long hostId){
        hostID = hostId;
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
