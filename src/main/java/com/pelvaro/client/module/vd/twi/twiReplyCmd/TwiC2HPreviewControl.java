/*
 * Reply command writing a host id, control flags and an always-zero extra flags field as 4 + 2 + 2
 * bytes, the 8 that size reports. write appends them in that order at index and returns the index
 * after them.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HPreviewControl  implements TwiReplyCmdInterface
{
    private int hostId;
    private short controlFlags;
    private short extraFlags;

    public TwiC2HPreviewControl( int initHostId, short reset_flags )
    {
        hostId = initHostId;
        controlFlags = reset_flags;
        extraFlags = 0x0000;

    }

    public int getHostId()
    {
        return hostId;
    }


    @Override
    public int size()
    {
        return 8;
    }

    @Override
    public int write( byte[] writeBuf, int index )
    {
        index = ArrayWriter.writeInt4( writeBuf, index, hostId      );
        index = ArrayWriter.writeInt2( writeBuf, index, controlFlags );
        index = ArrayWriter.writeInt2( writeBuf, index, extraFlags    );


        return index;
    }
}
