/*
 * Routes each UDP packet leaving the tunnel interface according to its tunnel mode: sent directly
 * to the network, forwarded toward the gateway, or both. DNS A queries for the server's own FQDN
 * get a synthetic reply carrying the server address; other packets go through tunnelLocal,
 * tunnelToAG or tunnelBoth. Gateway-bound packets are grouped into UDPDatagram objects, and
 * fragments are collected in a static map keyed by IP id until the final one arrives. Direct
 * traffic uses one ProtectUdpConnection per source port, whose replies return through mAdapter on
 * outport 1.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.SISOCommandProcessor;
import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.service.DnsTrafficPolicy;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.util.RouteHelper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class UDPSend extends SISOCommandProcessor {
    private static final Logger Log = Logger.getLogger(UDPSend.class.getName());

    /**
     * Pending fragmented datagrams keyed by IP id, shared by all UDPSend instances; an entry is
     * added with the first fragment and removed when a packet with flag bit 0 clear completes it.
     */
    private static ConcurrentHashMap<Integer, UDPDatagram> hms =
            new ConcurrentHashMap<Integer, UDPDatagram>(32);
    /**
     * Shared by every ProtectUdpConnection this stage creates, so all of their replies leave on
     * outport 1.
     */
    private CommandStageAdapter mAdapter;
    private ConnectionParameters mConnParams;
    /**
     * When set, DNS A queries bound for the gateway take the datagram path instead of a
     * DNSConnectionThread.
     */
    private boolean mTruncateFlag;
    /**CommandAdapter for this class */
    private final CommandAdapter adapter;

    /**
     * Reused UDPDatagram containers for gateway traffic; the acquire and release hooks do no extra
     * work, so callers clear an acquired datagram themselves.
     */
    ObjectPool<UDPDatagram> udpDatagramPool = new ObjectPool<UDPDatagram>(100, true) {
        @Override
        public PoolableObject create() {
            return new UDPDatagram();
        }

        @Override
        public void onAcquire(PoolableObject element) {
        }

        @Override
        public void onRelease(PoolableObject element) {
        }
    };

    public UDPSend(ConnectionParameters connParams, boolean isTruncateFlagSet) {
        adapter = new UDPSendCommandAdapter();
        mAdapter = new CommandStageAdapter(1);
        mConnParams = connParams;
        mTruncateFlag = isTruncateFlagSet;
    }

    /**
     * Chooses the route for one packet; packets to port 53 are treated as DNSPacket instances
     * here. A query for the server's own FQDN is answered in place: the reply takes the query's
     * destination as its source, the tunnel address as its destination and the two ports swapped,
     * and it goes to outport 1. Otherwise isTunMode selects 0 for local, 1 for gateway and 2 for
     * both, and any other value returns null.
     */
    Command processUDP(UDPPacket udpPacket) {
        Command command;
        if (udpPacket.getDestPort() == 53
                && ((DNSPacket) udpPacket).isARecord()
                && mConnParams.serverFQDN.equals(((DNSPacket) udpPacket).getARecordQuery())) {

            Log.info("AGEE dns replay");
            DNSPacket packet = new DNSPacket();
            command = packet;
            byte[] response =
                    DNSPacket.createDnsResponseOK(
                            udpPacket, RouteHelper.ipTobyte(mConnParams.server));
            packet.formDNSResponse(
                    udpPacket.getDestIPAddress(),
                    (int) RouteHelper.ipToLong(CitrixVpnService.iip.getHostAddress()),
                    udpPacket.getDestPort(),
                    udpPacket.getSourcePort(),
                    response.length,
                    response);
            packet.setOutport(1);
        } else if (udpPacket.isTunMode() == 0) {
            command = tunnelLocal(udpPacket);
        } else if (1 == udpPacket.isTunMode()) {
            command = tunnelToAG(udpPacket);
        } else if (2 == udpPacket.isTunMode()) {
            command = tunnelBoth(udpPacket);
        } else {
            Log.info("Unknown udp packet tun mode " + udpPacket.isTunMode());
            command = null;
        }
        return command;
    }

    /**
     * Returns the device's real DNS server, or 0 when the service has no instance.
     */
    private int getLocalDns() {
        int dnsIp = 0; // 0 when no local DNS server is known
        CitrixVpnService vpnService = CitrixVpnService.getInstance();
        if (vpnService != null) {
            dnsIp = vpnService.getRealDnsServer();
        }
        return dnsIp;
    }

    /**
     * Handles only DNS; any other packet returns null. With no local resolver, the query goes only
     * to the gateway, and its transaction ID is removed from the shared map that
     * ProtectUdpConnection checks for negative replies. Otherwise the query is sent both directly
     * and to the gateway.
     */
    private Command tunnelBoth(UDPPacket udpPacket) {
        Log.info("Tunnel both");
        Command cmd = null;
        if (udpPacket.getDestPort() == 53) {
            if (this.getLocalDns() == 0) {
                cmd = tunnelToAG(udpPacket);
                DnsTrafficPolicy.DNSTransactionIDMap.remove(((DNSPacket) udpPacket).getTransactionID());
            } else {
                tunnelLocal(udpPacket);
                cmd = tunnelToAG(udpPacket);
            }
        }

        return cmd;
    }

    /**
     * A queries are resolved by a DNSConnectionThread task and return null unless the truncate
     * flag is set. Everything else is collected in a UDPDatagram. A packet with flag bit 0 clear
     * either forms a datagram alone or completes the pending one with its IP id, and that datagram
     * is returned on outport 1. A packet with the bit set is held in hms and null is returned.
     */
    private Command tunnelToAG(UDPPacket udpPacket) {
        Log.info("Tunnel to ag");
        Command ret = null;

        if (udpPacket.getDestPort() == 53
                && ((DNSPacket) udpPacket).isARecord()
                && !mTruncateFlag) {
            this.processTask(new DNSConnectionThread(udpPacket, mConnParams, 1));
        } else {
            UDPDatagram udpDatagram = hms.get(udpPacket.getIPId());
            UDPDatagram udpData;

            if ((udpPacket.getFragmentFlag() & 0x01) == 0) {
                if (udpDatagram == null) {
                    // for one udp datagram as a udp packet
                    udpData = udpDatagramPool.acquire();
                    udpData.clear();
                    udpData.add(udpPacket);
                    udpData.setOutport(1);
                    ret = udpData;
                } else {
                    // last fragment completes the pending datagram
                    hms.remove(udpPacket.getIPId());
                    udpDatagram.add(udpPacket);
                    udpDatagram.setOutport(1);
                    ret = udpDatagram;
                }
            } else {
                if (udpDatagram == null) {
                    udpData = udpDatagramPool.acquire();
                    udpData.clear();
                    udpData.add(udpPacket);
                    hms.put(udpPacket.getIPId(), udpData);
                } else {
                    udpDatagram.add(udpPacket);
                }
            }
        }

        return ret;
    }

    /**
     * Sends the UDP payload straight to its destination, outside the tunnel, and returns null;
     * replies come back later through ProtectUdpConnection.consumeData. DNS queries are redirected
     * to the local resolver first, so dstIp below already holds the resolver's address.
     */
    private Command tunnelLocal(UDPPacket udpPacket) {
        Log.info("Tunnel local");
        if (udpPacket.getDestPort() == 53) {
            udpPacket.setDestIPAddress(this.getLocalDns());
        }

        int offset = udpPacket.getUdpDataoffset();
        int dstIp = udpPacket.getDestIPAddress();
        DataPacket packet = new DataPacket();
        packet.setData(
                udpPacket.getData(),
                offset,
                udpPacket.getIPPacketLength() - offset,
                packet.DATA_UNCOMP);
        // Reuses the connection registered for this source port; only if none exists is a
        // DIRECTUDP stack created, with the new connection as both up and down driver.
        ProtectUdpConnection udpConn =
                ProtectUdpConnection.CheckUdpProtectedConnection(udpPacket.getSourcePort());
        if (udpConn == null) {
            ConnectionStack udpConnStack =
                    ConnectionStack.getConnectionStack(
                            ConnectionStack.ConnectionType.DIRECTUDP,
                            null,
                            dstIp,
                            udpPacket.getSourcePort(false),
                            udpPacket.getDestPort(false));
            if (udpConnStack != null) {
                Log.info("Protected connection mode udp");
                ProtectUdpConnection protectUdpApp =
                        new ProtectUdpConnection(
                                mAdapter,
                                udpPacket.getSourcePort(),
                                (short) udpPacket.getDestPort(),
                                dstIp);
                udpConnStack.attachToDownDriver(protectUdpApp);
                udpConnStack.attachToUpDriver(protectUdpApp);
                udpConnStack.start();
                try {
                    protectUdpApp.writeData(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No stack could be made, so this packet is not sent anywhere.
                Log.warning("Failed - Protected connection mode udp");
                return null;
            }
        } else {
            try {
                udpConn.writeData(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        udpPacket.release();

        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected Command process(Command cmd, int channelId) {
        return cmd.dispatch(adapter);
    }

    /** Stage adapter, for sending data to the configured port* */
    private class CommandStageAdapter extends StageAdapter {

        /** The port used for sending Commands* */
        private final int port;

        /** Constructor */
        public CommandStageAdapter(int port) {
            this.port = port;
        }

        /** {@inheritDoc} */
        @Override
        public synchronized void send(Command cmd) throws InterruptedException {
            // send is synchronized, which serialises the calls from the several
            // ProtectUdpConnection objects that share this adapter.
            cmd.setOutport(port);
            UDPSend.this.postProcess(cmd);
        }
    }

    /** CommandAdapter for this class */
    private class UDPSendCommandAdapter extends CommandAdapter {

        /** {@inheritDoc} */
        @Override
        public Command processUDPPacket(UDPPacket cmd) {
            // Only UDP packets are routed here; other command types get the CommandAdapter
            // defaults.
            return UDPSend.this.processUDP(cmd);
        }
    }
}
