package com.pelvaro.sdk.cgp

/**
 * This is the primary interface for a CGPSDKSocket. The implementation must
 * be capable of notifying the current base socket if it has been opened
 * successfully or not.
 */
interface DataConsumer {
    /**
     * consume data from native layer and send it to the socket
     *
     * @param data        the data to be sent
     * @param offset      data to be sent from offset
     * @param length      length of data to be send
     * @param reliability reliability with which we send data
     */
    fun consumeData(data: ByteArray?, offset: Int, length: Int, reliability: Int)

    /**
     * Notify connection to socket
     *
     * @param opened notify if connection to socket was successful or not.
     */
    fun connectionOpenResponse(opened: Boolean)
}
