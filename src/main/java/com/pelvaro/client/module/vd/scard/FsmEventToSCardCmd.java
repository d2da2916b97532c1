package com.pelvaro.client.module.vd.scard;

/**
 * Gives back the smart-card command that an event carries.
 */
final class FsmEventToSCardCmd
{
    private FsmEventToSCardCmd()
    {
    }

    static Object getCmd(FsmEvent event)
    {
        return ((SCardFsmEvent) event).getCmd();
    }
}
