/*
 * Forwards logging and configuration requests to an ILogFileServiceJni bridge, usually through the
 * process-wide instance from getInstance. Configuration, network updates, server-configuration
 * lookups and message logging are launched on a background coroutine scope and return at once, so
 * their results arrive only through bridge callbacks. Client creation, release and cleanup run on
 * the caller's thread. Launched calls may run in any order relative to each other, so callers
 * cannot rely on a configure call finishing before a later log call.
 */
package com.pelvaro.logfileservice

import android.content.Context
import com.pelvaro.network.authDelegate.ICtxAuthenticatingHttpDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LogFileServiceClientManager(private val logFileServiceJNIBridge: ILogFileServiceJni) {
    companion object {
        private const val TAG = "LogFileServiceClientManager"

        /**
         * Volatile so an instance published under the lock is seen by other threads that read it
         * without locking.
         */
        @Volatile
        private var INSTANCE: LogFileServiceClientManager? = null
        private val lock = Any()

        /**
         * Double-checked locking: the outer check skips the lock once the instance exists. The
         * inner check stops two racing threads from both building one, so initJni runs once before
         * the instance is published.
         */
        fun getInstance(): LogFileServiceClientManager {
            return INSTANCE ?: synchronized(lock) {
                INSTANCE ?: LogFileServiceClientManager(LogFileServiceJniImpl().apply { initJni() }).also { INSTANCE = it }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the launches after it;
     * Dispatchers.Default moves the work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var context: Context? = null
    /**
     * The three overloads differ only in parameters: a delegate with a URL, a gateway with a
     * ticket, or a log server URL alone.
     */
    fun configureLogService(
        clientIdentifier: String,
        httpAuthDelegate: ICtxAuthenticatingHttpDelegate,
        url: String,
        storagePath: String
    ) {
        scope.launch {
            logFileServiceJNIBridge.configureLogService(clientIdentifier, httpAuthDelegate, url, storagePath)
        }
    }

    fun configureLogService(
        clientIdentifier: String,
        logServerUrl: String,
        gatewayUrl: String,
        staTicket: String,
        storagePath: String
    ) {
        scope.launch {
            logFileServiceJNIBridge.configureLogServiceWithGateway(clientIdentifier, logServerUrl, gatewayUrl, staTicket, storagePath)
        }
    }

    fun configureLogService(
        clientIdentifier: String,
        logServerUrl: String,
        storagePath: String
    ) {
        scope.launch {
            logFileServiceJNIBridge.configureLogServiceWithoutGW(clientIdentifier, logServerUrl, storagePath)
        }
    }

    fun cleanUpJni() {
        logFileServiceJNIBridge.cleanUpJni()
    }

    /**
     * Runs synchronously, so it has finished before any call made after it is even launched.
     */
    fun createLogFileServiceClient(
        clientIdentifier: String,
        url: String,
        storagePath: String
    ) {
        logFileServiceJNIBridge.createLogFileServiceClient(clientIdentifier, url, storagePath)
    }

    fun createLogFileServiceClientWithoutUrl(
        clientIdentifier: String,
        storagePath: String
    ) {
        logFileServiceJNIBridge.createLogFileServiceClientWithoutUrl(
            clientIdentifier, storagePath
        )
    }

    fun getLogServerConfiguration(
        httpAuthDelegate: ICtxAuthenticatingHttpDelegate,
        url: String
    ) {
        scope.launch {
            logFileServiceJNIBridge.getLogServerConfiguration(httpAuthDelegate, url)
        }
    }

    fun initialize(context: Context) {
        this.context = context
    }

    /**
     * Returns before the message is sent; the outcome comes only through logMessageCallback.
     */
    fun logMessage(
        clientIdentifier: String,
        message: String,
        moduleName: String,
        level: String,
        className: String,
        threadId: Int,
        sessionId: Int,
        logMessageCallback: LogMessageCallbacks.LogMessageCallback
    ) {
        scope.launch {
            logFileServiceJNIBridge.logMessage(
                clientIdentifier,
                message,
                moduleName,
                level,
                className,
                threadId,
                sessionId,
                logMessageCallback
            )
        }
    }

    fun logMessages(
        clientIdentifier: String,
        records: List<LogRecord>,
        batchLogMessageCallback: LogMessageCallbacks.BatchLogMessageCallback
    ) {
        scope.launch {
            logFileServiceJNIBridge.logMessages(clientIdentifier, records, batchLogMessageCallback)
        }
    }

    /**
     * Synchronous, so it can run while earlier launched calls for the same identifier are still
     * pending.
     */
    fun releaseLogFileServiceClient(clientIdentifier: String) {
        logFileServiceJNIBridge.releaseNativeClient(clientIdentifier)
    }

    /**
     * gatewayUrl comes before logServerUrl here, the reverse of the gateway configureLogService
     * overload.
     */
    fun updateNetworkConfig(
        clientIdentifier: String,
        gatewayUrl: String,
        logServerUrl: String,
        staTicket: String
    ) {
        scope.launch {
            logFileServiceJNIBridge.updateNetworkConfig(clientIdentifier, gatewayUrl, logServerUrl, staTicket)
        }
    }
}
