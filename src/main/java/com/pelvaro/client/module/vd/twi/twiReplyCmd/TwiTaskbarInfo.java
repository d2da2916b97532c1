/*
 * Reply command writing a TwiRect followed by two single bytes, edge then autoHide, which stay
 * zero unless code in the same package sets them; size is the rect's size plus those 2 bytes.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

public class TwiTaskbarInfo implements TwiReplyCmdInterface {
    TwiRect rect;
    byte edge;
    byte autoHide;

    public TwiTaskbarInfo(){
        rect = new TwiRect();
    }

    @Override
    public int size() {
        return rect.size()+2;
    }

    @Override
    public int write( byte[] writeBuf, int index ) {
        index = rect.write( writeBuf, index );
        index = ArrayWriter.writeByte( writeBuf, index, edge );
        index = ArrayWriter.writeByte( writeBuf, index, autoHide );
        return index;
    }
    
}
