package com.pelvaro.client.module.vd.scard;

import com.pelvaro.client.module.vd.scard.commands.SCardCmdExternal;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdInternal;

/**
 * A smart-card command as a state machine event; the command code is the event id.
 */
public class SCardFsmEvent implements FsmEvent
{
    private final Object cmd;
    private final int id;

    public SCardFsmEvent(SCardCmdExternal cmd)
    {
        this.cmd = cmd;
        this.id = cmd.getCmdCode();
    }

    public SCardFsmEvent(SCardCmdInternal cmd)
    {
        this.cmd = cmd;
        this.id = cmd.getCmdCode();
    }

    @Override
    public int getId()
    {
        return id;
    }

    Object getCmd()
    {
        return cmd;
    }
}
