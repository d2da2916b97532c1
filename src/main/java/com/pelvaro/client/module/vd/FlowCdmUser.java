package com.pelvaro.client.module.vd;

/**
 * A virtual driver with drive-mapping flow control (VD_FLOW_CDM): its window and the largest
 * write it takes go into its part of the init response (the "2" forms with high throughput).
 */
public interface FlowCdmUser
{
    int getMaxWindowSize();

    int getMaxByteCount();

    int getMaxWindowSize2();

    int getMaxByteCount2();
}
