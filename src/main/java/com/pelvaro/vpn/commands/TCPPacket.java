/*
 * Adds TCP header access to IPPacket, using its own offset that points at the TCP header, which
 * normally starts at the IP header byte length. The ports, sequence and acknowledgement numbers,
 * flags, window, checksum and urgent pointer sit at fixed distances from that offset. getTCPData
 * and setTCPData move the buffer position past the TCP header, whose length comes from the
 * data-offset nibble. computeTCPChecksum feeds a pseudo-header sum of addresses, protocol and TCP
 * length into the shared checksum routine, and dispatch routes the packet to processTCPPacket.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TCPPacket extends IPPacket
{
    /**
     * Bit values of the flags byte at TCP header offset 13; several can be set at once, so SYN
     * together with ACK gives 0x12.
     */
    public enum Flags 
    {
        FIN( (byte) 0x01),
        SYN((byte) 0x02),
        RST((byte) 0x04),
        PSH((byte) 0x08),
        ACK((byte) 0x10),
        URG((byte) 0x20);

        private byte code;
        private Flags(byte c) { code = c; }
        public byte getCode() { return code; }
    }
    
    /**
     * This field shadows IPPacket's private offset and marks the start of the TCP header, not of
     * the IP header.
     */
    private int offset;
    
    public TCPPacket( byte[] data)
    { 
        super(data);
        offset = getIPHeaderByteLength();
    }

    public TCPPacket(ByteBuffer buffer)
    { 
        super(buffer);
        offset = getIPHeaderByteLength();
    }
    
    public TCPPacket(ByteBuffer buffer, int offset)
    { 
        super(buffer, offset);
        // Here the IP header itself starts at offset, so the TCP header begins at that offset plus
        // the IP header length; for example, offset 4 with IHL 5 gives 24.
        this.offset = getIPHeaderByteLength() +  offset;
    }

    public TCPPacket()
    {
        this.offset = 0;
    }

    public void setData( ByteBuffer buf )
    {
        super.buf = buf;
        // The offset is recomputed from the new buffer, since its IP header length may differ.
        offset = getIPHeaderByteLength();
    }

    public void setData( PooledByteBuffer pb)
    {
        super.setData( pb );
        offset = getIPHeaderByteLength();
    }

    
    public short getSourcePort() 
    {
        return buf.getShort(offset + 0);
    }

    public void setSourcePort(short value) 
    {
            buf.putShort(offset + 0, value);
    }

    public short getDestPort() 
    {
        return buf.getShort(offset + 2);
    }

    public void setDestPort(short value) 
    {
        buf.putShort(offset + 2, value);
    }

    public String getSourcePort(boolean reverse) 
    {
        return ipOctetsToStringNetwork(offset + 0, 2, reverse);
    }

    public String getDestPort(boolean reverse)
    {
        return ipOctetsToStringNetwork(offset + 2, 2, reverse);
    }

    public int getSeqNum() 
    {
        return buf.getInt(offset + 4);
    }

    public void setSeqNum(int value) 
    {
        buf.putInt(offset + 4, value);
    }

    public int getAckNum() 
    {
        return buf.getInt(offset + 8);
    }

    public void setAckNum(int value) 
    {
        buf.putInt(offset + 8, value);
    }
    
    public byte getFlags() 
    {
        return buf.get(offset + 13);
    }

    public void setFlags(byte value) 
    {
        buf.put(offset + 13, value);
    }
    
    public short getWindowSize() 
    {
        return buf.getShort(offset + 14);
    }

    public void setWindowSize(short value) 
    {
        buf.putShort(offset + 14, value);
    }
    
    public short getChecksum() 
    {
        return buf.getShort(offset + 16);
    }

    public void setChecksum(short value) 
    {
        buf.putShort(offset + 16, value);
    }

    public short getUrgentPtr() 
    {
        return buf.getShort(offset + 18);
    }

    public void setUrgentPtr(short value) 
    {
        buf.putShort(offset + 18, value);
    }
    
    public byte[] getTCPData()
    {
        byte[] bytes = null;
        
        ((Buffer) buf).position( offset + getDataOffset() );
        // The position is first set to the payload start, so remaining counts the bytes from there
        // to the buffer limit; the bulk get then advances the position to the limit.
        int len = buf.remaining();
        bytes = new byte[len];
        buf.get(bytes);
        return bytes;
    }
    
    public ByteBuffer getTCPDataAsBuffer() {
        // Wraps the whole backing array, IP header included, not only the TCP payload.
        return ByteBuffer.wrap ( getData() );
    }
    
    public void setTCPData( byte[] data ) 
    {        
        ((Buffer) buf).position( offset + getDataOffset() );
        // Writes the TCP length minus the header length in bytes from data, so data must hold at
        // least that many bytes; the position advances past them.
        buf.put (data, 0, getTCPPacketByteLength() - getDataOffset());
    }    
    
    int getTCPHeaderLength() 
    {
        return ((buf.get(offset + 12) & 0xf0) >> 4);
    }
    
    int getTCPPacketByteLength() 
    {
        // For example, an IP total length of 52 with offset 20 gives 32.
        return getIPPacketLength() - offset;
    }
    
    private final int getVirtualHeaderTotal() 
    {
        int result;
        
        // The source and destination addresses are split into four 16-bit words, with each byte
        // masked against sign extension, then summed with the protocol and TCP length to form the
        // pseudo-header total.
        int srcIP_hi = (((buf.get(12) &0xff )<<8)|(buf.get(13) & 0xff));
        int srcIP_lo = (((buf.get(14) &0xff )<<8)|(buf.get(15) & 0xff));
        int destIP_hi = (((buf.get(16) &0xff )<<8)|(buf.get(17) & 0xff));
        int destIP_lo = (((buf.get(18) &0xff )<<8)|(buf.get(19) & 0xff));
        
        result = srcIP_hi + srcIP_lo + destIP_hi + destIP_lo + 
            getProtocol() + getTCPPacketByteLength();
        
        return (result);
    }
    
    public final int computeTCPChecksum(boolean update) 
    {
    	    // The TCP checksum field sits 16 bytes into the TCP header, the word sum runs up to
    	    // the IP total length, and the pseudo-header total is added before folding.
    	    return computeChecksum (offset, offset+16, getIPPacketLength(), getVirtualHeaderTotal(), update);
    }
    

    // Header length field is in 32-bit words; returns it in bytes
    private int getDataOffset()
    {        
        int offset = ( buf.get(this.offset+12) & 0xf0 ) >> 4;
        // For example, a data-offset nibble of 8 gives a 32-byte TCP header.
        return offset * 4;
    }
    
    public boolean IsFlagSet(Flags f)
    {
        // True when any bit of the flag's code is set in the flags byte.
        return (buf.get(offset+13) & (byte)f.getCode()) != 0;
    }
    
    public Command dispatch(CommandAdapter a) 
    {
        return a.processTCPPacket(this);
    }
}
