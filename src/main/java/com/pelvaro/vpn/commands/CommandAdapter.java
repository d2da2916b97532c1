/*
 * Default visitor for Command.dispatch: each process method returns the command it receives
 * unchanged, so a subclass overrides only the packet kinds it handles and the rest pass through.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.config.VPNConfiguration;

public class CommandAdapter
{
    public CommandAdapter()
    {}

    public Command processUDPPacket( UDPPacket cmd )
    {
        return cmd;
    }
    
    public Command processUDPDatagram( UDPDatagram cmd )
    {
        return cmd;
    }

    public Command processTCPPacket( TCPPacket cmd )
    {
    	return cmd;
    }
    
    public Command processICMPPacket ( ICMPPacket cmd )
    {
        return cmd;
    }

    public Command processConfiguration ( VPNConfiguration cmd )
    {
        return cmd;
    }
}
