/*
 * Takes mux-framed data from the server, reassembles records that span reads, and turns UDP
 * records into UDPPackets sent back through the StageAdapter. consumeData keeps unparsed bytes in
 * one 64 KB buffer and dispatches each complete record by protocol. Fragmented datagrams are
 * collected per destination port in a static map and sent together when the last fragment arrives.
 * Writes and end signals are forwarded to AppDriver's streams, and ending consumption also
 * disconnects the VPN.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.stackdriver.AppDriver;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class AppLayerUdpDriver extends AppDriver
{

    /**
     * Size of the reassembly buffer; a record whose header plus length would not fit is dropped.
     */
    static final int MAX_SSLRECORDSIZE = 64 * 1024;
    private final static Logger Log = Logger.getLogger(AppLayerUdpDriver.class.getName());

    int tunnelIp;
    byte udpData[] = null;
    ObjectPool<UDPPacket> udpPool = null;
    /**
     * Static, so pending fragments are shared by all driver instances; keyed only by destination
     * port.
     */
    private static ConcurrentHashMap<Integer, Frag> fragmentsByPort = new ConcurrentHashMap<Integer, AppLayerUdpDriver.Frag>(32);

    private final StageAdapter adapter;

    /**
     * Partial state for one fragmented datagram. ipOffset is the next fragment offset in 8-byte
     * units, and len is the payload collected so far, later used for the first packet's UDP
     * length.
     */
    class Frag
    {
        short ipid = 0;

        short ipOffset = 0;

        short len = 0;

        UDPDatagram udpData = null;

    }

    /**
     * start marks where unparsed bytes begin and offset where the next read is appended, so offset
     * minus start bytes are pending before a new read.
     */
    int offset = 0;
    int start = 0;

    /**
     * tunIp replaces a zero destination address in UDP records from the server.
     */
    public AppLayerUdpDriver(final StageAdapter adapter,int tunIp)
    {
        super(true);
        this.adapter = adapter;
        this.tunnelIp=tunIp;
        udpData = new byte[MAX_SSLRECORDSIZE];
        udpPool = new ObjectPool<UDPPacket>(100, true)
        {
            @Override
            public PoolableObject create()
            {
                return new UDPPacket();
            }

            @Override
            public void onRelease(PoolableObject element)
            {

            }

            @Override
            public void onAcquire(PoolableObject element)
            {

            }

        };

    }

    @Override
    public void consumeData(DataPacket data)
    {

        int ret = data.getLength();
        // If the new read would run past the buffer, the unparsed bytes are first moved to the
        // front. If it still does not fit, or the length is negative, everything buffered is
        // dropped.
        if(offset+ret > MAX_SSLRECORDSIZE) {
            System.arraycopy(udpData, start, udpData, 0, offset-start);
            offset -= start;
            start = 0;
        }
        if (ret < 0 || offset + ret > udpData.length) {
            Log.warning("mux data exceeds buffer");
            start = offset = 0;
            return;
        }
        System.arraycopy(data.getData(), 0, udpData, offset, ret);

        // Each pass parses one record; ret is the new read's length on the first pass and 0
        // afterwards. Example: 58 new bytes holding records of 30 (len 10) and 28 (len 8). Pass
        // one handles 30 and sets start to 30 and offset to 58. Pass two finds 28 equal to 8 + 20
        // and resets both to 0.
        while (offset - start + ret > 0) {

            // Every record must start with version byte 0x01; otherwise the whole buffer is
            // discarded.
            if(udpData[start] != 0x01) {
                Log.warning("no mux header");
                start = offset = ret = 0;
                break;
            }

            // With 20 header bytes or fewer, no payload can be parsed yet. Exactly 20 bytes with
            // high nibble 0xA0 in the type byte is reported to the service as session timeout
            // 5003; anything else waits for more data.
            if ((offset + ret - start) <= 20) {
                // Not even complete header received
                if(((offset + ret - start) == 20) && ((udpData[start+1] & 0xF0) == 0xA0)) {
                    Log.info("Session timeout on server");
                    CitrixVpnService s = CitrixVpnService.getInstance();
                    if (s != null)
                        s.sendMessageToReceiver(5003); // session timeout

                } else {
                    Log.info("partial data received" + (offset + ret - start));
                    if(ret!=0) {
                        offset = offset + ret + start;
                    }
                }
                break;
            }

            // Payload length is the big-endian 16-bit value in header bytes 2 and 3, so the full
            // record takes len + 20 bytes.
            int len = (((udpData[start + 2] & 0xFF) << 8) | (udpData[start + 3] & 0xFF));
            if (start + len + 20 > udpData.length) {
                Log.warning("mux length exceeds buffer");
                start = offset = ret = 0;
                break;
            }
            // An incomplete record stays buffered; the new bytes are counted into offset and
            // parsing resumes on the next read.
            if ((offset + ret - start) < len + 20) {
                // Partial packet received
                offset = offset + ret;
                break;
            }
            ByteBuffer muxData = ByteBuffer.wrap(udpData, start, len + 20);
            // get type of data(src, dst, data..)
            int mux_type = muxData.get(1);
            // The low nibble of the type byte selects the protocol: 2 is UDP, 3 is ICMP, and 1 and
            // 5 are skipped.
            switch (mux_type & 0xF) {
                case 1:
                case 5:
                    break;
                case 2:
                    udp_handler_svr_clt(muxData);
                    break;
                case 3:
                    icmp_handler_svr_clt(muxData);
                    break;

                default:
                    Log.info("Unsupported protocol in mux header");
            }

            // no data left
            if ((offset + ret - start) == len + 20) {
                // The record used up all pending bytes, so the buffer is reset to empty; otherwise
                // start moves past the record and the loop tries the next one.
                offset = 0;
                start = 0;
                break;
            } else {
                start = start + len + 20;
                offset += ret;
            }
            // the new data is accounted for; further passes only parse what is buffered
            ret = 0;
        }

    }

    // ICMP packets from the server are not forwarded
    private void icmp_handler_svr_clt(ByteBuffer muxData)
    {
    }

    // Returns true if the datagram was handled
    private boolean udp_handler_svr_clt(ByteBuffer muxData)
    {

        byte ver = muxData.get(); // mux header version(TCPMUX,UDPMUX,ICMPMux)
        byte type = muxData.get(1); // udp_protocol(DataGram,Fragment..)
        short lenh = muxData.getShort(2); // total length
        int srcIP = muxData.getInt(4); // src ip
        int dstIP = muxData.getInt(8); // dst ip
        int sport = muxData.getChar(12); // src port
        int cport = muxData.getChar(14); // dst port
        short ipid = muxData.getShort(16); // IP Id of UDP packet
        // Only version 1 is accepted, with a non-negative length whose 20-byte header plus payload
        // stays within the buffer's limit.
        if (ver != 1) {
            return false;
        }
        if (lenh < 0 || lenh + 20 > muxData.limit()) {
            Log.warning("invalid udp length in mux header");
            return false;
        }
        boolean badPacket = false;
        UDPPacket udpPacket = null;
        // The high nibble picks the UDP kind: 0x10 whole datagram, 0x20 first or middle fragment,
        // 0x30 last fragment, 0x70 CSECQ, 0x90 bad packet.
        switch (type & 0xF0) {
            case 144:
                badPacket = true;
                break;
            case 16:
                udpPacket = udpPool.acquire();
                // A destination of 0 becomes the tunnel IP, and the payload is copied from byte
                // 20, just after the mux header.
                udpPacket.initUDPPacket(srcIP, (dstIP == 0 ? tunnelIp : dstIP), sport, cport, lenh);
                udpPacket.setData(muxData, 20, lenh);
                break;
                // fragmented packet
            case 32:
                Frag fg = fragmentsByPort.get(cport);
                if (fg == null) {
                    fg = new Frag();
                    fg.ipid = ipid;
                    // The next offset counts the 8-byte UDP header carried only in the first
                    // fragment: a 1472-byte payload gives (1472 + 8) / 8 = 185 units.
                    fg.ipOffset = (short)((lenh + 8) / 8);
                    fg.len = lenh;
                    fg.udpData = new UDPDatagram();
                    UDPPacket udpPacketTemp = udpPool.acquire();
                    udpPacketTemp.initUDPPacket(srcIP, (dstIP == 0 ? tunnelIp : dstIP), sport, cport, lenh);
                    udpPacketTemp.setFragmentOffset((short)0);
                    udpPacketTemp.setData(muxData, 20, lenh);
                    fg.udpData.add(udpPacketTemp);
                    fragmentsByPort.put(cport,fg);
                    // A UDP checksum of 0 means no checksum under IPv4.
                    udpPacketTemp.setChecksum((short)0);
                    udpPacket = udpPacketTemp;
                } else {
                    UDPPacket udpPacketTemp1 = udpPool.acquire();
                    // Later fragments are built without ports, at the offset recorded so far. The
                    // offset then advances by lenh / 8, for example 185 for 1480 bytes.
                    udpPacketTemp1.initUDPPacket(srcIP, (dstIP == 0 ? tunnelIp : dstIP), lenh);
                    udpPacketTemp1.setFragmentOffset(fg.ipOffset);
                    fg.ipOffset += lenh / 8;
                    fg.len += lenh;
                    udpPacketTemp1.setData(muxData, 20, lenh, 0);
                    fg.udpData.add(udpPacketTemp1);
                    udpPacket = udpPacketTemp1;
                }
                // Each non-final fragment gets the more-fragments flag and the IP id, and is held
                // in the Frag instead of being sent.
                udpPacket.setFragmentFlag(1);
                udpPacket.setIPId(ipid);
                udpPacket.computeIPChecksum(true);
                // fragments are sent once the last one arrives
                return true;

            case 48:
                Frag fgt = fragmentsByPort.get(cport);
                if (fgt != null) {
                    // fgt.len then totals all fragment payloads and sets the first packet's UDP
                    // length: 1472 + 500 gives 8 + 1972 = 1980.
                    fgt.len += lenh;
                    UDPPacket udpPacketTemp2 = udpPool.acquire();
                    udpPacketTemp2.initUDPPacket(srcIP, (dstIP == 0 ? tunnelIp : dstIP), lenh);
                    udpPacketTemp2.setFragmentOffset(fgt.ipOffset);
                    udpPacketTemp2.setFragmentFlag((short)0);
                    udpPacketTemp2.setIPId(ipid);
                    udpPacketTemp2.setData(muxData, 20, lenh, 0);
                    udpPacketTemp2.computeIPChecksum(true);
                    fgt.udpData.add(udpPacketTemp2);
                    ((UDPPacket)fgt.udpData.get(0)).setUDPPacketByteLength((short)(8 + fgt.len));
                    // Fragments go out in arrival order; an interrupted send is printed, and the
                    // remaining fragments are still sent.
                    Iterator<Command>iter = fgt.udpData.createIterator();
                    while(iter.hasNext()) {
                        UDPPacket udpPacketTemp3 = (UDPPacket)iter.next();
                        try {
                            adapter.send(udpPacketTemp3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Removed whether or not an entry existed, so the next fragmented datagram to this
                // port starts fresh.
                fragmentsByPort.remove(cport);
                // last fragment, all fragments have been sent
                return true;

                // CSECQ
            case 112:
                Log.info("CSECQ not supported");
                return false;

            default:
                Log.warning("***ERROR*** NetScaler returns Wrong type");
                return false;
        }

        // Only the 0x10 and 0x90 cases reach here; a packet is sent only if one was acquired,
        // otherwise false is returned.
        if (udpPacket != null) {
            if (badPacket) {
                udpPacket.setChecksum((short)0);
                udpPacket.setIPChecksum((short)0);
            } else {
                udpPacket.computeUDPChecksum(true);
                udpPacket.computeIPChecksum(true);
            }
            // write back to client
            try {
                adapter.send(udpPacket);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public void writeData(DataPacket data) throws Exception
    {
        gWriteStream.writeData(data);

    }

    @Override
    public void endConsuming(int level, Throwable reason)
    {
        // The end is propagated to the base class and the downstream consumer before the VPN is
        // disconnected with code 6001, if a service is running.
        super.endConsuming(level, reason);
        gConsumer.endConsuming(level, reason);
        CitrixVpnService s = CitrixVpnService.getInstance();
        if (s != null)
            s.disconnectVPN(6001);
    }

    @Override
    public void endWriting(Throwable reason)
    {
        super.endWriting(reason);
        gWriteStream.endWriting(reason);
    }
}
