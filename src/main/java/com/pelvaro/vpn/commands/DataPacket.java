/*
 * Holds a byte range plus a type tag (gzip, network or uncompressed, with uncompressed as the
 * default) and writes that range to a stream. setData stores the caller's array reference itself,
 * so later changes to that array show up in write.
 */
package com.pelvaro.vpn.commands;

import java.io.IOException;
import java.io.OutputStream;

public class DataPacket extends Command
{
    public static int DATA_GZIP = 1; 
    public static int DATA_NETWORK = 2; 
    public static int DATA_UNCOMP = 3; 
    
    private byte[] data = null;
    private int offset = 0;
    private int len = 0;
    private int type = DATA_UNCOMP;
    
    public DataPacket ()
    {
    }
    
    public void setData( byte[] data, int offset, int len, int type )
    {
    	this.data = null;
        this.data = data;
        this.offset = offset;
        this.len = len;
        this.type = type;
    }
    
    public void setType (int type )
    {
    	this.type = type;
    }
    
    public byte[] getData ()
    {
        return this.data;
    }

    public int getOffset ()
    {
        return this.offset;
    }

    public int getLength ()
    {
        return this.len;
    }
    
    public int getType ()
    {
        return this.type;
    }

    public void write( OutputStream out ) throws IOException
    {
        try
        {
            // Only len bytes starting at offset are written, and the stream is flushed; an
            // IOException is rethrown unchanged.
            out.write( data, offset, len );
            out.flush();
        }
        catch( IOException ie )
        {
            throw ie;
        }
    }

    public Command _Copy() {
        DataPacket result = null;
        return result;
    }
}
