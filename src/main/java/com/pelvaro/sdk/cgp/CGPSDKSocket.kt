package com.pelvaro.sdk.cgp

import java.io.IOException

/**
 * startSocket may throw IOException as well as return false.
 */
interface CGPSDKSocket {
    /**
     * Start CGPSDK Socket
     */
    @Throws(IOException::class)
    fun startSocket(): Boolean

    /**
     * Stop a CGPSDKSocket
     */
    fun stopSocket(): Boolean
}
