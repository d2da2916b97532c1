/*
 * Logs values parsed from a hard-coded IPv4 TCP packet so they can be compared by eye with the
 * expected values named in each log tag. runTests wraps the bytes in a TCPPacket and reads the
 * header length, total length, TCP length and both checksums; nothing is asserted.
 */
package com.pelvaro.vpn.commands;

import android.util.Log;

import java.nio.ByteBuffer;

public class TCPTestPacket
{
    ByteBuffer packet;

    public TCPTestPacket()
    {
        byte packetTest[] = new byte[] 
         { 0x45, 0, 0x00, 0x34, // ver headerlen TOS total length
            0x32,0x34, 0x40, 0x00, // id , flags, fragoff
            0x40, 6  , (byte)0x92, (byte)0xAA, // ttl  ,  proto, cksum,
            10   , (byte)0xfc,  (byte)0xf1, 9, // srcip
            0x4a, 0x7D, 0x2f, 0x63,
            (byte)0xd0, 0x7d, 0x00, 0x50, 
            0x1b, (byte)0xdb, 0x0e, (byte)0xe6, 0x00,  0x00,
            0x00, 0x00, (byte)0x80, 0x02, 0x20, 0x00, 
            (byte)0xdd, (byte)0xa1, 0x00, 0x00, 0x02, 0x04,
            0x05, (byte)0xb4, 0x01, 0x03, 0x03, 0x02,
            0x01, 0x01, 0x04, 0x02            
         };
        
        packet = ByteBuffer.wrap( packetTest );
    }
    
    public void runTests()
    {
        TCPPacket packetPtr = new TCPPacket (packet);
        
        int i = packetPtr.getIPHeaderByteLength();
        Log.d( "TCPTestPacket headerlength:20 parsed:", Integer.toString(i));

        i = packetPtr.getIPPacketLength();
        Log.d( "TCPTestPacket packetlength:52 parsed:", Integer.toString(i));
        
        i = packetPtr.getTCPPacketByteLength();
        Log.d( "tcp", Integer.toString(i));

        // computeIPChecksum(true) writes the recomputed value into the array, whereas the TCP
        // checksum below is computed with update false, so the stored field and the computed value
        // are logged side by side.
        i = packetPtr.computeIPChecksum(true);
        Log.d( "TCPTestPacket checksum:37546 parsed:", Integer.toString(i));
        
        i = packetPtr.computeTCPChecksum(false);        
        Log.d( "TCPTestPacket checksum:56737 parsed:", packetPtr.getChecksum () + " " + Integer.toString(i) );
    }

}
