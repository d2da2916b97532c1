package com.pelvaro.client.module.vd.scard;

/**
 * Runs when its event arrives in its state.
 */
public interface FsmTransition
{
    /**
     * @return the index of the state the machine moves to.
     */
    int execute(FsmEvent event) throws Exception;
}
