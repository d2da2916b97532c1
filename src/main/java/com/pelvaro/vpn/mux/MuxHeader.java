/*
 * Wraps outgoing UDP and DNS traffic in a 20-byte multiplexing header and sends it over a separate
 * MUX connection stack, working as one stage of the command-processor pipeline. Commands enter
 * through process, which dispatches them through MuxHeaderCommandAdapter: UDP datagrams go to
 * processUDP, ICMP packets go to processICMP, and single UDP packets pass on unchanged to outport
 * 1. activate must run first, because it builds the MUX stack and the AppLayerUdpDriver that
 * processUDP writes to. Data coming back from that driver re-enters the pipeline through
 * CommandStageAdapter. Each outgoing header is a fresh MuxHeader that serves only to hold fields
 * for tobyte.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.DISOCommandProcessor;
import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.ICMPPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.logging.Logger;

public class MuxHeader extends DISOCommandProcessor {

    /**
     * The second header byte combines a type in the high nibble (selected by UMH_TYP_MASK) with a
     * protocol in the low nibble (UMH_PRO_MASK); for example NOFRAG (0x10) OR UDP (0x02) gives
     * 0x12.
     */
    public final static byte UMH_TYP_MASK = (byte) 0xF0;
    public final static byte UMH_TYP_NOFRAG = (byte) (byte) 16;
    public final static byte UMH_TYP_FRAG = (byte) (byte) 32;
    public final static byte UMH_TYP_ENDFRAG = (byte) (byte) 48;
    public final static byte UMH_TYP_CSECQ = (byte) (byte) 112;
    public final static byte UMH_TYP_ERROR = (byte) (byte) 144;
    public final static byte UMH_TYP_LOGOUT = (byte) (byte) 160;
    public final static byte UMH_PRO_MASK = (byte) 0x0F;
    public final static byte UMH_PRO_TCP = (byte) (byte) 1;
    public final static byte UMH_PRO_UDP = (byte) (byte) 2;
    public final static byte UMH_PRO_ICMP = (byte) (byte) 3;
    public final static byte UMH_PRO_WINS = (byte) (byte) 4;
    public final static byte UMH_PRO_DNS = (byte) (byte) 5;
    public final static byte UMH_PRO_LOGOUT = (byte) (byte) 10;
    /**
     * Header length in bytes; it matches the offsets 0 through 19 that tobyte writes, and it is
     * where the payload starts in the array tobyte returns.
     */
    public final static byte muxSize = (byte) (byte) 20;
    private final static Logger Log = Logger.getLogger(MuxHeader.class.getName());
    /**
     * Header fields, in the order tobyte writes them; for a UDP packet, sip holds the packet's
     * destination address and cip its source, and sport and cport hold the destination and source
     * ports.
     */
    byte typpro;
    short ipid;
    short len;
    int sip;
    int cip;
    short sport;
    short cport;
    byte ver;
    short padding;
    byte data[] = null;
    /**
     * Set only by activate when the MUX stack is created; while it is null, processUDP sends
     * nothing and returns null.
     */
    private AppLayerUdpDriver udpDriver;
    private ConnectionStack udpConnStack = null;
    /** CommandAdapter for this class */
    private final CommandAdapter adapter;
    private int tunIpInt;
    private ConnectionParameters connParams;

    /**
     * Used for the per-packet header holders; sets version 1 and zero padding, which tobyte writes
     * at offsets 0 and 18.
     */
    public MuxHeader() {
        ver = 1;
        padding = 0;
        adapter = new MuxHeaderCommandAdapter();
    }

    /**
     * Stage constructor; keeps the tunnel address and connection parameters that activate needs to
     * build the MUX stack and its driver.
     */
    public MuxHeader(int tunIpInt, ConnectionParameters connParams) {
        this.tunIpInt = tunIpInt;
        this.connParams = connParams;
        adapter = new MuxHeaderCommandAdapter();
    }

    /**
     * Sends a datagram over the MUX connection. Only its first UDP packet gets a header, built
     * from that packet's addresses and ports, and any further packets are written after it as raw
     * payload. Returns null, so nothing continues on this stage's outputs.
     */
    Command processUDP(UDPDatagram cmd) {
        if (udpDriver != null) {
            MuxHeader muxh = new MuxHeader();
            UDPPacket udpPacket = (UDPPacket) cmd.get(0);
            muxh.cport = udpPacket.getSourcePort();
            muxh.sport = udpPacket.getDestPort();
            muxh.sip = udpPacket.getDestIPAddress();
            muxh.cip = udpPacket.getSourceIPAddress();
            muxh.ipid = 0;
            // len is the UDP byte length minus the 8-byte UDP header, that is, the payload size; a
            // 108-byte UDP packet gives 100.
            muxh.len = (short) (udpPacket.getUDPPacketByteLength() - 8);
            // Traffic to port 53 is tagged as DNS (0x15) instead of plain UDP (0x12).
            if (muxh.sport != 53) {
                muxh.typpro = (byte) (UMH_TYP_NOFRAG | UMH_PRO_UDP);
            } else {
                muxh.typpro = (byte) (UMH_TYP_NOFRAG | UMH_PRO_DNS);
            }

            DataPacket dp = new DataPacket();
            int udpOffset = udpPacket.getUdpDataoffset();
            // The payload size is the IP packet length minus the offset of the UDP payload; tobyte
            // leaves exactly this much room after the header, so the copy below lands at offset
            // 20.
            int udpLen = udpPacket.getIPPacketLength() - udpOffset;

            byte[] send = muxh.tobyte(udpLen);

            System.arraycopy(udpPacket.getData(), udpOffset, send, MuxHeader.muxSize, udpLen);
            dp.setData(send, 0, udpLen + MuxHeader.muxSize, dp.DATA_UNCOMP);

            try {
                udpDriver.writeData(dp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Skips the first element, which was already sent with the header, then writes each
            // further packet's UDP payload on its own, reusing the same DataPacket; each packet is
            // released after it is written.
            Iterator<Command> it = cmd.createIterator();
            if (it.hasNext()) {
                it.next();
            }
            while (it.hasNext()) {
                UDPPacket packet = (UDPPacket) (it.next());
                try {
                    dp.setData(
                            packet.getData(),
                            packet.getUdpDataoffset(),
                            packet.getIPPacketLength() - packet.getUdpDataoffset(),
                            dp.DATA_UNCOMP);
                    udpDriver.writeData(dp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                packet.release();
            }

            cmd.release();
        }

        return null;
    }

    Command processICMP(ICMPPacket cmd) {
        MuxHeader muxh = new MuxHeader();
        muxh.typpro = (byte) (UMH_TYP_NOFRAG | UMH_PRO_ICMP);
        muxh.cport = 0;
        muxh.sport = 0;
        muxh.sip = cmd.getDestIPAddress();
        muxh.cip = cmd.getSourceIPAddress();
        muxh.ipid = 0;
        muxh.len = (short) (cmd.getIPPacketLength());
        return null;
    }

    @Override
    protected Command process(
            Command cmd,
            int channelId) {
        return cmd.dispatch( adapter ) ;
    }

    /**
     * Writes the header fields big-endian (ByteBuffer's default) at fixed offsets into a new array
     * of size plus muxSize bytes, leaving the trailing size bytes zero for the caller to fill;
     * with size 100 the array is 120 bytes.
     */
    byte[] tobyte(int size) {
        ByteBuffer bf = ByteBuffer.allocate(size + MuxHeader.muxSize);
        bf.put(0, ver);
        bf.put(1, typpro);
        bf.putShort(2, len);
        bf.putInt(4, sip);
        bf.putInt(8, cip);
        bf.putShort(12, sport);
        bf.putShort(14, cport);
        bf.putShort(16, ipid);
        bf.putShort(18, padding);
        return bf.array();
    }

    /**
     * Must run before processUDP can send. It asks for a MUX connection stack and, if one is
     * returned, wires an AppLayerUdpDriver as both its up and down driver and starts the stack. If
     * no stack is returned, udpDriver stays null and UDP datagrams are not sent.
     */
    @Override
    public void activate() {

        super.activate();

        //creating the MUX connection stack for UDP traffic
        udpConnStack =
                ConnectionStack.getConnectionStack(
                        ConnectionStack.ConnectionType.MUX, connParams, 0, "", "");

        if (udpConnStack != null) {
            Log.info("/cs returned 200 for UDP");
            //attaching up and down stage of protocol stack
            udpDriver = new AppLayerUdpDriver(new CommandStageAdapter(1), tunIpInt);
            udpConnStack.attachToDownDriver(udpDriver);
            udpConnStack.attachToUpDriver(udpDriver);
            udpConnStack.start();
        } else {
            Log.info("/cs returned null");
        }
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
        public void send(Command cmd) {
            // The outport is set before postProcess so that the command leaves on the adapter's
            // configured port.
            cmd.setOutport(port);
            MuxHeader.this.postProcess(cmd);
        }
    }

    /** CommandAdapter for this class */
    private class MuxHeaderCommandAdapter extends CommandAdapter {

        /** {@inheritDoc} */
        @Override
        public Command processUDPDatagram(UDPDatagram cmd) {
            return MuxHeader.this.processUDP(cmd);
        }

        /** {@inheritDoc} */
        @Override
        public Command processICMPPacket(ICMPPacket cmd) {
            return MuxHeader.this.processICMP(cmd);
        }

        /**
         * Single UDP packets skip the MUX path and continue unchanged on outport 1.
         */
        @Override
        public Command processUDPPacket(UDPPacket cmd) {
            cmd.setOutport(1);
            return cmd;
        }
    }
}
