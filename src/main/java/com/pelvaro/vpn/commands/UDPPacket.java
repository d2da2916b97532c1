/*
 * Gives a UDP view over an IP packet buffer inherited from IPPacket, reading and writing the UDP
 * header fields and building checksum inputs. The offset field is the shared state: constructors,
 * both initUDPPacket methods and setData(PooledByteBuffer) set it, and every header accessor reads
 * relative to it, so it has to be recomputed whenever the buffer or its IP header length changes.
 * dispatch hands the packet to a CommandAdapter.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.ByteBuffer;

public class UDPPacket extends IPPacket {
    /**
     * Byte index in buf where the UDP header begins; the port, length and checksum accessors all
     * read relative to it.
     */
    private int offset = 0;
    
    /**
     * No buffer is attached here, so offset only gets a real value once initUDPPacket or
     * setData(PooledByteBuffer) runs.
     */
    public UDPPacket() {
        offset = 0;
    }
    
    public UDPPacket(ByteBuffer data) {
        super(data);
        offset = super.getIPHeaderByteLength();
    }
    
    /**
     * The extra offset is added after the IP header, so a value of 4 with a 20-byte IP header puts
     * the UDP header at byte 24.
     */
    public UDPPacket(ByteBuffer data, int offset) {
        super(data);
        this.offset = super.getIPHeaderByteLength() + offset;
    }
    
    public UDPPacket(byte[] data){
        super(data);
        offset = super.getIPHeaderByteLength();
    }
    
    public void initUDPPacket(int srcIP, int dstIP, int srcPort,
            int dstPort, int size) {
        // The total IP length is the payload plus 20 bytes of IP header and 8 of UDP header, and
        // 17 is the IP protocol number for UDP. For example, size 100 gives an IP length of 128
        // and a UDP length of 108.
        this.initIPPacket(srcIP, dstIP, size + 28, (short) 17);
        offset = super.getIPHeaderByteLength();
        
        setDestPort((short)dstPort);
        setSourcePort((short)srcPort);
        
        setUDPPacketByteLength((short) (size + 8));
    }
    
    public void initUDPPacket(int srcIP, int dstIP, int size) {
        // Only the 20-byte IP header is added to size here, and no port or UDP length fields are
        // written.
        this.initIPPacket(srcIP, dstIP, size + 20, (short) 17);
        offset = super.getIPHeaderByteLength();
    }
    
    public short getSourcePort() {
        // Returns a signed short, so ports above 32767 come back negative; mask with 0xFFFF to get
        // the unsigned port.
        return buf.getShort(offset);
    }
    
    public void setSourcePort(short value) {
        buf.putShort(offset, value);
    }
    
    public short getDestPort() {
        return buf.getShort(offset + 2);
    }
    
    public void setDestPort(short value) {
        buf.putShort(offset + 2, value);        
    }
    
    public String getSourcePort(boolean opt) {
        return ipOctetsToStringNetwork(offset, 2, opt); 
    }

    public String getDestPort(boolean opt) {
        return ipOctetsToStringNetwork(offset + 2, 2, opt);
    }
    
    
    public short getChecksum() {
        return buf.getShort(offset+6);
    }
    
    public void setChecksum(short value) {
        buf.putShort(offset+6, value);
    }
    
    public int getUdpDataoffset(){
    	// Only the fragment at offset zero carries the 8-byte UDP header, so later fragments start
    	// their payload right after the IP header. Both cases are measured from the IP header
    	// length, not from offset.
    	if(this.getFragmentOffset() == 0){
    		return this.getIPHeaderByteLength() + 8;
    	}else{
    		return this.getIPHeaderByteLength();
    	}
    }
    
    public short getUDPPacketByteLength() {
        return buf.getShort(offset+4);
    }
    
    public void setUDPPacketByteLength(short val) {
        buf.putShort(offset+4, val);
    }
    
    public void setData(ByteBuffer srcbuff, int srcPos, int len, int frag){
    	// Copies straight between the backing arrays, so both buffers must be array-backed; frag
    	// is counted from the start of the UDP header.
    	System.arraycopy(srcbuff.array(), srcPos, buf.array(), offset+frag, len);
    }
    
    public void setData(ByteBuffer srcbuff, int srcPos, int len){
        // Eight skips the UDP header, so the bytes land at the start of the payload.
        setData(srcbuff, srcPos, len, 8);
    }
    
    @Override
    public void setData(PooledByteBuffer data) {
        super.setData(data);
        // The new buffer may carry a different IP header length, so the UDP header position is
        // recomputed.
        offset = super.getIPHeaderByteLength();
    }
    
    private final int getVirtualHeaderTotal() {
        int srcHi, srcLo;

        srcHi = (int)buf.get(12);
        srcHi = (srcHi & 255) << 8;
        srcLo = (int)buf.get(13);
        srcLo &= 255;
        int sum = srcHi + srcLo;

        srcHi = (int)buf.get(14);
        srcHi = (srcHi & 255) << 8;
        srcLo = (int)buf.get(15);
        srcLo &= 255;
        sum += srcHi + srcLo;

        srcHi = (int)buf.get(16);
        srcHi = (srcHi & 255) << 8;
        srcLo = (int)buf.get(17);
        srcLo &= 255;
        sum += srcHi + srcLo;

        srcHi = (int)buf.get(18);
        srcHi = (srcHi & 255) << 8;
        srcLo = (int)buf.get(19);
        srcLo &= 255;
        sum += srcHi + srcLo;

        sum += getProtocol() + this.getUDPPacketByteLength();
        return sum;
    }
    
    public final int computeUDPChecksum(boolean force) {
        // Passes the data start and the checksum field position (offset+6) separately, together
        // with the pseudo-header total.
        return computeChecksum(offset, offset+6, this.getIPPacketLength(), getVirtualHeaderTotal(), force);
    }
    
    public Command dispatch(CommandAdapter observer) {
        // Lets the adapter handle this packet through its UDP-specific method.
        return observer.processUDPPacket(this);
    }
}
