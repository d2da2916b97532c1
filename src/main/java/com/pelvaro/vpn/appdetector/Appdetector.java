/*
 * Decides for each outgoing packet whether it is tunnelled, by tracing the packet's socket to its
 * owning uid in the kernel's /proc/net tables and checking that uid against an AllowedApp list.
 * process lets the TrafficPolicyEngine classify each command, then dispatches it through an
 * adapter that sends UDP packets to processUDP and TCP packets to processTCP. Those two set the
 * tunnel mode to 1 or 0, but only for packets already marked for tunnelling and not addressed to
 * port 53. UDP fragment decisions are remembered in a static map keyed by IP id, and TCP lookups
 * go through TcpDetector's cached socket table.
 */
package com.pelvaro.vpn.appdetector;

import com.pelvaro.vpn.commandprocessor.DIDOCommandProcessor;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.service.TrafficPolicyEngine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

//Does the application detection and maintains DIDO Queue of packets.
public class Appdetector extends DIDOCommandProcessor
{
    private static final String mTcp = "/proc/net/tcp";
    private static final String mTcp6 = "/proc/net/tcp6";
    private static final String mUdp = "/proc/net/udp";
    private static final String mUdp6 = "/proc/net/udp6";

    private static final Logger Log = Logger.getLogger(Appdetector.class.getName());
    /**
     * Static, so every instance shares it: maps the IP id of an allowed fragmented UDP datagram to
     * its source port until its last fragment arrives.
     */
    private static ConcurrentHashMap<Integer,Integer> fragMap = new ConcurrentHashMap<Integer,Integer>(8);
    private TcpDetector tcpAppDetect;
    private UdpDetector udpAppDetect;
    private final TrafficPolicyEngine trafficPolicyEngine;
    private final CommandAdapter adapter;

    public Appdetector(final TrafficPolicyEngine trafficPolicyEngine, AllowedApp app) {

        tcpAppDetect = new TcpDetector(app);
        udpAppDetect = new UdpDetector(app);

        this.trafficPolicyEngine =  trafficPolicyEngine;
        adapter = new AppDetectorCommandAdapter();
    }

    //Used to do by process udp commands and checks if the application is allowed
    //If packet is not part of fragement, then its checked if the application is allowed
    //If packet is part of fragment and allowed, then  fragment table is updated if fragmentation is true
    protected Command processUDP(final UDPPacket cmd)
    {
        int ret = 0;
        // The outport is set before any check, so every UDP packet gets 1 whether or not it is
        // inspected.
        cmd.setOutport(1);

        // Packets not marked for tunnelling, and DNS traffic to port 53, keep their current mode.
        if ((cmd.isTunMode() != 0) && (cmd.getDestPort() != 53))
        {
            // Non-first fragments lack the UDP header, so they follow the decision recorded for
            // the first fragment with the same IP id; with no record they are not tunnelled. The
            // fragment whose more-fragments flag is clear removes the record.
            if (cmd.getFragmentOffset() != 0)
            {
                int ipID = cmd.getIPId();
                if (fragMap.get(Integer.valueOf(ipID)) != null)
                {
                    if (cmd.getFragmentFlag() == 0)
                    {
                        fragMap.remove(Integer.valueOf(ipID));
                    }
                    cmd.setTunMode(1);
                }
                else
                {
                    cmd.setTunMode(0);
                }
            }
            else
            {
                udpAppDetect.initialize(cmd.getDestIPAddress(true),cmd.getSourcePort(false),cmd.getDestPort(false));
                // The IPv6 table is read first, and the IPv4 table is read only when that returns
                // 0.
                ret = udpAppDetect.appDetectUdp(mUdp6,true);
                if (ret == 0)
                {
                    ret = udpAppDetect.appDetectUdp(mUdp,false);
                }

                if (ret == 1)
                {
                    // Only a first fragment with more fragments to follow is recorded;
                    // unfragmented datagrams leave the map untouched.
                    if ((cmd.getFragmentFlag() == 1) && (cmd.getFragmentOffset() == 0))
                    {
                        fragMap.put(Integer.valueOf(cmd.getIPId()),Integer.valueOf((int) cmd.getSourcePort()));
                    }
                    cmd.setTunMode(1);
                    Log.info("Packet allowed");
                }
                else
                {
                    cmd.setTunMode(0);
                    Log.info("Packet not allowed");
                }
            }
        }
        return cmd;
    }

    //Used to do by process the TCP commands and checks if the application is allowed
    //A packet without timestamp is not tunnelled
    //Otherwise it is searched in the TCP Map and then in proc/net/tcp(6)
    protected Command processTCP(final TCPPacket cmd) {
        String dstIP,srcPort,dstPort;
        long timeStamp ;
        int ret,allowedv6,allowedv4 = 0;

        // TCP packets always get outport 2.
        cmd.setOutport(2);

        if ((cmd.isTunMode() != 0) && (cmd.getDestPort() != 53))
        {
            timeStamp = cmd.getTimeStamp();
            srcPort = cmd.getSourcePort(false);
            dstIP = cmd.getDestIPAddress(true);
            dstPort = cmd.getDestPort(false);
            // A zero timestamp is taken to mean the packet does not open a connection, so it is
            // not tunnelled.
            if (timeStamp == 0)
            {
                    Log.warning("Not a syn packet");

                    cmd.setTunMode(0);
            }
            else
            {

                // The cached socket table answers 1 or 0 directly, while -1 means it could not
                // decide. In that case the detector is reinitialised, which clears the cache, and
                // both the IPv6 and IPv4 tables are parsed; the packet is tunnelled if either
                // reports 1.
                ret = tcpAppDetect.checkTcpMap(timeStamp,srcPort,dstIP,dstPort);

                if ( ret == 1)
                {
                    cmd.setTunMode(1);
                }
                else if (ret == 0)
                {
                    cmd.setTunMode(0);
                }
                else
                {
                    tcpAppDetect.initialize(dstIP,srcPort,dstPort);
                    allowedv6 = tcpAppDetect.appDetectTcp(mTcp6,true);
                    allowedv4 = tcpAppDetect.appDetectTcp(mTcp,false);
                    if ((allowedv6 ==1) || (allowedv4 == 1)) {
                        cmd.setTunMode(1);
                    }
                    else {
                        cmd.setTunMode(0);
                    }
                }
            }
        }

        return cmd;
    }

	@Override
	protected Command process(Command cmd, int channelId) {
		// Classification runs before dispatch, and the same command object is returned after both.
		trafficPolicyEngine.classify(cmd);
		cmd.dispatch(adapter);

		return cmd;
	}

	/**
	 * Empties both detectors' socket caches; the TCP cache is static, so this affects every
	 * TcpDetector.
	 */
	public void clearTable() {
		udpAppDetect.clearUdpMap();
		tcpAppDetect.clearTcpMap();
	}

    /**
     * Sends only UDP and TCP packets into this class; other command types get CommandAdapter's
     * handling.
     */
    private class AppDetectorCommandAdapter extends CommandAdapter {

        @Override
        public Command processUDPPacket(final UDPPacket cmd) {
            return processUDP(cmd);
        }

        @Override
        public Command processTCPPacket(final TCPPacket cmd) {
            return processTCP(cmd);
        }
    }
}
