/*
 * Parses DNS queries carried in a UDP packet and builds raw DNS response payloads from them.
 * parseDomain checks the DNS header and hands the question section to decodeDnsName, which returns
 * a name only for A or ANY queries. The two static builders copy the query payload and overwrite
 * its header bytes from the fixed tables; the OK form also appends an answer tail that ends in the
 * given address. formDNSResponse then wraps such a payload in a fresh UDP packet and fills in both
 * checksums.
 */
package com.pelvaro.vpn.commands;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class DNSPacket extends UDPPacket
{
	private static final Logger	Log	= Logger.getLogger(DNSPacket.class.getName());

	private String mDnsQuery = null;
	private static final byte[] pheadERR = {
			(byte)0x80,
			0x03,
			0x00, 0x01,
			0x00, 0x00,
			0x00, 0x00,
			0x00, 0x00     };
	
	private static final byte[] pheadOK = {
			(byte)0x85,
			(byte)0x80,
			0x00, 0x01,
			0x00, 0x01,
			0x00, 0x00,
			0x00, 0x00     };
	
	private static final byte[] ptailOK = {
		    (byte)0xC0, 0x0C,
			0x00, 0x01,
			0x00, 0x01,
			0x00, 0x00,
			0x0E, 0x10,
			0x00, 0x04,
		    0x00, 0x00,
		    0x00, 0x00  };

	private boolean isARecord = false;

	public DNSPacket()
	{}
	
	// Builds an error response payload from the query in the given packet:
	public static byte[] createDnsResponseERR(UDPPacket pUdpPkt) {
		// The UDP length includes the 8-byte UDP header, so subtracting 8 leaves only the DNS
		// payload; the first two payload bytes, read by getTransactionID, are kept because the
		// header table is written from byte 2 onward.
		byte[] response = new byte[pUdpPkt.getUDPPacketByteLength() - 8];
		System.arraycopy(pUdpPkt.getData(), pUdpPkt.getUdpDataoffset(), response, 0, pUdpPkt.getUDPPacketByteLength() - 8);
		System.arraycopy(pheadERR, 0, response, 2, pheadERR.length);
		return response;
	}
	
	// Builds a response payload answering the query in the given packet with the given IPv4 address:
	public static byte[] createDnsResponseOK(UDPPacket pUdpPkt, byte[] ip) {
		byte[] response = new byte[pUdpPkt.getUDPPacketByteLength() - 8 + ptailOK.length];
		System.arraycopy(pUdpPkt.getData(), pUdpPkt.getUdpDataoffset(), response, 0, pUdpPkt.getUDPPacketByteLength() - 8);
		System.arraycopy(pheadOK, 0, response, 2, pheadOK.length);
		System.arraycopy(ptailOK, 0, response, pUdpPkt.getUDPPacketByteLength() - 8, ptailOK.length);
		// The last four bytes of the appended tail are overwritten with ip, so ip must hold four
		// bytes; a longer array makes arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(ip, 0, response, response.length - 4, ip.length);
		return response;
	}

	public void formDNSResponse( int srcIP, int dstIP, short srcPort, short dstPort, int length, byte[] data)
	{
		// Checksums are computed last, once the header and payload bytes they cover have been
		// written.
		initUDPPacket (srcIP, dstIP, srcPort, dstPort, length);
		setData (ByteBuffer.wrap(data), 0, data.length);
		computeUDPChecksum(true);
		computeIPChecksum(true);
	}
	
	public String getARecordQuery()
	{
	    // The stored query name is returned only while the packet is marked as an A record through
	    // setDNSTYPE; otherwise the result is null.
	    String ret = null;

	    if (isARecord)
	    {
	        ret = mDnsQuery;
	    }

	    return ret;	    
	}
	
	public Integer getTransactionID()
	{		
        // Big-endian 16-bit value from the first two DNS payload bytes; masking with 0xff stops
        // negative bytes from sign-extending, so bytes 0x12 and 0xAB give 0x12AB, which is 4779.
        return (((getData() [getUdpDataoffset()] & 0xff) << 8) + (getData()[getUdpDataoffset() + 1] & 0xff));
	}
	
	private String decodeDnsName ( byte[] data, int offset) {
		String dns_name = "";

		// question section starts after the 12 byte DNS header
		int end = data.length;
		int index = offset + 12;
		// Labels are read as length-prefixed runs, joined with dots, until a zero byte; for
		// example, the question bytes 3 'a' 'b' 'c' 0 build the name "abc." and the trailing dot
		// is cut below.
		while (index < end && data[index] != 0) {
			int len = data[index++];
			// A negative length, one over 63 or one running past the buffer marks a malformed
			// name, and null is returned rather than reading out of range.
			if (len < 0 || len > 63 || len > end - index) {
				return null;
			}
			if (dns_name.length() + len > 256) {
				return null; 
			}
			while ((len--) > 0) {
				dns_name += ((char) data[index++]);
			}
			dns_name += ".";
		}
		// The terminating zero at index must be followed by the two type bytes at index+1 and
		// index+2, so a buffer with fewer bytes left gives null.
		if (index + 2 >= end) {
			return null;
		}
		// cut trailing '.'
		if (dns_name.length() > 0) {
			dns_name = dns_name.substring(0, dns_name.length() - 1);
		}
		short dns_type = (short) data[index + 1];
		dns_type <<= 8;
		dns_type |= data[index + 2];
		Log.info("DNS name:" + dns_name + " type " + dns_type);
		
		if (dns_type == 1 || dns_type == 255) { // A or ANY query
			return dns_name;
		}
		return null;
	}

	public String parseDomain() {
		byte[] data = getData();
		int offsetPos = getUdpDataoffset();
		// Missing data, or a payload shorter than the 12-byte DNS header, is rejected before any
		// header byte is read.
		if (data == null || offsetPos < 0 || offsetPos + 12 > data.length) {
			return null;
		}
		// only standard queries (QR and opcode bits clear) with a single question
		if ((data[offsetPos + 2] & 0xF8) == 0 && data[offsetPos + 5] == 1) {
			return decodeDnsName(data, offsetPos);
		}
		return null;
	}

	public void setDNSTYPE(boolean aRecord)
	{
	    isARecord = aRecord;
	}

	public boolean isARecord()
	{
	    return isARecord;
	}
	
	public void setARecordQuery(String aDnsQuery)
	{	    
	    mDnsQuery = aDnsQuery;
	}        
}
