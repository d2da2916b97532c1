/*
 * Runs one direct, untunnelled UDP exchange for a local source port and turns each reply into an
 * IP/UDP packet addressed back to the tunnel interface. The constructor registers the instance in
 * a static map keyed by source port, so CheckUdpProtectedConnection lets callers reuse it for
 * later packets from that port. writeData sends outbound payloads down the write stream.
 * consumeData builds each reply packet, drops negative DNS answers to queries listed in
 * DnsTrafficPolicy's transaction map, and passes the rest to the StageAdapter.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.DnsTrafficPolicy;
import com.pelvaro.vpn.stackdriver.AppDriver;
import com.pelvaro.vpn.util.RouteHelper;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ProtectUdpConnection extends AppDriver {

    private static final Logger Log = Logger.getLogger( ProtectUdpConnection.class.getName() ) ;
    
    /**
     * Shared by all instances; a new connection for a source port that is already present replaces
     * the earlier entry.
     */
    private static ConcurrentHashMap<Integer, ProtectUdpConnection> udpMap = new ConcurrentHashMap<Integer, ProtectUdpConnection>(10);

    private short srcPort;

    private int destIp;

    private short destPort;

    private InetAddress tunIp = null;
    
    StageAdapter adapter = null;

    /**
     * destIp and destPort are the remote end and become the reply's source; the tunnel address
     * taken from the VPN service becomes the reply's destination.
     */
    public ProtectUdpConnection(
            StageAdapter adapter, short srcPort, short destPort, int destIp) {
        super(true);
        this.srcPort = srcPort;
        this.destIp = destIp;
        this.destPort = destPort;
        udpMap.put((int) srcPort, this);
        tunIp = CitrixVpnService.iip;
        this.adapter = adapter;
    }

    @Override
    public void consumeData(DataPacket data) throws Exception {

        UDPPacket udpPacket = null;

        // Replies on a port-53 connection are built as DNSPacket so that the DNS checks below can
        // cast them.
        if (destPort == 53) {
            udpPacket = new DNSPacket();
        } else {
            udpPacket = new UDPPacket();
        }

        udpPacket.initUDPPacket(
                destIp,
                (int) RouteHelper.ipToLong(tunIp.getHostAddress()),
                (short) destPort,
                (short) srcPort,
                data.getLength());

        udpPacket.setData(
                ByteBuffer.wrap(data.getData()), 0, data.getLength());

        DNSPacket dnsPacket;

        /** IF DNS packet check for negative response.*/
        if (udpPacket.getSourcePort() == 53) {

            dnsPacket = (DNSPacket) udpPacket;

            // Only replies whose transaction ID is in the shared map are screened, and the entry
            // is removed so that each ID is checked once.
            Object temp = DnsTrafficPolicy.DNSTransactionIDMap.get(dnsPacket.getTransactionID());
            if (temp != null) {
                /** Remove from cache */
                DnsTrafficPolicy.DNSTransactionIDMap.remove(dnsPacket.getTransactionID());
                int rcode = 0;
                // Byte 3 of the DNS header holds RCODE in its low four bits; a byte of 0x83 gives
                // rcode 3, and any nonzero rcode drops the reply instead of passing it on.
                int check = dnsPacket.getData()[dnsPacket.getUdpDataoffset() + 3];
                rcode = check & 0xF;
                if (rcode != 0) {
                    Log.info("-ve DNS response " + dnsPacket.getARecordQuery());
                    return;
                }
            }

            /** Mask DNS IP, if required */
            if (CitrixVpnService.dnsip != 0) {
                dnsPacket.setSourceIPAddress(CitrixVpnService.dnsip);
            }
        }

        // Checksums are computed last, after the source address may have been rewritten, so that
        // they cover the final header.
        udpPacket.computeUDPChecksum( true ) ;
        udpPacket.computeIPChecksum(true);
        adapter.send( udpPacket ) ;
    }

    @Override
    public void writeData(DataPacket data) throws Exception {
        gWriteStream.writeData(data);
    }

    /**
     * Returns the connection registered for this source port, or null if there is none.
     */
    public static ProtectUdpConnection CheckUdpProtectedConnection(int srcport) {
        return udpMap.get(srcport);
    }

    /**
     * Passes end-of-stream on to the consumer after the inherited handling; endWriting does the
     * same for the write stream.
     */
    @Override
    public void endConsuming(int level, Throwable reason) {
        super.endConsuming(level, reason);
        gConsumer.endConsuming(level, reason);
    }

    @Override
    public void endWriting(Throwable reason) {
        super.endWriting(reason);
        gWriteStream.endWriting(reason);
    }

}
