/*
 * Bridges ILogFileServiceJni calls to native code. Each override fills in device details or adds a
 * URL scheme, then forwards to an external function on the private JniBridge object. The native
 * libraries load when the class is initialized, and initJni passes this class's loader to native
 * code. Clients are named by clientIdentifier across the create, configure, log and release calls.
 * Log outcomes arrive through callbacks that carry a LogMessageResult, not as return values.
 */
package com.pelvaro.logfileservice

import android.util.Log
import com.pelvaro.network.authDelegate.ICtxAuthenticatingHttpDelegate
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

class LogFileServiceJniImpl : ILogFileServiceJni {
    /**
     * These external functions bind to native symbols derived from the nested object's JVM name
     * (LogFileServiceJniImpl$JniBridge), so renaming or moving the object or its package changes
     * the names the native libraries must export.
     */
    private object JniBridge {
        external fun updateNetworkConfig(clientIdentifier: String, gatewayUrl: String, logServerUrl: String, staTicket: String)
        external fun cleanUpJni()
        external fun getLogServerDetails(httpAuthDelegate: ICtxAuthenticatingHttpDelegate, url:  String)
        external fun initJni(classLoader: ClassLoader)
        external fun logMessage(
            clientIdentifier: String,
            message: String,
            moduleName: String,
            level: String,
            className: String,
            threadId: Int,
            sessionId: Int,
            logMessageCallback: LogMessageCallbacks.LogMessageCallback
        )
        external fun logMessages(clientIdentifier: String, records: List<LogRecord>, batchLogMessageCallback: LogMessageCallbacks.BatchLogMessageCallback)

        external fun createLogFileServiceClient(
            clientIdentifier: String,
            machineName: String,
            machineIP: String,
            url: String,
            storagePath: String
        )

        external fun createLogFileServiceClientWithoutUrl(
            clientIdentifier: String,
            machineName: String,
            machineIP: String,
            storagePath: String
        )

        external fun configureLogServiceWithGWConfig(
            clientIdentifier: String,
            machineName: String,
            machineIP: String,
            logServerUrl: String,
            gatewayUrl: String,
            staTicket: String,
            storagePath: String
        )

        external fun configureLogServiceWithDirectConfig(
            clientIdentifier: String,
            machineName: String,
            machineIP: String,
            logServerUrl: String,
            storagePath: String
        )

        external fun configureLogService(
            clientIdentifier: String,
            machineName: String,
            machineIP: String,
            ticketServerUrl: String,
            storagePath: String,
            httpAuthDelegate: ICtxAuthenticatingHttpDelegate
        )

        external fun releaseNativeClient(clientIdentifier: String)
    }

    /**
     * Created on first use and then reused, so the configure calls and createLogFileServiceClient
     * on one instance report the same machine name, while a new instance gets a new UUID.
     */
    private val deviceMachineName: String by lazy {
        UUID.randomUUID().toString()
    }

    override fun initJni() {
        val classLoader = LogFileServiceJniImpl::class.java.classLoader
        // Without a loader the native layer is not initialized; the problem is only logged, not
        // thrown.
        if (classLoader == null) {
            Log.e(TAG, "ClassLoader is null, cannot initialize JNI")
            return
        }
        JniBridge.initJni(classLoader)
    }

    private fun ensureScheme(url: String): String {
        return if (!url.contains("http://") && !url.contains("https://")) {
            "https://$url"
        } else {
            url
        }
    }

    companion object {
        const val TAG = "LogFileServiceJNIBridge"

        /**
         * Runs once as the class is initialized, so both libraries are loaded before any JniBridge
         * call can be reached; util is loaded first.
         */
        init {
            System.loadLibrary("util")

            System.loadLibrary("logfileservice")
        }
    }

    override fun cleanUpJni() {
        JniBridge.cleanUpJni()
    }

    override fun getLogServerConfiguration(httpAuthDelegate: ICtxAuthenticatingHttpDelegate, url: String) {
            val formattedUrl = ensureScheme(url)
            JniBridge.getLogServerDetails(httpAuthDelegate, formattedUrl)
    }

    override fun configureLogService(
          clientIdentifier: String,
          httpAuthDelegate: ICtxAuthenticatingHttpDelegate,
          url: String,
          storagePath: String
    ) {
        // Machine name and IP come from this instance; url is passed unchanged, without
        // ensureScheme.
        JniBridge.configureLogService(
            clientIdentifier,
            deviceMachineName,
            getDeviceIpAddress(),
            url,
            storagePath,
            httpAuthDelegate
        )
    }

    override fun configureLogServiceWithGateway(
        clientIdentifier: String,
        logServerUrl: String,
        gatewayUrl: String,
        staTicket: String,
        storagePath: String
    ) {
        // Both server URLs get a scheme if they lack one; the ticket and storage path pass through
        // untouched.
        JniBridge.configureLogServiceWithGWConfig(
            clientIdentifier,
            deviceMachineName,
            getDeviceIpAddress(),
            ensureScheme(logServerUrl),
            ensureScheme(gatewayUrl),
            staTicket,
            storagePath
        )
    }

    override fun updateNetworkConfig(
        clientIdentifier: String,
        gatewayUrl: String,
        logServerUrl: String,
        staTicket: String
    ) {
        // The native call takes the gateway URL before the log server URL, the same order as the
        // parameters here.
        JniBridge.updateNetworkConfig(
            clientIdentifier,
            ensureScheme(gatewayUrl),
            ensureScheme(logServerUrl),
            staTicket
        )
    }

    override fun configureLogServiceWithoutGW(
        clientIdentifier: String,
        logServerUrl: String,
        storagePath: String
    ) {
        // Direct setup without a gateway; logServerUrl is passed as given, with no scheme added.
        JniBridge.configureLogServiceWithDirectConfig(
            clientIdentifier,
            deviceMachineName,
            getDeviceIpAddress(),
            logServerUrl,
            storagePath
        )
    }

    override fun createLogFileServiceClient(
        clientIdentifier: String,
        url: String,
        storagePath: String
    ) {
        val classLoader = LogFileServiceJniImpl::class.java.classLoader
        // The loader is only checked, not passed on; when it is null, no native client is created
        // and nothing is thrown.
        if(classLoader == null) {
            Log.e(TAG, "ClassLoader is null, cannot create LogFileServiceClient")
            return
        }
        JniBridge.createLogFileServiceClient(
            clientIdentifier,
            deviceMachineName,
            getDeviceIpAddress(),
            url,
            storagePath
        )
    }

    override fun createLogFileServiceClientWithoutUrl(
        clientIdentifier: String,
        storagePath: String
    ) {
        // Machine name here is a fresh UUID on each call, not the cached deviceMachineName.
        JniBridge.createLogFileServiceClientWithoutUrl(
            clientIdentifier,
            UUID.randomUUID().toString(),
            getDeviceIpAddress(),
            storagePath
        )
    }

    // Returns the first non-loopback IPv4 address, or the loopback address if none is found.
    fun getDeviceIpAddress(): String {
        val defaultIp = "127.0.0.1"
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (intf in interfaces) {
                val addrs = intf.inetAddresses
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress
                            ?: defaultIp
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting IP: ${e.message}")
        }
        return defaultIp
    }

    override fun releaseNativeClient(clientIdentifier: String) {
        JniBridge.releaseNativeClient(clientIdentifier)
    }

    override fun logMessage(
        clientIdentifier: String,
        message: String,
        moduleName: String,
        level: String,
        className: String,
        threadId: Int,
        sessionId: Int,
        logMessageCallback: LogMessageCallbacks.LogMessageCallback
    ) {
        // Returns nothing itself; the result goes to logMessageCallback, whose onResult takes a
        // LogMessageResult such as LogMessageSuccess or LogMessageFailure.
        JniBridge.logMessage(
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

    override fun logMessages(clientIdentifier: String, records: List<LogRecord>, batchLogMessageCallback: LogMessageCallbacks.BatchLogMessageCallback) {
        // Sends the whole list in one native call with a single batch callback; each LogRecord
        // holds the per-message fields of logMessage except clientIdentifier.
        JniBridge.logMessages(clientIdentifier, records, batchLogMessageCallback)
    }
}
