/*
 * Reads and writes IPv4 header fields in place in a ByteBuffer, with every field addressed
 * relative to offset. A packet is bound to a buffer by a constructor, by setData, or by
 * initIPPacket, which allocates a new buffer and writes a minimal header. The accessors use
 * absolute get and put, so the buffer position is left alone. computeChecksum holds the
 * ones'-complement sum that TCPPacket reuses with a pseudo-header total, and release hands any
 * pooled buffer back to its pool.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.ByteBuffer;

public class IPPacket extends Command
{
    private int offset = 0;
    /**
     * Set only when the buffer came from a pool, so that release can give it back; buf is the view
     * that every accessor actually uses.
     */
    protected PooledByteBuffer poolBuf = null;
    protected ByteBuffer buf;
    
    IPPacket()
    {
    	offset = 0;
    }
    
    IPPacket(int size)
    {
    	offset = 0;
    }
    
    IPPacket (PooledByteBuffer buffer) 
    {
    	offset = 0;
        poolBuf = buffer;
        buf = buffer.getBuf();
    }
    
    IPPacket (ByteBuffer buffer) 
    {		
    	buf = buffer;
    	offset = 0;
    }
    
    IPPacket(ByteBuffer buffer, int offset)
    {
        buf = buffer;
        this.offset = offset;
    }
        
    IPPacket(byte[] data)
    {	
        buf = ByteBuffer.wrap(data);
        this.offset = 0;
    }
    
    public void initIPPacket(int srcIP, int destIP, int size, short protocol) 
    {
        this.offset = 0;
        // Allocates a zeroed buffer of size bytes; IHL 5 means a 20-byte header, so size must be
        // at least 20 or the address writes at bytes 12 to 19 throw IndexOutOfBoundsException.
        buf = ByteBuffer.allocate (size);
        setIPVersion (4);
        setIHL (5);
        // size is cast to short, so a size above 32767 is stored as a negative value, and
        // getIPPacketLength returns it as negative.
        setIPPacketLength((short)size);
        setTTL (0xff);
        setProtocol (protocol);        
        setSourceIPAddress (srcIP);
        setDestIPAddress (destIP);
    }
    
    protected final String ipOctetsToStringNetworkTrace(int offset, int length, boolean reverse)
    {
        // Sized for the 28-character fixed prefix, two hex digits per byte and the two trailing
        // newlines.
        char[] charStr = new char[length * 2 + 30];

        System.arraycopy("0202020202020202020202020800".toCharArray(),0,charStr,0,28);
        
        int cur = 28, i;
        if( reverse )
            offset += length - 1;
        for( i = 0; i < length; i++ )
        {
            // Each byte is split into its high and low nibbles, and each nibble maps 0–9 to
            // '0'–'9' and 10–15 to 'A'–'F'; for example, byte 0xC0 gives "C0".
            byte c = (byte)((buf.get(offset) >> 4) & 0x0F);
            charStr[cur++] = (char)(c > 9 ? c+'A'-10 : c+'0');
            c = (byte)((buf.get(offset) ) & 0x0F);
            charStr[cur++] = (char)(c > 9 ? c+'A'-10 : c+'0');
            if( reverse )
                offset--;
            else
                offset++;
        }
        charStr[cur++] = '\n';
        charStr[cur++] = '\n';

        return new String(charStr);
    }
    
    protected final String ipOctetsToStringNetwork(int offset, int length, boolean reverse) 
    {
        char[] charStr = new char[length*2];
        int cur = 0, i;
        // For example, bytes 0A 01 02 03 give "0A010203", or "0302010A" with reverse set.
        if( reverse )
            offset += length - 1;

        for(i = 0; i < length; i++ )
        {
            byte c = (byte)((buf.get(offset) >> 4) & 0x0F);
            charStr[cur++] = (char)(c > 9 ? c+'A'-10 : c+'0');
            c = (byte)((buf.get(offset) ) & 0x0F);
            charStr[cur++] = (char)(c > 9 ? c+'A'-10 : c+'0');
            if( reverse )
                offset--;
            else
                offset++;
        }
        return new String(charStr);
    }

    public void setIPVersion (int IPVersion)
    {
        // Keeps the low nibble, which holds the header length, and replaces the high nibble with
        // the version; for example, 0x05 with version 4 becomes 0x45.
        byte d = buf.get(offset);
        d &= 0x0F;
        buf.put(offset, (byte)((d | (IPVersion << 4) & 0xF0)));
    }

    public void setTTL (int TTL)
    {
        buf.put(offset + 8, (byte)TTL);
    }

    public void setProtocol (short protocol)
    {
        buf.put(offset + 9, (byte)protocol);
    }

    public final int getIPVersion ()
    {
        return (buf.get(offset) & 0xF0) >> 4;
    }
    
    public int getIPId()
    {
        return buf.getShort(offset + 4);
    }

    public void setIPId( short id)
    {
    		buf.putShort(offset + 4, id);
    }
    
    public int getFragmentFlag ()
    {
        // The flags are the top three bits of byte 6, while the fragment offset is the low 13 bits
        // of the 16-bit word at bytes 6–7.
        return ((buf.get(offset + 6) & 0xE0) >> 5);
    }
    
    public void setFragmentFlag (int f)
    {
        // The masks keep the neighbouring field intact, so writing the flags leaves the fragment
        // offset bits unchanged, and the reverse holds in setFragmentOffset.
        buf.put(offset+6, (byte)((buf.get(offset + 6) & 0x1F) | ((f << 5) & 0xE0)));
    }
    
    public int getFragmentOffset ()
    {
        return (buf.getShort(offset+6) & 0x1fff);
    }
    
    public void setFragmentOffset (int o)
    {
        buf.putShort (offset+6, (short)((buf.getShort(offset+6) & 0xe000) | (o & 0x1fff)));
    }
    
    public void setIHL (int IHL)
    {
        byte d = buf.get(0);
        d &= 0xF0;
        buf.put(offset, (byte)(d | (IHL & 0x0F)));
    }

    public void setTOS (byte tos)
    {
        buf.put(1, tos);
    }

    public final int getIPHeaderLength ()
    {
        return (buf.get(offset) &0x0F);
    }
    
    public final int getIPPacketLength ()
    {
        return buf.getShort(offset + 2);
    }

    public void setIPPacketLength ( short l)
    {
        buf.putShort( offset+2, l);
    }

    public final int getProtocol ()
    {
        return buf.get(offset + 9);
    }

    public final int getIPHeaderByteLength()
    {
        // IHL counts 32-bit words, so shifting left by 2 gives bytes; for example, IHL 5 gives 20.
        return getIPHeaderLength()<<2;
    }
    
    public String getSourceIPAddress(boolean reverse)
    {
        return ipOctetsToStringNetwork(offset + 12, 4, reverse);
    }

    public String getDestIPAddress(boolean reverse)
    {
        return ipOctetsToStringNetwork(offset + 16, 4, reverse);
    }
    
    public int getSourceIPAddress()
    {
        return buf.getInt(offset + 12);
    }

    public void setSourceIPAddress(int ip)
    {
        buf.putInt(offset + 12, ip);
    }

    public int getDestIPAddress()
    {
        return buf.getInt(offset + 16);
    }

    public void setDestIPAddress(int ip)
    {
        buf.putInt(offset + 16, ip);
    }
    
    protected int computeChecksum (int offset1, int offset2, int totalLength, int baseTotal, boolean update)
    {
        int checksum = 0, leng, j;
        
        // leng drops an odd last byte so the word loops read only whole 16-bit pairs, and the
        // checksum field at offset2 is skipped so its old value has no effect. The odd byte is
        // then added as a high byte padded with zero. As an example, words 0x4500 and 0xFFFF sum
        // to 0x144FF; folding gives 0x44FF + 1 = 0x4500, and flipping gives 0xBAFF.
        leng = totalLength - totalLength % 2;
        
        /* Sum the words before the checksum field */
        for (j=offset1; j<offset2; )
            checksum += (buf.get(j++) & 0xFF)<< 8 | (buf.get(j++) & 0xFF);
            
        /* Sum the words after the checksum field */
        for (j=offset2 + 2; j<leng; )
            checksum += (buf.get(j++) & 0xFF)<< 8 | (buf.get(j++) & 0xFF);
        
        
        /* Compute checksum for odd last byte, if any. */
        if (j < totalLength)
        		checksum += (buf.get(j++) & 0xFF)<< 8;
                
        /* Precompute checksum of fields of layers above */
        checksum = checksum + baseTotal;

        /* Add in carries */
        while( (checksum & 0xffff0000) != 0 )
            checksum = (checksum & 0xffff) + (checksum >>> 16);
            

        /* Flip bits */
        checksum = ~checksum & 0xffff;

        // The value is stored high byte first, in network order; with update false the buffer is
        // left untouched and only the value is returned.
        if( update )
        {
            /* Set computed checksum */
            buf.put(offset2, (byte)((checksum >> 8) & 0xff));
            buf.put(offset2 + 1, (byte)(checksum & 0xff));
        }
        
        return( checksum );    
    }
    
    public final int computeIPChecksum (boolean update)
    {
        // Covers the header bytes from offset up to the header byte length, excluding the field at
        // offset+10, with a pseudo-header total of zero.
        return computeChecksum (offset, offset+10, getIPHeaderByteLength(), 0, update);
    }
            
    public void setIPChecksum(short sum)
    {
        buf.putShort(offset+10, sum);
    }
    
    public String DebugPrint(int offsetIP, int len)
    {
        return ipOctetsToStringNetworkTrace( offset+offsetIP, len, false );
    }

    /**
     * Returns the backing array itself, so changes to it change the packet; ByteBuffer.array
     * throws for a buffer without an accessible array.
     */
    public byte[] getData() { return buf.array(); }
    
    public void setData(PooledByteBuffer pb) 
    {
    	poolBuf = pb;
        // Both fields are replaced together, so release gives back the same buffer that the
        // accessors read.
        buf = pb.getBuf();
    }   

    protected Command _Copy() {
        IPPacket result = null;
        result = new IPPacket();
       return result;
    }    
    
    public void release() {
    	// Only a pooled buffer goes back to its pool; the superclass release then runs in every
    	// case.
    	if (poolBuf!=null) {
    	     poolBuf.release();
    	}
    	super.release();
    }
}
