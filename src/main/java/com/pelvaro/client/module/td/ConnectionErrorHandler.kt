/*
 * Classifies one transport exception at construction into errorCode, a cause to report, and
 * reconnect or rethrow decisions that callers read afterwards. RuntimeException and Error give
 * code 2 and rethrow. Interrupts, end of stream and cancellation give 0. IOExceptions depend on
 * whether the connection was stopped and on the ReconnectStrategy, and anything else gives 1. Only
 * code 1 with a non-null cause is logged as an error.
 */
package com.pelvaro.client.module.td

import com.pelvaro.client.io.net.ip.ConnectionCancelledException
import com.pelvaro.util.LogFacade

import java.io.EOFException
import java.io.IOException

class ConnectionErrorHandler(
    exception: Throwable,
    stopped: Boolean,
    reasonToStop: Throwable?,
    allowReconnect: Boolean,
    private val reconnectStrategy: TransportDriver.ReconnectStrategy
) {
    val cause: Throwable?
    val errorCode: Int
    val shouldReconnect: Boolean

    /**
     * Declared before the init block, so its false initializer runs first and any true set there
     * is kept.
     */
    var shouldRethrow = false

    init
    {
        var cause: Throwable? = exception
        var shouldReconnect = false
        val errorCode: Int

        // error codes: 0 = success, 1 = failure, 2 = rethrown
        when (cause)
        {
            is RuntimeException ->
            {
                LogFacade.logger.logVerbose("Network", "RuntimeException occurred")
                errorCode = 2
                shouldRethrow = true
            }

            is Error ->
            {
                LogFacade.logger.logVerbose("Network", "Error occurred")
                shouldRethrow = true
                errorCode = 2
            }

            is InterruptedException ->
            {
                LogFacade.logger.logVerbose("Network", "InterruptedException occurred")
                errorCode = 0
                // When not stopped, the InterruptedException stays the cause, but code 0 keeps it
                // out of the error log.
                if (stopped)
                    cause = reasonToStop
            }

            is EOFException ->
            {
                LogFacade.logger.logVerbose("Network", "EOFException occurred")
                errorCode = 0
                cause = null
            }

            is ConnectionCancelledException ->
            {
                LogFacade.logger.logVerbose("Network", "ConnectionCancelledException occurred")
                errorCode = 0
                cause = null
            }

            is IOException ->
            {
                LogFacade.logger.logVerbose("Network", "IOException occurred")
                // Example: a stopped connection gives cause reasonToStop and code 0. If not
                // stopped, allowReconnect plus an approving strategy gives shouldReconnect true,
                // no cause and code 0. Otherwise the code is 1 and the IOException is logged.
                if (stopped)
                {
                    cause = reasonToStop
                    errorCode = 0
                }
                else if (allowReconnect && this.shouldReconnect(cause))
                {
                    shouldReconnect = true
                    cause = null
                    LogFacade.logger.logVerbose("Network", "Reconnection allowed; preparing to reconnect")
                    errorCode = 0
                }
                else
                {
                    errorCode = 1
                }
            }

            else ->
            {
                LogFacade.logger.logVerbose("Network", "Unexpected exception: ${exception.javaClass.simpleName}")
                errorCode = 1
            }
        }

        if (cause != null && errorCode == 1)
        {
            LogFacade.logger.logError("Network", "Error message: ${LogFacade.logger.describeThrowable(cause)}")
        }

        this.cause = cause
        this.errorCode = errorCode
        this.shouldReconnect = shouldReconnect
    }

    /**
     * Only IOExceptions are passed to reconnectStrategy, and any other throwable returns false.
     */
    fun shouldReconnect(e: Throwable): Boolean
    {
        return if (e is IOException)
            reconnectStrategy.shouldReconnect(e)
        else
            false
    }

    fun shouldRethrow(): Boolean
    {
        return shouldRethrow
    }
}
