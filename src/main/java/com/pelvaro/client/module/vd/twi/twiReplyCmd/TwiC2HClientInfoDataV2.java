package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

/**
 * The work area followed by the client's code page as 4 bytes.
 */
public class TwiC2HClientInfoDataV2 extends TwiC2HClientInfoData {

    private int dwClientCP;

    public void setDwClientCP(int dwClientCP) {
        this.dwClientCP = dwClientCP;
    }

    @Override
    public int size() {
        return super.size() + 4;
    }

    @Override
    public int write(byte[] writeBuf, int index) {
        return ArrayWriter.writeInt4(writeBuf, super.write(writeBuf, index), dwClientCP);
    }
}
