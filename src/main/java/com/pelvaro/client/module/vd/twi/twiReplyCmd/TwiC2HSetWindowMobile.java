/*
 * Reply command sending one on/off setting widened to a 4-byte field: write emits 1 for true and 0
 * for false, matching size's 4.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HSetWindowMobile implements TwiReplyCmdInterface
{
    private boolean bEnabled;

    public TwiC2HSetWindowMobile(boolean bEnabled){

        this.bEnabled = bEnabled;
    }

    @Override
    public int size()
    {
        return 4;
    }

    @Override
    public int write( byte[] writeBuf, int index )
    {
        index = ArrayWriter.writeInt4( writeBuf, index, bEnabled?1:0 );
        return index;
    }

}
