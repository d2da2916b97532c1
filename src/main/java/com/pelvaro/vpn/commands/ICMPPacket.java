/*
 * IPPacket view of an ICMP message whose offset field holds the byte index just past the IP
 * header; that index is recomputed whenever a pooled buffer is attached. The type, code and
 * checksum getters read buffer bytes 0, 1 and 2–3.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.ByteBuffer;

public class ICMPPacket extends IPPacket
{
	private int offset = 0;
	public ICMPPacket()
	{
		offset = 0;
	}

	public ICMPPacket(ByteBuffer buffer)
	{ 
	    super(buffer); 
	    offset = super.getIPHeaderByteLength();
	}
	
    public ICMPPacket(ByteBuffer buffer, int offset)
    { 
        super(buffer); 
        this.offset = super.getIPHeaderByteLength() + offset;
    }
        
    public ICMPPacket(byte[] data) 
    { 	
        super(data); 
        offset = super.getIPHeaderByteLength();
    }
    
    public byte getICMPType() { return buf.get(0); }
    public byte getICMPCode() { return buf.get(1); }
    public short getICMPChecksum() { return buf.getShort(2); }
    
    public void setData (PooledByteBuffer pb) 
    {
    	  super.setData(pb);
    	  // Recomputed because the newly attached buffer may carry a different IP header length.
    	  offset = super.getIPHeaderByteLength();
    }
}
