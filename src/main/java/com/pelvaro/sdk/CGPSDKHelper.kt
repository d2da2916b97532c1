package com.pelvaro.sdk

import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.sdk.cgp.CGPEvent
import com.pelvaro.sdk.cgp.CGPSession
import com.pelvaro.sdk.cgp.enum_.ErrorCode
import com.pelvaro.sdk.cgp.exception.CGPException
import com.pelvaro.sdk.cgp.factory.CGPAbstractFactory
import com.pelvaro.sdk.cgp.factory.CGPFactory
import com.pelvaro.sdk.cgp.models.ClxmtpConfiguration

/**
 * CGPSDK Helper class showing usage of CGPSDK.
 */
class CGPSDKHelper {
    /**
     * All state lives in the companion, so the app holds at most one session reference at a time;
     * starting a second session overwrites it without stopping the first.
     */
    companion object {
        private const val TAG = "Shield:CGPCLXMTPSDK"
        /**
         * CGPSession object
         */
        private var cgpSession: CGPSession? = null
        /**
         * Instance of CGPAbstractFactory implementation
         */
        private val cgpFactory: CGPAbstractFactory = CGPFactory()

        /**
         * Function to start a CGP connection using CLXMTP ICA content.
         * @param clxmtpConfiguration content of CLXMTP ICA file passed as [ClxmtpConfiguration] model
         * @param cgpEvent [CGPEvent] interface implementation, used by CGPSDK to send events and data to the host
         */
        fun startCGPCLXMTPSession(clxmtpConfiguration: ClxmtpConfiguration, cgpEvent: CGPEvent) {
            // Session creation and start run on a new thread because startSession may block on
            // network I/O; callers get the outcome only through cgpEvent.
            object : Thread() {
                override fun run() {
                    // Any exception here is turned into an onError callback, so failures never
                    // escape the worker thread.
                    try {
                        // Create new CGPSession
                        cgpSession = cgpFactory.createCGPSession(clxmtpConfiguration, cgpEvent)
                        // Start a new connection
                        cgpSession!!.startSession()
                    } catch (e: Exception) {
                        // Log error
                        AppLogger.logThrowable(TAG, "Failed to start CGP connection.", e)
                        // Send error
                        cgpEvent.onError(
                            CGPException(e.message, ErrorCode.ERROR_CGP_SESSION_START_FAILED)
                        )
                    }
                }
            }.start()
        }

        /**
         * Function to start a CGP connection.
         * @param icaContent content of ICA file.
         * @param cgpEvent [CGPEvent] interface implementation, used by CGPSDK to send events and data to the host
         */
        fun startCGPSession(icaContent: String, cgpEvent: CGPEvent) {
            // Same threading and error path as the CLXMTP variant, but the session is built from
            // raw ICA text.
            object : Thread() {
                override fun run() {
                    try {
                        // Create new CGPSession
                        cgpSession = cgpFactory.createCGPSession(icaContent, cgpEvent)
                        // Start a new connection
                        cgpSession!!.startSession()
                    } catch (e: Exception) {
                        // Log error
                        AppLogger.logThrowable(TAG, "Failed to start CGP connection.", e)
                        // Send error
                        cgpEvent.onError(
                            CGPException(e.message, ErrorCode.ERROR_CGP_SESSION_START_FAILED)
                        )
                    }
                }
            }.start()
        }

        /**
         * Function to stop a cgp connection
         */
        fun stopCGPSession(): Boolean {
            // Returns true only when a session existed; a second call, or a call before the start
            // thread has assigned the session, returns false.
            var status = false
            if (cgpSession != null) {
                cgpSession?.stopSession()
                // Clear session
                cgpSession = null
                status = true
            } else {
                // cgpSession is null, log a warning
                AppLogger.logWarning(TAG, "cgpSession is null")
            }
            return status
        }
    }
}
