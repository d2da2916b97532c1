package com.pelvaro.sdk.cgp

/**
 * This is the primary interface for an CGPSDK Session. CGPSession implementation is responsible for creation of underlying transport and requesting CGPSDKNative for processes and data.
 */
interface CGPSession {
    /**
     * Start a CGP Session
     * @return status of session
     */
    fun startSession(): Boolean

    /**
     * Stop a CGP Session
     */
    fun stopSession(): Boolean
}
