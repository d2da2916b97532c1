package com.pelvaro.clmsdk

/**
 * Each method has a default body, so an implementer overrides only what it needs; the defaults
 * report failure (false) or 0 and otherwise do nothing.
 */
interface IConnectionLeaseHandler {

    /**
     * Issues a request to validate/cache/remove session
     *
     * @param enqueueRequest an EnqueueRequest object
     * @param javaObjectHolder
     * @return true if we posted it successfully
     */
    fun postRequest(enqueueRequest: EnqueueRequest, javaObjectHolder: JavaObjectHolder): Boolean { return false }

    /**
     * Sends the request to broker server using websockets
     *
     * @param enqueueRequest an EnqueueRequest
     * @return status 
     */
    fun enqueueRequestInNative(enqueueRequest: EnqueueRequest): Int { return 0 }

    /**
     * Handles the result of a validate session request sent over CLXMTP.
     *
     * @param vsr validate session request that has to be sent to cloud
     * @param clxmtpTime time in milliseconds associated with the vsr transmission
     */
    fun handleValidateSessionResult(vsr : ByteArray, clxmtpTime: Long){}

    /**
     * Cancels all the pending request and closes the socket.
     *
     * @param transactionId transactionId of a session
     */

    fun cancel(transactionId: String){}

    /**
     * Cleansup all the connection handles on exit
     */
    fun cleanupOnExit(){}

    /**
     * Caches Objects sent from the native layer that has to be used for some later point of time.
     *
     * @param connectionLeaseHandler ConnectionLeaseHandler
     * @param javaObjectHolder JavaObjectHolder
     */
    fun cacheNativeJavaObjects(connectionLeaseHandler: ConnectionLeaseHandler, javaObjectHolder: JavaObjectHolder ):Int{return 0}

    /**
     * Terminate session and remove objects cached in Java and Native layer associated with the session
     */
    fun terminateSession(){}


}
