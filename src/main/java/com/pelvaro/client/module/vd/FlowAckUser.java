package com.pelvaro.client.module.vd;

/**
 * A virtual driver whose channel is flow-controlled by acknowledgements (VD_FLOW_ACK); the window
 * sizes go into its part of the init response (the "2" forms with high throughput).
 */
public interface FlowAckUser
{
    int getMaxWindowSize();

    int getWindowSize();

    int getMaxWindowSize2();

    int getWindowSize2();
}
