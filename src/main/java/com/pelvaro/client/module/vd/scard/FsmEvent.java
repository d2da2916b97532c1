package com.pelvaro.client.module.vd.scard;

/**
 * An event fed to a state machine; its id selects the transition.
 */
public interface FsmEvent
{
    int getId();
}
