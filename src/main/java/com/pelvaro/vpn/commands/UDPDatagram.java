/*
 * Composite of commands that dispatches itself to processUDPDatagram, the matching hook on the
 * adapter.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.commandprocessor.CommandComposite;

public class UDPDatagram extends CommandComposite
{
    public UDPDatagram()
    {}

    @Override
    public Command dispatch(CommandAdapter a) 
    {
        return a.processUDPDatagram(this);
    }
}
