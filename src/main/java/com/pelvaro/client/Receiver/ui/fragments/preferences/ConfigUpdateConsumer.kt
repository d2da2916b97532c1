/*
 * Bridges a callback-style configuration update to a coroutine by resuming the waiting
 * continuation with true on success and false otherwise.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences

import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationUpdateResult
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConfigUpdateConsumer(private val continuation: Continuation<Boolean>) :
    Consumer<ConfigurationUpdateResult> {
    override fun accept(result: ConfigurationUpdateResult) {
        if (result.isSuccess()) {
            continuation.resume(true)
        } else {
            continuation.resume(false)
        }
    }
}
