/*
 * Reply command packing client type, client version, TWI version and action as one byte each, then
 * client agent flags as a 4-byte int, 8 bytes in all. write sends whatever the setters have left,
 * and zero for any field never set.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HStartACKData  implements TwiReplyCmdInterface
{

    private byte         clientType;
    private byte         clientVersion;
    private byte         tWIVersion;
    private byte         action;
    private int         clientAgentFlags;

    public byte getClientType()
    {
        return clientType;
    }

    public void setClientType( byte clientType )
    {
        this.clientType = clientType;
    }

    public byte getClientVersion()
    {
        return clientVersion;
    }

    public void setClientVersion( byte clientVersion )
    {
        this.clientVersion = clientVersion;
    }

    public byte gettWIVersion()
    {
        return tWIVersion;
    }

    public void settWIVersion( byte tWIVersion )
    {
        this.tWIVersion = tWIVersion;
    }

    public byte getAction()
    {
        return action;
    }

    public void setAction( byte action )
    {
        this.action = action;
    }

    public int getClientAgentFlags()
    {
        return clientAgentFlags;
    }

    public void setClientAgentFlags( int reservedFlags1 )
    {
        this.clientAgentFlags = reservedFlags1;
    }

    /**
     * The total of 8 must stay equal to what write emits, or the caller's buffer and later fields
     * go out of step.
     */
    @Override
    public int size()
    {
        // public byte
        int size =  1;

        // public byte
        size += 1;

        // public byte
        size += 1;

        // public byte
        size += 1;

        // public int
        size += 4;

        return size;
    }

    @Override
    public int write( byte[] writeBuf, int index )
    {
        // The nested calls run innermost first, so clientType lands at index, then clientVersion,
        // tWIVersion, action and clientAgentFlags; each call returns the index after what it
        // wrote.
        index = ArrayWriter.writeInt4( writeBuf, ArrayWriter.writeByte( writeBuf, ArrayWriter.writeByte( writeBuf, ArrayWriter.writeByte( writeBuf, ArrayWriter.writeByte( writeBuf, index, clientType ), clientVersion ), tWIVersion ), action ), clientAgentFlags );

        return index;
    }
}
