package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.commandprocessor.CommandPredicate;

/**
 * Predicate that accepts any ICMP packet and TCP packets whose only flag
 * among FIN, SYN, RST, PSH and ACK is SYN.
 */
public class TcpIcmpPredicate implements CommandPredicate {
    private static final byte MASK = (byte) (TCPPacket.Flags.FIN.getCode() |
                                     TCPPacket.Flags.SYN.getCode() |
                                     TCPPacket.Flags.RST.getCode() |
                                     TCPPacket.Flags.PSH.getCode() |
                                     TCPPacket.Flags.ACK.getCode());
    public boolean test(Command c) {
        boolean retval = false;
        if (c instanceof TCPPacket) {
            TCPPacket tcp = (TCPPacket) c;
            byte flags = (byte) (tcp.getFlags() & MASK);
            if (flags == TCPPacket.Flags.SYN.getCode()) {
                retval = true;
            }
        } else if (c instanceof ICMPPacket) {
            retval = true;
        }
        return retval;
    }
}
