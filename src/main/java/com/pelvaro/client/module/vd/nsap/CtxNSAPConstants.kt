/*
 * Command codes, header size, virtual channel name and log tag used by the NSAP virtual driver.
 */
package com.pelvaro.client.module.vd.nsap

class CtxNSAPConstants {
    companion object {
        const val NSAPVD_CMD_H2C_DATA = 1
        const val NSAPVD_CMD_C2H_DATA_ECHO = 0x81
        const val NSAP_HEADER_SIZE = 8
        const val NSAP_VIRTUAL_CHANNEL_NAME = "CTXNSAP"
        const val NSAP_LOGGER_TAG = "NSAP"
    }
}
