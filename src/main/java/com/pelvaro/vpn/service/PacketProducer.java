/*
 * Reads raw IP packets from the VPN interface descriptor and wraps each one in a pooled packet
 * command for the processing chain. produce borrows a buffer, fills it through the native read,
 * then picks a command pool from the IPv4 protocol byte. TCP and UDP commands start with tunnel
 * mode TUNNEL_TO_AG and an outport, and the traffic policies can change that mode later. Each
 * pool's create supplies a fresh object, and its acquire and release hooks do nothing.
 */
package com.pelvaro.vpn.service;

import android.os.ParcelFileDescriptor;

import com.pelvaro.vpn.commandprocessor.Producer;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.ICMPPacket;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.WiresharkTrace;
import com.pelvaro.vpn.nativeinterface.JNIInterface;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PacketProducer extends Producer
{
	protected ParcelFileDescriptor Interface;
	private final int fd;
	
	public PacketProducer(ParcelFileDescriptor i) 
	{
		Interface = i;
		fd=Interface.getFd();
	}
	
	private final ObjectPool<TCPPacket> tcpPool = new ObjectPool<TCPPacket>(100, true) {
		@Override
		public PoolableObject create() {
			return new TCPPacket();
		}
		@Override
		public void onAcquire(PoolableObject element) {
		}
		@Override
		public void onRelease(PoolableObject element) {
		}
	};

	private final ObjectPool<UDPPacket> udpPool = new ObjectPool<UDPPacket>(100, true) {
		@Override
		public PoolableObject create() {
			return new UDPPacket();
		}
		@Override
		public void onAcquire(PoolableObject element) {
		}
		@Override
		public void onRelease(PoolableObject element) {
		}
	};

	private final ObjectPool<DNSPacket> dnsPool = new ObjectPool<DNSPacket>(100, true) {
		@Override
		public PoolableObject create() {
			return new DNSPacket();
		}
		@Override
		public void onAcquire(PoolableObject element) {
		}
		@Override
		public void onRelease(PoolableObject element) {
		}
	};

	private final ObjectPool<ICMPPacket> icmpPool = new ObjectPool<ICMPPacket>(100, true) {
		@Override
		public PoolableObject create() {
			return new ICMPPacket();
		}
		@Override
		public void onAcquire(PoolableObject element) {
		}
		@Override
		public void onRelease(PoolableObject element) {
		}
	};
	
	/**
	 * Buffers are 1500 bytes, matching the maximum length that produce passes to the native read.
	 */
	private final ObjectPool<PooledByteBuffer> bufferPool = new ObjectPool<PooledByteBuffer>(100, true) {
		@Override
		public PoolableObject create() {
			return new PooledByteBuffer(ByteBuffer.allocate(1500));
		}
		@Override
		public void onAcquire(PoolableObject element) {
		}
		@Override
		public void onRelease(PoolableObject element) {
		}
	};

	WiresharkTrace wt;
	@Override
	public Command produce()
	{
		PooledByteBuffer buf = bufferPool.acquire();
		ByteBuffer packet = buf.getBuf();
		Command cmd=null;
		int length;
		// Fills the buffer's backing array directly. A result of zero or less skips the parsing
		// and returns null.
		length = JNIInterface.readFromInterface(fd, packet.array(), 1500, 5000000);
		try
		{
			if (length > 0)
			{				
				((Buffer) packet).limit(length);
				// Byte 9 of an IPv4 header is the protocol number: 6 is TCP, 17 is UDP and 1 is
				// ICMP. Any other value leaves cmd null, and that null is returned.
				switch (packet.get(9)) 
				{
				case 6:
					cmd = tcpPool.acquire();
					cmd.setTunMode(VpnConstants.TUNNEL_TO_AG);
					cmd.clearOutports();
					((TCPPacket)cmd).setData(buf);
					((TCPPacket)cmd).getIPPacketLength();
					cmd.setOutport(2);//here we have no protocol info and we need to actually write it to network
					// SYN set without ACK: record when the connection attempt started
					if((((TCPPacket) cmd).getFlags() & 0x12) == 2){
						long time = System.currentTimeMillis();
						cmd.setTimeStamp(time);
					}
					break;
						
					case 17:
					// Offset 22 is the UDP destination port when the IPv4 header is 20 bytes long.
					// Port 53 therefore gets a DNSPacket, which DnsTrafficPolicy casts and parses.
					if (((packet.getShort(22))) == 53) 
					{
						cmd = dnsPool.acquire();
					}

					else {
						cmd = udpPool.acquire();
					}

					cmd.setTunMode(VpnConstants.TUNNEL_TO_AG);
					cmd.clearOutports();
					((UDPPacket)cmd).setData(buf);
					cmd.setOutport(1);					
					break;

					
				// ICMP gets only its data, with no tunnel mode or outport set here.
				case 1:
					cmd = icmpPool.acquire();
					cmd.clearOutports();
					((ICMPPacket)cmd).setData(buf);		
					break;
				}

				return cmd;
				
				}

			}catch(Exception e){
				e.printStackTrace();
			}


		return null;
	}
}
