package com.pelvaro.client.module.vd;

/**
 * A virtual driver whose channel is flow-controlled by a delay between writes (VD_FLOW_DELAY).
 */
public interface FlowDelayUser
{
    int getDelayTime();
}
