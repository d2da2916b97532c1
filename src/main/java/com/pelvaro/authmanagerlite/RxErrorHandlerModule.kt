/*
 * Installs a process-wide RxJava error handler for errors RxJava cannot deliver to a subscriber.
 * An UndeliverableException is logged and its cause unwrapped once. I/O and interruption errors
 * are then logged and dropped. NullPointerException, IllegalArgumentException and
 * IllegalStateException go to the current thread's uncaught-exception handler, and any other error
 * is only logged.
 */
package com.pelvaro.authmanagerlite

import logging.Logger2

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException

import org.koin.core.inject

object RxErrorHandlerModule : AMLKoinComponent {
    /**
     * Injected lazily from the library's Koin, so Logger2 must be defined there by the time the
     * first error is handled.
     */
    private val logger: Logger2 by inject()

    fun installRxErrorHandler() {
        val errorHandler: (Throwable) -> Unit = handler@{ e ->
            var cause = e
            if (cause is UndeliverableException) {
                logger.log(
                    "RxJavaErrorHandler",
                    "Undeliverable exception received " + cause.message
                )
                // Only one level is unwrapped; a nested UndeliverableException falls through to
                // the final catch-all branch.
                cause = cause.cause!!
            }

            if (cause is IOException) {
                logger.log(
                    "RxJavaErrorHandler",
                    "IOException received " + cause.message
                )
                return@handler
            }

            if (cause is InterruptedException) {
                logger.log(
                    "RxJavaErrorHandler",
                    "InterruptedException received " + cause.message
                )

                return@handler
            }

            if (cause is NullPointerException || cause is IllegalArgumentException) {
                logger.log(
                    "RxJavaErrorHandler",
                    "NullPointerException or IllegalArgumentException received " + cause.message
                )

                // Routes these errors to the thread's uncaught-exception handler so they surface
                // instead of being swallowed like the I/O cases.
                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(
                    Thread.currentThread(),
                    cause
                )
                return@handler
            }

            if (cause is IllegalStateException) {
                logger.log(
                    "RxJavaErrorHandler",
                    "IllegalStateException received " + cause.message
                )

                Thread.currentThread().uncaughtExceptionHandler.uncaughtException(
                    Thread.currentThread(),
                    cause
                )
                return@handler
            }

            logger.log(
                "RxJavaErrorHandler",
                "Undeliverable exception received, not sure what to do " + cause.message
            )
        }
        // Replaces any handler previously set on RxJavaPlugins.
        RxJavaPlugins.setErrorHandler(errorHandler)
    }
}
