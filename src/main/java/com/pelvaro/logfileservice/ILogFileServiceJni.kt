/*
 * Declares the operations of the log service backend, most of them keyed by a client identifier
 * string. A client is created with or without a URL. It is then configured in one of three ways:
 * with a gateway URL and ticket, with only a log server URL, or through an authenticating HTTP
 * delegate. After that it sends single messages or batches. Every method returns Unit, so logging
 * outcomes come back only through the callback arguments.
 */
package com.pelvaro.logfileservice

import com.pelvaro.network.authDelegate.ICtxAuthenticatingHttpDelegate

interface ILogFileServiceJni {
    fun createLogFileServiceClientWithoutUrl(
        clientIdentifier: String,
        storagePath: String
    )

    fun configureLogServiceWithGateway(
        clientIdentifier: String,
        logServerUrl: String,
        gatewayUrl: String,
        staTicket: String,
        storagePath: String
    )

    fun configureLogServiceWithoutGW(
        clientIdentifier: String,
        logServerUrl: String,
        storagePath: String
    )

    /**
     * The outcome of the whole batch is reported once, through batchLogMessageCallback.
     */
    fun logMessages(
        clientIdentifier: String,
        records: List<LogRecord>,
        batchLogMessageCallback: LogMessageCallbacks.BatchLogMessageCallback
    )

    fun updateNetworkConfig(
        clientIdentifier: String,
        gatewayUrl: String,
        logServerUrl: String,
        staTicket: String
    )

    fun configureLogService(
        clientIdentifier: String,
        httpAuthDelegate: ICtxAuthenticatingHttpDelegate,
        url: String,
        storagePath: String
    )

    fun createLogFileServiceClient(
        clientIdentifier: String,
        url: String,
        storagePath: String
    )

    fun logMessage(
        clientIdentifier: String,
        message: String,
        moduleName: String,
        level: String,
        className: String,
        threadId: Int,
        sessionId: Int,
        logMessageCallback: LogMessageCallbacks.LogMessageCallback
    )

    fun initJni()

    fun cleanUpJni()

    /**
     * Ends the client registered under clientIdentifier; later calls use that identifier to select
     * a client.
     */
    fun releaseNativeClient(clientIdentifier: String)

    fun getLogServerConfiguration(
        httpAuthDelegate: ICtxAuthenticatingHttpDelegate,
        url: String
    )
}
